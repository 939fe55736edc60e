/*
 * String keys gathered as public constants for internal reader options. Each constant's value is
 * the same text as its name, so a key can be matched by either. OptionEntry10 is deprecated but
 * still defined, so code that uses it keeps compiling with a warning.
 */
package com.talbemex.dms.internal;

@SuppressWarnings("unused")
public class ReaderOptionsInternal {
    public static final String OptionEntry1 = "OptionEntry1";
    public static final String OptionEntry2 = "OptionEntry2";
    public static final String OptionEntry3 = "OptionEntry3";
    public static final String OptionEntry4 = "OptionEntry4";
    public static final String OptionEntry5 = "OptionEntry5";

    public static final String OptionValue1 = "OptionValue1";
    public static final String OptionValue2 = "OptionValue2";
    public static final String OptionValue3 = "OptionValue3";

    public static final String OptionEntry6 = "OptionEntry6";
    public static final String OptionEntry7 = "OptionEntry7";
    public static final String OptionEntry8 = "OptionEntry8";
    public static final String OptionEntry9 = "OptionEntry9";
    @Deprecated
    public static final String OptionEntry10 = "OptionEntry10";
    public static final String OptionEntry11 = "OptionEntry11";
    public static final String OptionEntry13 = "OptionEntry13";
    public static final String OptionEntry14 = "OptionEntry14";
    public static final String OptionEntry15 = "OptionEntry15";
    public static final String OptionEntry16 = "OptionEntry16";
    public static final String OptionEntry17 = "OptionEntry17";
    public static final String OptionEntry18 = "OptionEntry18";

    /**
     * Unlike the numbered entries, this key and the three lettered ones below follow no numbering.
     */
    public static final String CameraKbJson = "CameraKbJson";

    public static final String OptionEntryKB = "OptionEntryKB";
    public static final String OptionEntryUN = "OptionEntryUN";
    public static final String OptionEntryPS = "OptionEntryPS";
}
