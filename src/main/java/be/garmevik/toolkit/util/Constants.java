/*
 * Holds constants for the login component: network error strings, preference key names, the log
 * tag and SharedPreferences file name, the default client, and nested groups of int codes for user
 * status, build type and errors. IntegrationUtility keeps every preference in the file named by
 * sharedPreferenceName, logs under TAG, falls back to client when no client is stored, and
 * compares the stored build type with the TYPE values. type and isDebug are not final, so any code
 * can reassign them.
 */
package be.garmevik.toolkit.util;

public class Constants {

    public static final String ERR_CONNECTION_REFUSED = "ERR_CONNECTION_REFUSED";
    public static final String ERR_ADDRESS_UNREACHABLE = "ERR_ADDRESS_UNREACHABLE";
    public static final String ERR_INTERNET_UNREACHABLE = "ERR_INTERNET_DISCONNECTED";
    public static final String ERR_INTERNET_DISCONNECTED = "ERR_INTERNET_DISCONNECTED";
    public static final String ERR_NAME_NOT_RESOLVED = "ERR_NAME_NOT_RESOLVED";
    public static final String ERR_CONNECTION_TIMED_OUT = "ERR_CONNECTION_TIMED_OUT";
    public static final String ERR_PROXY_CONNECTION_FAILED = "ERR_PROXY_CONNECTION_FAILED";
    public static final String ERR_TIMED_OUT = "ERR_TIMED_OUT";
    public static final String COULD_NOT_FIND_URL = "Couldn't find the URL";
    public static final String USER_USERNAME = "userName" ;
    public static final String USER_DETAILS = "userDetails" ;
    public static final String USER_OPTIONS = "userOptions" ;
    public static final String ACCESS_TOKEN = "accessToken" ;
    public static final String REFRESH_TOKEN = "refreshToken" ;
    public static final String TAG = "LoginComponent" ;
    public static final String sharedPreferenceName = "LoginComponent" ;
    /**
     * Starts at TYPE_SYST, the same value 1 that getIntFromPrefrerence returns when no build type
     * has been stored.
     */
    public static int type = TYPE.TYPE_SYST ;
    /**
     * Returned by IntegrationUtility.getClient whenever the stored client is missing or
     * zero-length.
     */
    public static final String client = "xtraapp" ;
    public static boolean isDebug = true ;




    public static class USER_STATUS {
        public static final int LEGACY = 1 ;      //legacy
        public static final int CONFIRMED = 3 ;      //confirmed
        public static final int UNCONFIRMED = 5 ;      //unconfirmed
    }

    /**
     * getBuildType yields one of these; the URL builders choose host names from it and treat any
     * other number like TYPE_SYST.
     */
    public static class TYPE {
        public static final int TYPE_TEST = 0;
        public static final int TYPE_SYST = 1;
        public static final int TYPE_PROD = 2;
    }

    /**
     * Codes reported through ResultListener.onError or wrapped in XtraError; the numbers are
     * grouped rather than contiguous, so ERROR_NETWORK_NOT_CONNECTED is 30 while the refresh codes
     * sit at 20 to 23.
     */
    public static class ERROR {
        public static final int ERROR_LOGIN_TYPE_URL = 0 ;
        public static final int ERROR_LOGIN_TYPE_WEBVIEW = 1 ;
        public static final int ERROR_LOGIN_TYPE_PARSING = 2 ;
        public static final int ERROR_LOGIN_TYPE_TOKEN = 3 ;
        public static final int ERROR_LOGIN_TYPE_UNKNOWN = 4 ;
        public static final int ERROR_LOGIN_TYPE_HTTP_ERROR = 5 ;
        public static final int INFO_INVALID_RESPONSE = 6 ;
        public static final int INFO_INTERNAL_WEB_ERROR = 7 ;
        public static final int ERROR_PROXY_SETTINGS = 8 ;
        public static final int ERROR_USER_TYPE_URL = 10 ;
        public static final int ERROR_USER_TYPE_PARSING = 11 ;
        public static final int ERROR_USER_TYPE_UNKNOWN = 12 ;
        public static final int ERROR_USER_TYPE_RETROFIT_ERROR = 13 ;
        public static final int ERROR_USER_DETAILS_NULL = 14 ;
        public static final int ERROR_NETWORK_NOT_CONNECTED = 30 ;
        public static final int ERROR_REFRESH_TYPE_TOKEN = 20 ;
        public static final int ERROR_REFRESH_TYPE_TOKEN_PARSING = 21 ;
        public static final int ERROR_REFRESH_UNAUTHENTICATED = 22 ;
        public static final int ERROR_REFRESH_UNAUTHER_LOGOUT = 23 ;

    }

    public static final String LOGOUT_REASON_REFRESH_EXPIRED = "RefreshTokenExpired" ;
    public static final String iziKeyStoreAlias = "iziKeyStoreAlias" ;
    public static final String keyExtenssion = "keyStr" ;

}
