/*
 * Declares keys for app behaviour settings, each naming the value class that Setting checks its
 * values against.
 */
package com.solmenix.core.config;

public enum ConfigKey implements Key {
    SHOULD_REQUEST_ROUTE(Boolean.class),
    SHOULD_ROTATE_MAP(Boolean.class),
    SHOULD_ONLY_UPLOAD_ON_WIFI(Boolean.class);

    public String getName(){
        return this.name();
    }

    public String getTypeName(){
        return this.type.getName();
    }

    private Class type;

    ConfigKey(Class type){
        this.type = type;
    }
}
