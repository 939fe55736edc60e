/*
 * Stores the access and refresh tokens in preferences through IntegrationUtility, always passing
 * the ENCRYPTION flag, and drives the token refresh round trip. requestForRefreshTokens sends the
 * stored refresh token and the client to RefreshTokenService. parseRefreshTokenJsonData later
 * saves the returned pair and reports to the listener. One shared instance is created lazily by
 * getInstance.
 */
package be.garmevik.toolkit.util;

import android.content.Context;
import android.util.Log;

import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.network.RefreshTokenService;

public class TokenHelper {
    /**
     * Passed on every token read and write, so reads and writes use the same storage mode for the
     * same key names.
     */
    static final boolean ENCRYPTION = true;

    IntegrationUtility integrationUtility = IntegrationUtility.getInstance();
    static TokenHelper tokenHelper;

    public static TokenHelper getInstance() {
        if (tokenHelper == null)
            tokenHelper = new TokenHelper();
        return tokenHelper;
    }

    private TokenHelper() {
    }

    public void saveTokens(Context context, String accessToken, String refreshToken) {
        saveAccessToken(context, accessToken);
        saveRefreshToken(context, refreshToken);
    }

    public void saveAccessToken(Context context, String accessToken) {
        integrationUtility.putStringToPrefrerence(context, "accessToken", accessToken, ENCRYPTION);
    }

    public void saveRefreshToken(Context context, String refreshToken) {
        integrationUtility.putStringToPrefrerence(context, "refreshToken", refreshToken, ENCRYPTION);
    }

    /**
     * Returns the stored value for the given preference key, or an empty string when the lookup
     * gives null or empty, so callers never get null; the missing key name is logged.
     */
    public String getToken(Context context, String token) {
        String accessToken = integrationUtility.getStringFromPrefrerence(context, token, ENCRYPTION);
        if (accessToken != null && accessToken.length() > 0) {
            return accessToken;
        } else {
            IntegrationUtility.Log("Value for " + token + " not found in shared preference", context);
            return "";
        }
    }

    /**
     * Requests for refresh tokens.
     *
     * @param context                  the context
     * @param refreshResultListener the refresh result listener
     */
    public void requestForRefreshTokens(Context context, IntegrationUtility.RefreshResultListener refreshResultListener) {
        IntegrationUtility.Log("requestForRefreshTokens", context);
        // Create object which needs to be sent with the web service call
        Client client = new Client(IntegrationUtility.getInstance().getClient(context));
        // If no refresh token is stored, getRefreshToken yields an empty string and the request is
        // still sent with it.
        RefreshToken refreshToken = new RefreshToken(client, getRefreshToken(context));
        // Invoke web service to refresh the access and refresh tokens
        RefreshTokenService refreshTokenService = new RefreshTokenService(refreshResultListener, context);
        refreshTokenService.requestTokens(refreshToken);
    }

    /**
     * Parses the refresh token json data.
     *
     * @param context                           the context
     * @param response the tokens response object
     * @param refreshResultListener the refresh result listener
     */
    public void parseRefreshTokenJsonData(Context context, Tokens response, IntegrationUtility.RefreshResultListener refreshResultListener) {
        // Save tokens received from refresh tokens API
        try {
            // Both tokens are saved before onRefreshComplete, so the listener can read the new
            // access token at once. An exception from saving or from the listener leads to onError
            // with the parsing code.
            TokenHelper.getInstance().saveTokens(context, response.getAccessToken(), response.getRefreshToken());
            refreshResultListener.onRefreshComplete();
            IntegrationUtility.Log("requestRefreshToken onResponse method onRefreshComplete sent to caller", context);
        } catch (Exception exception) {
            IntegrationUtility.Logc(Log.getStackTraceString(exception));
            refreshResultListener.onError(Constants.ERROR.ERROR_REFRESH_TYPE_TOKEN_PARSING);
        }
    }

    public String getAccessToken(Context context) {
        return getToken(context, "accessToken");
    }

    public String getRefreshToken(Context context) {
        return getToken(context, "refreshToken");
    }

    /**
     * Overwrites both tokens with empty strings rather than removing the keys; getToken then
     * treats them as missing and returns "".
     */
    public void flush(Context context) {
        saveAccessToken(context, "");
        saveRefreshToken(context, "");
    }
}
