package com.jalvitia.dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalvitia.cfm";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 452048;
    public static final String VERSION_NAME = "4.52.4";
}
