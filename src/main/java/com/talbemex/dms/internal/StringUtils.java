/*
 * Static helpers for the null-or-empty checks and fixed-width zero padding of strings.
 */
package com.talbemex.dms.internal;

public class StringUtils {

    public static boolean isFieldEmpty(String s) {
        // The literal text "null" also counts as empty.
        return s == null || s.equals("null") || s.length() == 0;
    }

    public static String padToLength(String in, int length) {
        String ret = in;

        // For example "42" at length 5 gives "00042", while "123456" at length 4 drops leading
        // characters to give "3456".
        int padCount = length - ret.length();
        if (padCount > 0) {
            StringBuilder buffer = new StringBuilder(ret);
            for (int index = 0; index < padCount; ++index) {
                buffer.insert(0, "0");
            }
            ret = buffer.toString();
        } else if (padCount < 0) {
            ret = ret.substring(-padCount);
        }

        return ret;
    }
}
