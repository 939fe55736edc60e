/*
 * Declares the keys that turn features, execution log categories, reporting and trip recording on
 * or off. Each key carries Boolean as the value class that Setting checks values against and that
 * getBooleanConfig casts to.
 */
package com.solmenix.core.config;

public enum FeatureToggle implements Key {
    EXECUTION_LOG_BLE(Boolean.class),
    EXECUTION_LOG_BL2(Boolean.class),
    EXECUTION_LOG_SPEED(Boolean.class),
    EXECUTION_LOG_IMU(Boolean.class),
    EXECUTION_LOG_PIPS(Boolean.class),
    EXECUTION_LOG_INFO(Boolean.class),
    EXECUTION_LOG_DEBUG(Boolean.class),
    EXECUTION_LOG_ERROR(Boolean.class),
    EXECUTION_LOG_LOCATION(Boolean.class),
    EXECUTION_LOG_NOTABLE_EVENT(Boolean.class),
    EXECUTION_LOG_RECOVER(Boolean.class),
    EXECUTION_LOG_PROMOTION(Boolean.class),
    EXECUTION_LOG_UEID(Boolean.class),

    CORE_REPORTING(Boolean.class),
    CORE_REPORTING_AI(Boolean.class),

    RECORD_TRIP_DATA(Boolean.class),
    RECORD_TRIP_POS_DATA(Boolean.class),
    RECORD_TRIP_PIPS_DATA(Boolean.class),
    RECORD_TRIP_EXEC_LOG_DATA(Boolean.class),

    REQUEST_HELP_FEATURE(Boolean.class),
    SHOPPING_LIST_FEATURE(Boolean.class),
    CHAT_FEATURE(Boolean.class);

    public String getName(){
        return this.name();
    }

    public String getTypeName(){
        // Returns the fully qualified class name, which Setting compares with the value's class
        // name.
        return this.valueType.getName();
    }

    private Class valueType;

    FeatureToggle(Class valueType){
        this.valueType = valueType;
    }
}
