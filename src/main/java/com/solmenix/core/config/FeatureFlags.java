/*
 * Keeps one process-wide map of feature flags, always seeded with a default map style entry, and
 * refills it from the extras of each non-empty user session update. Every reset clears the map and
 * restores only that default, so setFlags replaces earlier flags instead of adding to them.
 */
package com.solmenix.core.config;

import com.solmenix.core.listeners.Listener;
import com.solmenix.core.models.UserSession;

import java.util.HashMap;
import java.util.Map;

public class FeatureFlags implements Listener<UserSession> {
    static FeatureFlags sFlags;
    private Map<String, Object> mFeatures;
    private Boolean isLoaded;

    private FeatureFlags(){
        mFeatures = new HashMap<>();
        addKnownDefaults(this.mFeatures);
        this.isLoaded = false;
    }

    private void addKnownDefaults(Map<String, Object> features){
        // Clears the instance's own map and then writes into the argument; every caller passes
        // that same map.
        this.mFeatures.clear();
        features.put("mapping-map", "legacy");
    }

    public static FeatureFlags getInstance() {
        if(sFlags == null){
            sFlags = new FeatureFlags();
        }

        return sFlags;
    }

    @Override
    public void onUpdate(UserSession value) {
        // update flags
        if(value != null && value.getExtras() != null && !value.getExtras().isEmpty()) {
            setFlags(value.getExtras());
            // Sessions with no extras leave both the flags and the loaded state unchanged.
            this.isLoaded = true;
        }
    }

    public void clearFlags(){
        addKnownDefaults(this.mFeatures);
    }

    public Map<String, Object> getFlags(){
        return this.mFeatures;
    }

    public boolean isLoaded(){
        return this.isLoaded;
    }

    public void setFlags(Map<String, Object> flags){
        addKnownDefaults(this.mFeatures);
        this.mFeatures.putAll(flags);
    }

    public void useDefaults(){
        addKnownDefaults(this.mFeatures);
        this.isLoaded = true;
    }

}
