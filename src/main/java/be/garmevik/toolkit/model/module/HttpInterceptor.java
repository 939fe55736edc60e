/*
 * Adds a JSON content type and a bearer access token to each request, and on a 401 tries one token
 * refresh and one replay. Refreshes are done under a lock on the shared client builder, so threads
 * sharing it take turns. refreshToken returns the HTTP status, and intercept uses it to choose
 * between retrying, logging out or returning the 401.
 */
package be.garmevik.toolkit.model.module;

import android.content.Context;

import be.garmevik.toolkit.model.services.RefreshTokenSynchronousCall;
import be.garmevik.toolkit.model.services.ServiceGenerator;
import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.TokenHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;

public class HttpInterceptor implements Interceptor {



    private Context hContext;
    /**
     * Used only as the lock object, so interceptors built with the same builder run their
     * refreshes one at a time.
     */
    private OkHttpClient.Builder hclient;
    IntegrationUtility.ResultListener resultListener;
    private String refreshUrl = "";

    public HttpInterceptor(Context hContext, OkHttpClient.Builder hClient, String refreshUrl, IntegrationUtility.ResultListener resultListener) {

        this.hContext = hContext;
        this.hclient = hClient;
        this.refreshUrl = refreshUrl;
        this.resultListener = resultListener; }


    @Override
    public Response intercept(Chain chain) throws IOException {

        // May be null; then no Authorization header is sent and the refresh step is skipped.
        String Token = TokenHelper.getInstance().getAccessToken(hContext);

        Request.Builder builder = chain.request().newBuilder();

        builder.header("Content-Type", "application/json");

        setAuthHeader(builder, Token);

        Request request = builder.build();

        Response response = chain.proceed(request);



        if (response.code() == 401) {

            // The listener gets this error before any refresh is tried, so it receives it even
            // when the refresh and retry succeed.
            synchronized (hclient) {
                IntegrationUtility.Logc("Refresh failed with 401 unauthorized");
                resultListener.onError(Constants.ERROR.ERROR_REFRESH_UNAUTHENTICATED);
                String newAccessToken = TokenHelper.getInstance().getAccessToken(hContext);
                // Access token was not refreshed by another thread in the meantime.
                if (newAccessToken != null && newAccessToken.equals(Token)) {
                    // Dividing the status by 100 gives its class. 200 gives 2 and a retry; 401
                    // gives 4, which logs out. 500 gives 5, and 0 means no response at all; both
                    // return the 401 without logging out.
                    int refreshStatus = refreshToken() / 100;
                    // Refresh token failed so don't let it loop again
                    if (refreshStatus != 2) {
                        // Logging out if the refresh is rejected with a 4xx
                        if (refreshStatus == 4) {
                            IntegrationUtility.getInstance().logoutUser(hContext);
                            IntegrationUtility.Logc("Refresh failed second time with 401 unauthorized Logging out");

                            resultListener.onError(Constants.ERROR.ERROR_REFRESH_UNAUTHER_LOGOUT);
                        }
                        return response; }}

                // Retry the request
                String retryToken = TokenHelper.getInstance().getAccessToken(hContext);
                if (retryToken != null) {

                    // header() replaces the earlier Authorization value on the reused builder
                    // rather than adding a second one.
                    setAuthHeader(builder, retryToken);
                    request = builder.build();
                    // The first 401 response must be closed before OkHttp sends another request.
                    response.close();
                    // The retry's response is returned as is, even if it is another 401, so each
                    // request is replayed at most once.
                    return chain.proceed(request); }
            }
        }
        return response;
    }
    private void setAuthHeader(Request.Builder builder, String token) {
        if (token != null) { //Add bearer token to header
            builder.header("Authorization", String.format("Bearer %s", token));
        }
    }

    private int refreshToken() {
        int yourCustomHTTPCode=0;
        //refresh token
        Client oClient=new Client(IntegrationUtility.getInstance().getClient(hContext));

        String sRefreshToken=TokenHelper.getInstance().getRefreshToken(hContext);
        RefreshToken oRefreshToken=new RefreshToken(oClient,sRefreshToken);
        RefreshTokenSynchronousCall client =
                ServiceGenerator.createService(RefreshTokenSynchronousCall.class,refreshUrl);

        Call<Tokens> call =
                client.getPostList(oRefreshToken);

        try {
            retrofit2.Response<Tokens> responseGetPosts = call.execute();
            // The status is stored before the body is read, so a null body, which throws on the
            // next check and is caught below, still returns the server's status.
            yourCustomHTTPCode = responseGetPosts.code();
            Tokens oNetPost=responseGetPosts.body();

            // Tokens are saved only when both are non-empty; a 2xx status with empty tokens still
            // makes intercept retry, using the old access token.
            if(oNetPost.getAccessToken() != null &&  oNetPost.getAccessToken().length() > 0 && oNetPost.getRefreshToken() != null &&  oNetPost.getRefreshToken().length() > 0 )  {
                TokenHelper.getInstance().saveTokens(hContext,
                        oNetPost.getAccessToken(), oNetPost.getRefreshToken());

            } else {IntegrationUtility.Log("Acces Error Token seems to be empty refresh",hContext);}



        } catch (Exception ex) {
           IntegrationUtility.Log("Error " + ex.getMessage(),hContext);
        }

        return yourCustomHTTPCode;
    }

}
