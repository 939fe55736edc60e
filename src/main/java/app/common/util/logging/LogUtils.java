/*
 * Logs an exception at error level with a message made of the given text followed by the
 * exception's message.
 */
package app.common.util.logging;

import android.util.Log;

/**
 * Builds log messages and logs exceptions.
 */
public class LogUtils {

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static void logException(Exception e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }
}
