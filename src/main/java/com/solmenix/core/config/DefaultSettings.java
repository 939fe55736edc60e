/*
 * Supplies the built-in value for every configuration key and feature toggle, added to the list
 * the first time settings are fetched. Later fetches leave the list as it is and only run the
 * callback on the calling thread.
 */
package com.solmenix.core.config;

public class DefaultSettings extends AsyncSettings {

    /**
     * Guards the one-time fill, so repeated fetches do not append a second copy of each default.
     */
    private boolean defaultsLoaded = false;

    DefaultSettings(){
        super();
    }

    private void addDefault(Key key, Object value){
        // Appends without checking for an existing key, and the Setting constructor throws if the
        // value class does not match the key's declared type.
        this.mSettings.add(new Setting(key, value));
    }

    public void fetchSettings(Runnable returnSettings){
        if(!this.defaultsLoaded) {
            addDefault(ConfigKey.SHOULD_REQUEST_ROUTE, Boolean.valueOf(true));
            addDefault(ConfigKey.SHOULD_ONLY_UPLOAD_ON_WIFI, Boolean.valueOf(false));
            addDefault(ConfigKey.SHOULD_ROTATE_MAP, Boolean.valueOf(false));

            addDefault(FeatureToggle.EXECUTION_LOG_BLE, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_BL2, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_PIPS, Boolean.valueOf(true));

            addDefault(FeatureToggle.EXECUTION_LOG_INFO, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_ERROR, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_LOCATION, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_NOTABLE_EVENT, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_RECOVER, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_PROMOTION, Boolean.valueOf(true));
            addDefault(FeatureToggle.EXECUTION_LOG_UEID, Boolean.valueOf(true));

            // Speed, IMU and debug logging start switched off, unlike the other execution log
            // categories.
            addDefault(FeatureToggle.EXECUTION_LOG_SPEED, Boolean.valueOf(false));
            addDefault(FeatureToggle.EXECUTION_LOG_IMU, Boolean.valueOf(false));
            addDefault(FeatureToggle.EXECUTION_LOG_DEBUG, Boolean.valueOf(false));

            addDefault(FeatureToggle.RECORD_TRIP_DATA, Boolean.valueOf(true));
            addDefault(FeatureToggle.RECORD_TRIP_POS_DATA, Boolean.valueOf(true));
            addDefault(FeatureToggle.RECORD_TRIP_EXEC_LOG_DATA, Boolean.valueOf(true));
            // Of the trip recording flags, only the PIPS data stream is off by default.
            addDefault(FeatureToggle.RECORD_TRIP_PIPS_DATA, Boolean.valueOf(false));

            addDefault(FeatureToggle.CORE_REPORTING, Boolean.valueOf(true));
            addDefault(FeatureToggle.CORE_REPORTING_AI, Boolean.valueOf(true));

            addDefault(FeatureToggle.REQUEST_HELP_FEATURE, Boolean.valueOf(false));
            addDefault(FeatureToggle.SHOPPING_LIST_FEATURE, Boolean.valueOf(true));

            addDefault(FeatureToggle.CHAT_FEATURE, Boolean.valueOf(false));
            defaultsLoaded = true;
        }

        // Runs synchronously on each call, whether or not the defaults were just added.
        returnSettings.run();
    }
}
