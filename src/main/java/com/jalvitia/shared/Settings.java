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

    /**
     * The Talbemex resolver the scanner resolves payloads with; null leaves the SDK's own host.
     */
    public static String TalbemexResolverUrl = null;

    /**
     * Where Bugsnag sends its error reports and its sessions.
     */
    public static String BugsnagNotifyUrl = "https://notify.bugsnag.com";
    public static String BugsnagSessionsUrl = "https://sessions.bugsnag.com";

    /**
     * The SIRL backend that enableSIRL starts the SIRL SDK with.
     */
    public static String SirlServerUrl = "https://api.sirl.io";

    /**
     * The consent SDK's stub script on its CDN, for openOneTrust.
     */
    public static String OneTrustStubUrl = "https://cdn.cookielaw.org/scripttemplates/otSDKStub.js";
}
