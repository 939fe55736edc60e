package com.onetrust.otpublisherssdk.Logger;

import android.util.Log;

/**
 * Stand-in for the consent SDK's logger (the SDK is not served; README "Stand-ins"): writes to the Android log.
 * a: info, c: error, e: debug, g: warning; a(priority, ...) at the given android.util.Log priority.
 */
public class OTLogger {

    public static void a(String tag, String message) {
        Log.i(tag, message);
    }

    public static void a(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void c(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message) {
        Log.d(tag, message);
    }

    public static void g(String tag, String message) {
        Log.w(tag, message);
    }
}
