/*
 * Groups constants shared by the toolkit: SharedPreferences keys, language codes, URL path
 * segments, network error phrases, timeout numbers, comma-separated profile field lists and
 * salutations. In the shown code, IntegrationUtility stores the client, language, build type,
 * logging flag and the two computed URLs under the *_KEY names, and ends the URLs it builds with
 * VERSION or SERVER_VERSION.
 */
package be.garmevik.toolkit.util;

public class CommonComponents {

    /**
     * BASE_URL_KEY and TOKEN_URL_KEY name where configureUrls caches the data and token URLs that
     * getBaseUrl and getTokenUrl later read back.
     */
    public static final String BASE_URL_KEY = "baseurlkey" ;
    public static final String TOKEN_URL_KEY = "tokenurlkey" ;
    public static final String TYPE_KEY = "typekey" ;
    public static final String CLIENT_KEY = "clientkey" ;
    public static final String CLIENT_SEPERATOR = "client=" ;
    public static final String LANGUAGE_KEY = "languagekey" ;
    public static final String LANGUAGENL = "nl" ;
    public static final String LANGUAGEFR = "fr" ;
    /**
     * SERVER_VERSION ends the cached data and token URLs, while VERSION ends the login URL, so a
     * SYST token URL ends in auth/rest/v1/ and the SYST login URL in auth/v1/.
     */
    public static final String SERVER_VERSION = "rest/v1/" ;
    public static final String VERSION = "v1/" ;
    public static final String ACCESS_TOKEN = "AccessToken" ;
    public static final String REFRESH_TOKEN = "RefreshToken" ;
    public static final String USERPROFILE = "UserProfileUtil" ;
    public static final String sharedPreference = "IZIAPP" ;
    public static final String countryCode = "BE" ;

    public static final String ERRORCODE = "401";
    public static final String ERRORMSG = "no address associated with hostname";
    public static final String ERRORMSG1 = "failed to connect";
    public static final String IOERRORMSG = "i/o error during system call";
    public static final String LOGGING_KEY = "loggingkey";

    public static final String LOGIN_PATH = "/customer/logon?client=";


    public static final int READ_TIMEOUT_MILLIS = 30 ;

    public static final int CONNECT_TIMEOUT_MILLIS = 10 ;
    public static final int WRITE_TIMEOUT_MILLIS = 10 ;

    public static final String PROFILE_SALUTATION_FIELDS_UPDATE = "customer.firstName,customer.lastName,customer.language,customer.title,customer.dateOfBirth" ;
    public static final String PROFILE_PHONE_LOGIN_EMAIL_UPDATE = "customer.phones,customer.email" ;
    public static final String PROFILE_PHONE_NUMBER_UPDATE = "customer.phones" ;
    public static final String PROFILE_LOGIN_EMAIL_UPDATE = "customer.email" ;

    public static final String SALUTATION_MR = "Mr" ;
    public static final String SALUTATION_MS = "Ms" ;
}
