package com.jalvitia.shared;

/**
 * The app's build settings, read by the plugin and the scanners. {@code android.provider.Settings} is
 * always written out in full where it is meant.
 */
public class Settings {
    public enum XtraStage {
        DISABLED,
        STAGING,
        PRODUCTION
    }

    /**
     * Bugsnag's project key. A placeholder, like the plugin's other keys.
     */
    public static String BugsnagApiKey = "YOUR_BUGSNAG_API_KEY";

    /**
     * Seconds between reloads of the page; 0 or less reloads never.
     */
    public static int AppBootRestartTimer = 0;

    /**
     * Which Xtra back end the login uses; DISABLED leaves the page on e-mail log-in.
     */
    public static XtraStage xtraStage = XtraStage.STAGING;

    /**
     * The scanner types that openScanner accepts, as reported to the page by getEnvironment.
     */
    public static String[] supportedScanners = {"zbar", "manatee", "tachyoniq", "talbemex"};

    /**
     * The user name for the Talbemex resolver; the page passes the password.
     */
    public static String TalbemexUsername = "YOUR_TALBEMEX_USERNAME";
}
