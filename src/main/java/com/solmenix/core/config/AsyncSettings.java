/*
 * Holds a list of key/value settings that can be read by key as typed values and merged with other
 * lists, while subclasses decide how settings are fetched. Lookups scan the list for the first
 * setting whose key equals the requested one. Merges replace a setting that matches by key and
 * append the rest. The list is a synchronized wrapper, so each single call on it is synchronized.
 */
package com.solmenix.core.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AsyncSettings {

    List<Setting> mSettings;

    public AsyncSettings(){
        mSettings = Collections.synchronizedList(new ArrayList<Setting>());
    }

    /**
     * Returns the position of the first non-null setting with an equal key, or -1 if there is
     * none.
     */
    private int getConfigKeyIndex(Key key){
        for(int i = 0; i < this.mSettings.size(); i++) {
            Setting setting = this.mSettings.get(i);
            if(setting == null){
                continue;
            }

            if(setting.getKey().equals(key)){
                return i;
            }
        }

        return -1;
    }

    public Boolean getBooleanConfig(Key key){
        int i = this.getConfigKeyIndex(key);
        if(i >= 0) {
            Setting c = this.mSettings.get(i);
            if(c != null) {
                // The cast throws ClassCastException if the stored value is not a Boolean, but
                // Setting already rejects values whose class differs from the key's declared type.
                Boolean isEnabled = (Boolean) c.getValue();
                return isEnabled;
            }
        }

        // A missing key reads as false, so callers cannot tell it apart from a stored false.
        return false;
    }

    public Long getLongConfig(Key key){
        int i = this.getConfigKeyIndex(key);
        if(i >= 0) {
            Setting c = this.mSettings.get(i);
            if(c != null) {
                Long value = (Long) c.getValue();
                return value;
            }
        }

        // A missing key reads as 0.
        return (long)0;
    }

    public abstract void fetchSettings(final Runnable returnSettings);

    public List<Setting> getSettings(){
        return this.mSettings;
    }

    public String getStringConfig(Key key){
        int i = this.getConfigKeyIndex(key);
        if(i >= 0) {
            Setting c = this.mSettings.get(i);
            if(c != null) {
                String value = (String) c.getValue();
                return value;
            }
        }

        // A missing key reads as null.
        return null;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for(Setting setting : mSettings){
            builder.append("KEY=");
            builder.append(setting.getKey().getName());
            builder.append(",VALUE=");
            builder.append(setting.getValue().toString());
            builder.append(System.getProperty("line.separator"));
        }
        return builder.toString();
    }

    void updateSettings(List<Setting> settings) {
        for(Setting setting : settings){

            // contains and indexOf use Setting.equals, which compares only keys, so a new setting
            // for an existing key replaces the old one in place and a new key is appended at the
            // end.
            boolean hasSetting = mSettings.contains(setting);
            if(hasSetting){
                mSettings.set(mSettings.indexOf(setting), setting);
            } else {
                mSettings.add(setting);
            }
        }
    }

    void updateSettings(AsyncSettings newSettings){

        List<Setting> settings = newSettings.getSettings();
        for(Setting setting : settings){

            boolean hasSetting = mSettings.contains(setting);
            if(hasSetting){
                mSettings.set(mSettings.indexOf(setting), setting);
            } else {
                mSettings.add(setting);
            }
        }
    }
}
