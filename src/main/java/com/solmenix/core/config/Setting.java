/*
 * Pairs a key with a value whose class matches the key's declared type, checked once at
 * construction.
 */
package com.solmenix.core.config;

import java.util.Locale;

public class Setting{
    private final Key key;
    private final Object value;

    public Setting(Key key, Object value){
        String keyType = key.getTypeName();
        // The class names must match exactly, so an instance of a subclass is rejected too.
        if(!value.getClass().getName().equals(keyType)){
            throw new IllegalArgumentException(String.format(Locale.US, "ConfigKey type %s does not match Value type %s", keyType, value.getClass().getName()));
        }

        this.key = key;
        this.value = value;
    }

    public Key getKey(){ return this.key; }

    public Object getValue(){ return this.value; }

    @Override
    public boolean equals(Object obj) {
        if(obj == this){
            return true;
        }

        if(!(obj instanceof Setting)){
            return false;
        }

        // Equality looks only at the key, by identity, so two settings with the same enum key but
        // different values are equal.
        if(this.key != ((Setting) obj).key){
            return false;
        }

        return true;
    }
}
