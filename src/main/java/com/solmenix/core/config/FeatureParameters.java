/*
 * A settings list built up in code, whose fetch runs the callback at once.
 */
package com.solmenix.core.config;

public class FeatureParameters extends AsyncSettings {

    public FeatureParameters (){
        super();
    }

    public FeatureParameters addSetting(ConfigKey key, Object value){
        mSettings.add(new Setting(key, value));
        return this;
    }

    /**
     * Copies this list's values into the other object, so this side wins on a shared key, then
     * takes the merged list back, which means the other object is changed too. For example,
     * ROUTE=true merged with ROUTE=false plus ROTATE=true gives both ROUTE=true and ROTATE=true.
     */
    public FeatureParameters combine(FeatureParameters otherParameters){
        if(otherParameters != null && otherParameters.hasSettings()){
            otherParameters.updateSettings(this.getSettings());
            mSettings.clear();
            mSettings.addAll(otherParameters.getSettings());
        }
        return this;
    }

    @Override
    public void fetchSettings(Runnable returnSettings) {
        returnSettings.run();
    }

    public boolean hasSettings(){
        return mSettings.size() > 0;
    }
}
