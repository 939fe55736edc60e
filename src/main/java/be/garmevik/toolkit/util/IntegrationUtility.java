/*
 * Lazily created singleton that configures the SDK and fronts its login, token and profile calls.
 * initSdk stores client, language, build type and logging flag in one private SharedPreferences
 * file, then configureUrls joins serverRoot, the host for that build type and a path, and caches
 * the data and token URLs; getBaseUrl and getTokenUrl read them back and fall back to SYST URLs
 * when nothing is stored, so initSdk should run before any network call. parseLoginJsonData turns
 * the login page's JSON into tokens saved by TokenHelper, the request methods check connectivity
 * before handing off to UserDetailsHelper or TokenHelper, and refreshTokenSynchronous performs a
 * blocking refresh through a Retrofit service. Log writes only when the stored logging flag is on,
 * while Logc always writes at error level.
 */
package be.garmevik.toolkit.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;

import be.garmevik.toolkit.model.services.RefreshTokenSynchronousCall;
import be.garmevik.toolkit.model.services.ServiceGenerator;
import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.Objects.UserProfile;
import be.garmevik.xtra.android.integration.toolkit.BuildConfig;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntegrationUtility {


    /**
     * Callback for parseLoginJsonData: onLoginComplete fires after both tokens are saved, onError
     * receives an XtraError holding a Constants.ERROR code and a message.
     */
    public interface LoginResultListener {
        void onLoginComplete() ;
        void onError(XtraError error) ;
    }

    public interface VisibilityChange {
        void visibilityChange(boolean visibility, String errorMsg) ;
        void logout(String reason) ;
    }

    /**
     * Base for listeners that report failure as a Constants.ERROR int; the request methods below
     * call onError with ERROR_NETWORK_NOT_CONNECTED themselves when offline, without reaching the
     * helper.
     */
    public interface ResultListener {
        void onError(int errorCode) ;
    }

    public interface UserDetailsResultListener extends ResultListener {
        void onUserDetails() ;
    }


    public interface RefreshResultListener extends ResultListener {
        void onRefreshComplete() ;
    }

    public interface GetUserDetailsListener extends ResultListener {
        void onUserDetails(UserProfile userProfile) ;
    }

    /**
     * Passed as the flag to the string preference helpers; while false, strings go to plain
     * SharedPreferences rather than through SecureSharedPreferences.
     */
    public static final boolean ENCRYPTION = false ;

    /**
     * What the service URLs start with, before their host names. The tests and the start set it
     * to the stand-in server's address followed by its path prefix, so the host names become a
     * path there.
     */
    public static String serverRoot = "https://";

    /**
     * Shared instance; the constructor is private, so getInstance, which creates it on first call,
     * is the only way to obtain one.
     */
    static IntegrationUtility integrationUtility ;

    public static IntegrationUtility getInstance() {
        if(integrationUtility == null) {
            integrationUtility = new IntegrationUtility() ;
        }
        return integrationUtility ;
    }

    private IntegrationUtility() {

    }
    /**
     * A null or empty client or language is not stored, so getClient and getLanguage keep falling
     * back to Constants.client and "nl"; a negative type is not stored either, leaving any earlier
     * value or the default 1, which is SYST. The logging flag is written whatever its value.
     */
    public void initSdk(Context context, String client, String language, int type, boolean loggingNeeded) {
        if(client != null && client.length() > 0)
            getInstance().putClient(context, client);
        else
            Logc("Client not Received will be using default client");
        if(language != null && language.length() > 0)
            getInstance().putLanguage(context, language);
        else
            Logc("language not Received will be using default language");

        if(type >= 0)
            getInstance().putBuildType(context, type);
        else
            Logc("Build Type not Received will be using default build type syst");
        getInstance().putLogging(context, loggingNeeded);
        // Has to come after putBuildType, because configureUrls reads the stored type to pick the
        // hosts it caches.
        configureUrls(context);
    }

    /**
     * If jsonFromUrl has no '{', indexOf returns -1 and substring throws, which the catch reports
     * as ERROR_LOGIN_TYPE_PARSING; a null input and a missing key, which makes getString throw,
     * end the same way, so only empty token values reach the ERROR_LOGIN_TYPE_TOKEN branch. For
     * example, text ending in {"accessToken":"a","refreshToken":"r"} saves a and r, calls
     * onLoginComplete and hides v.
     */
    public void parseLoginJsonData(Context context, String jsonFromUrl, View v, LoginResultListener listener) {
        try {
            // drop everything before the opening '{' of the JSON object
            jsonFromUrl = jsonFromUrl.substring(jsonFromUrl.indexOf(123));
            JSONObject jsonObject = new JSONObject(jsonFromUrl);
            String accessTokens = jsonObject.getString("accessToken");
            String refreshTokens = jsonObject.getString("refreshToken");
            if(accessTokens != null && accessTokens.length() > 0 && refreshTokens != null && refreshTokens.length() > 0) {
                IntegrationUtility.Log("ACESSS TOKEN received", context);
                IntegrationUtility.Log("REFRESH TOKEN received", context);
                TokenHelper.getInstance().saveTokens(context, accessTokens, refreshTokens);
                IntegrationUtility.Log("ACESS & REFRESH tokens saved to shared preferences", context);
                listener.onLoginComplete() ;
                // Runs after the listener; if onLoginComplete throws, control jumps to the catch
                // and the same listener also receives a parsing error.
                v.setVisibility(View.INVISIBLE);
            }
            else {
                IntegrationUtility.Logc("Got Exception accessToken / refreshToken null while parsing");
                listener.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_TOKEN, "Tokens Null")) ;
            }
        }
        catch(Exception e) {
            // Logc ignores the logging flag, so parse failures and their stack traces always reach
            // the error log.
            IntegrationUtility.Logc(Log.getStackTraceString(e));
            IntegrationUtility.Logc("Got Exception while parsing ::" + e.getMessage());
            listener.onError(new XtraError(Constants.ERROR.ERROR_LOGIN_TYPE_PARSING, "parsing exception " + e.getMessage())) ;
        }
    }

    public void clearCookies(Context context) {
        // removeAllCookies is called from LOLLIPOP on; lower levels use removeAllCookie. The null
        // callback means completion is not reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    public void loadExternalLinks(Context context, String url) {
        if(url.contains("exiturl:")) {
            // The limit of 2 keeps any later exiturl: inside the tail, and since the marker is
            // known to be present the array always has two elements, making the last index 1.
            String [] redirectUrl = url.split("exiturl:", 2) ;
            url = "https:" + redirectUrl[redirectUrl.length - 1].replaceFirst("^https?:", "") ;
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        }
    }

    public void putClient(Context context, String client) {
        putStringToPrefrerence(context, CommonComponents.CLIENT_KEY, client , ENCRYPTION);
    }

    /**
     * A missing, null or zero-length stored value falls back to Constants.client; getLanguage
     * below falls back to "nl" the same way.
     */
    public String getClient(Context context) {
        String clinet = getStringFromPrefrerence(context, CommonComponents.CLIENT_KEY, ENCRYPTION);
        if(clinet != null && clinet.length() > 0)
            return clinet ;
        else
            return Constants.client ;
    }

    public void putLanguage(Context context, String language) {
        putStringToPrefrerence(context, CommonComponents.LANGUAGE_KEY, language , ENCRYPTION);
    }

    public String getLanguage(Context context) {
        String language = getStringFromPrefrerence(context, CommonComponents.LANGUAGE_KEY, ENCRYPTION);
        if(language != null && language.length() > 0)
            return language ;
        else
            return CommonComponents.LANGUAGENL ;
    }

    public void putLogging(Context context, boolean logging) {
        putBooleanToPrefrerence(context, CommonComponents.LOGGING_KEY, logging);
    }

    /**
     * Static so the static Log can call it; a null context reads as logging switched off.
     */
    public static boolean getLogging(Context context) {
        if(context != null)
            return  getBooleanFromPrefrerence(context, CommonComponents.LOGGING_KEY);
        else
            return false ;
    }


    public void putBuildType(Context context, int typeOfBuild) {
        putIntToPrefrerence(context, CommonComponents.TYPE_KEY, typeOfBuild);
    }

    /**
     * Reads the build type up to three times, each a preference lookup, and ends with VERSION
     * rather than SERVER_VERSION; an unknown type logs an error and gets the SYST login URL.
     */
    public String getBaseUrlLogin(Context context) {
        if(getBuildType(context) == Constants.TYPE.TYPE_SYST) {
            return serverRoot + "auth.syst.shop.example/" + "auth/" + CommonComponents.VERSION;

        } else if(getBuildType(context) == Constants.TYPE.TYPE_TEST) {
            return serverRoot + "auth.test.shop.example/" + "auth/" + CommonComponents.VERSION;

        } else if(getBuildType(context) == Constants.TYPE.TYPE_PROD) {
            return serverRoot + "auth.shop.example/" + "auth/" + CommonComponents.VERSION;

        } else {
            Logc("Wring Build type received configuring to SYST");
            return serverRoot + "auth.syst.shop.example/" + "auth/" + CommonComponents.VERSION;
        }
    }

    /**
     * serverRoot is read here and baked into the stored strings, so a later change to serverRoot
     * has no effect on getBaseUrl or getTokenUrl until configureUrls runs again.
     */
    public void configureUrls(Context context) {
        String baseurl, tokenurl ;

        if(getBuildType(context) == Constants.TYPE.TYPE_SYST) {
            tokenurl = serverRoot + "auth.syst.shop.example/" + "auth/" + CommonComponents.SERVER_VERSION;
            baseurl = serverRoot + "data.syst.shop.example/" + "data/" + CommonComponents.SERVER_VERSION;

        } else if(getBuildType(context) == Constants.TYPE.TYPE_TEST) {
            baseurl = serverRoot + "data.test.shop.example/" + "data/" + CommonComponents.SERVER_VERSION;
            tokenurl = serverRoot + "auth.test.shop.example/" + "auth/" + CommonComponents.SERVER_VERSION;

        } else if(getBuildType(context) == Constants.TYPE.TYPE_PROD) {
            baseurl = serverRoot + "data.shop.example/" + "data/" + CommonComponents.SERVER_VERSION;
            tokenurl = serverRoot + "auth.shop.example/" + "auth/" + CommonComponents.SERVER_VERSION;

        } else {
            baseurl = serverRoot + "data.syst.shop.example/" + "data/" + CommonComponents.SERVER_VERSION;
            tokenurl = serverRoot + "auth.syst.shop.example/" + "auth/" + CommonComponents.SERVER_VERSION;
            Logc("Wring Build type received configuring to SYST Environment");
        }

        // Both lines go out only when the stored logging flag is true.
        Log("base is " + baseurl, context);
        Log("Token is " + tokenurl, context);
        putStringToPrefrerence(context, CommonComponents.BASE_URL_KEY, baseurl , ENCRYPTION);
        putStringToPrefrerence(context, CommonComponents.TOKEN_URL_KEY, tokenurl , ENCRYPTION);
    }


    /**
     * Returns the URL cached by configureUrls; before that has stored anything, or with a null
     * context, it logs an error and returns the SYST data URL.
     */
    public String getBaseUrl(Context context) {

        String baseUrl = getStringFromPrefrerence(context, CommonComponents.BASE_URL_KEY, ENCRYPTION) ;

        if(baseUrl != null && baseUrl.length() > 0)
            return baseUrl ;
        else {
            Logc("Wrong Base url type received configuring to SYST Environment");
            return serverRoot + "data.syst.shop.example/data/" ;
        }
    }

    /**
     * Built fresh on every call rather than cached, and without a trailing slash or path, unlike
     * the other URL getters.
     */
    public String getActualUrl(Context context) {

        String baseUrl ;
        if(getBuildType(context) == Constants.TYPE.TYPE_SYST) {
            baseUrl = serverRoot + "web.syst.shop.example" ;
        } else if(getBuildType(context) == Constants.TYPE.TYPE_TEST) {
            baseUrl = serverRoot + "web.test.shop.example" ;
        } else if(getBuildType(context) == Constants.TYPE.TYPE_PROD) {
            baseUrl = serverRoot + "web.shop.example";
        } else {
            baseUrl = serverRoot + "web.syst.shop.example" ;
        }

        return baseUrl ;
    }

    /**
     * Same pattern as getBaseUrl, falling back to the SYST auth URL when nothing has been cached.
     */
    public String getTokenUrl(Context context) {

        String baseUrl = getStringFromPrefrerence(context, CommonComponents.TOKEN_URL_KEY, ENCRYPTION) ;

        if(baseUrl != null && baseUrl.length() > 0)
            return baseUrl ;
        else {
            Logc("Wrong Token url type received configuring to SYST Environment");
            return serverRoot + "auth.syst.shop.example/" + "auth/" ;
        }
    }

    /**
     * Gives 1, equal to TYPE_SYST, when no type is stored or the context is null.
     */
    public int getBuildType(Context context) {
        return getIntFromPrefrerence(context, CommonComponents.TYPE_KEY) ;
    }

    /**
     * A null context makes this do nothing. apply() writes to disk in the background but updates
     * the in-memory preferences at once, so a read straight after in the same process sees the new
     * value.
     */
    void putStringToPrefrerence(Context context, String key, String value, boolean flag) {
        if(context != null) {
            if(flag) {
                SecureSharedPreferences mSecurereferences = new SecureSharedPreferences(context, Constants.sharedPreferenceName, flag);
                mSecurereferences.put(key, value);
            }
            else {
                context.getSharedPreferences(Constants.sharedPreferenceName,
                        Context.MODE_PRIVATE).edit().putString(key, value).apply();
            }
        }
    }

    void putIntToPrefrerence(Context context, String key, int value) {
        if(context != null) {
            context.getSharedPreferences(Constants.sharedPreferenceName,
                    Context.MODE_PRIVATE).edit().putInt(key, value).apply();
        }
    }

    /**
     * The default 1 is what makes an unconfigured SDK behave as a SYST build.
     */
    int getIntFromPrefrerence(Context context, String key) {
        if(context != null)
            return context.getSharedPreferences(Constants.sharedPreferenceName, Context.MODE_PRIVATE).getInt(key, 1);
        else
            return 1 ;
    }

    void putBooleanToPrefrerence(Context context, String key, boolean value) {
        if(context != null) {
            context.getSharedPreferences(Constants.sharedPreferenceName,
                    Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBooleanFromPrefrerence(Context context, String key) {
        if(context != null)
            return context.getSharedPreferences(Constants.sharedPreferenceName, Context.MODE_PRIVATE).getBoolean(key, false);
        else
            return false ;
    }

    /**
     * With flag true the value comes from a SecureSharedPreferences over the same file name; mPref
     * is opened in both cases. A missing key or null context gives a zero-length string, which the
     * getters above treat as absent.
     */
    String getStringFromPrefrerence(Context context, String key, boolean flag) {
        if(context != null) {
            SharedPreferences mPref = context.getSharedPreferences(Constants.sharedPreferenceName, Context.MODE_PRIVATE);
            if(flag) {
                SecureSharedPreferences mSecurereferences = new SecureSharedPreferences(context, Constants.sharedPreferenceName, true);
                String hashString = mSecurereferences.getString(key);
                return hashString;
            }
            else {
                IntegrationUtility.Log("No decryption: Done", context);
                return mPref.getString(key, "");
            }
        }
        else
            return "" ;
    }

    /**
     * A network that is still connecting counts as connected; no active network gives false.
     * Unlike the preference helpers, this needs a non-null context.
     */
    public boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if(netInfo != null) {
            return netInfo.isConnectedOrConnecting();
        }
        else {
            return false ;
        }
    }

    /**
     * The three-argument overload below ignores its context and checks BuildConfig.DEBUG instead
     * of the stored flag.
     */
    public static void Log(String msg, Context context) {
        if(getLogging(context))
            Log.d(Constants.TAG, msg);
    }

    public static void Log(String tag, String msg, Context context) {
        if(BuildConfig.DEBUG)
            Log.d(tag, msg);
    }

    public static void Logc(String msg) {
        Log.e(Constants.TAG, msg);
    }

    /**
     * When offline, onError runs at once on the caller's thread; otherwise
     * UserDetailsHelper.requestForUserData produces the result. requestRefreshTokens and
     * requestForUserOptions below follow the same pattern.
     */
    public void requestForUserDetails(Context context, final UserDetailsResultListener listener, String username) {
        IntegrationUtility.Log("Started getting user details", context);
        if(isConnectedToNetwork(context)) {
            UserDetailsHelper.getInstance().requestForUserData(context, listener, username);
        }
        else {
            IntegrationUtility.Log("Not connected to network", context);
            listener.onError(Constants.ERROR.ERROR_NETWORK_NOT_CONNECTED);
        }
    }

    public void requestRefreshTokens(Context context, final RefreshResultListener listener) {
        IntegrationUtility.Log("Started refreshing Tokens", context);
        if(isConnectedToNetwork(context)) {
            TokenHelper.getInstance().requestForRefreshTokens(context, listener);
        }
        else {
            IntegrationUtility.Log("Not connected to network", context);
            listener.onError(Constants.ERROR.ERROR_NETWORK_NOT_CONNECTED);
        }
    }

    /**
     * Builds the request from the stored client and refresh token and posts it to getTokenUrl;
     * execute blocks until the reply arrives, so call this off the main thread. Any exception
     * during the call returns false.
     */
    public boolean refreshTokenSynchronous(Context context) {
        Client client = new Client(getInstance().getClient(context));
        String refresh = TokenHelper.getInstance().getRefreshToken(context) ;
        RefreshToken refreshToken = new RefreshToken(client, refresh);
        RefreshTokenSynchronousCall call = ServiceGenerator.createService(RefreshTokenSynchronousCall.class, IntegrationUtility.getInstance().getTokenUrl(context));
        Call<Tokens> callResponse = call.getPostList(refreshToken);
        try {
            Response<Tokens> response = callResponse.execute();
            response.code();
            // An unsuccessful Retrofit response has a null body, so the check below throws
            // NullPointerException, which the catch turns into false; any error status therefore
            // yields false.
            Tokens tokens = response.body();
            if(tokens.getAccessToken() != null && tokens.getAccessToken().length() > 0 && tokens.getRefreshToken() != null && tokens.getRefreshToken().length() > 0) {
                // Both tokens are saved only when both are non-empty, so a partial reply leaves
                // the old pair in place.
                TokenHelper.getInstance().saveTokens(context, tokens.getAccessToken(), tokens.getRefreshToken());
                return true ;
            }
            else {
                IntegrationUtility.Logc("Error Token seems to be empty");
                return false ;
            }

        }
        catch(Exception e) {
            IntegrationUtility.Logc("Error " + e.getMessage());
            return false ;
        }
    }

    /**
     * Purely local: clears cookies, then has TokenHelper and UserDetailsHelper flush their stored
     * data; no server call is made and connectivity is not checked.
     */
    public void logoutUser(Context context) {
        clearCookies(context);
        TokenHelper.getInstance().flush(context);
        UserDetailsHelper.getInstance().flush(context);
    }

    /**
     * The fields string is passed unchanged to UserDetailsHelper.requestForUserOptions along with
     * the username.
     */
    public void requestForUserOptions(Context context, final UserDetailsResultListener listener, String username, String fields) {
        IntegrationUtility.Log("Started getting user Options", context);
        if(isConnectedToNetwork(context)) {
            UserDetailsHelper.getInstance().requestForUserOptions(context, listener, username, fields);
        }
        else {
            IntegrationUtility.Log("Not connected to network", context);
            listener.onError(Constants.ERROR.ERROR_NETWORK_NOT_CONNECTED);
        }
    }
}
