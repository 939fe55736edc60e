/*
 * Posts a refresh token to the token URL and hands the returned Tokens to TokenHelper. The
 * constructor builds Retrofit against the token URL with a cached OkHttp client; requestTokens
 * then creates the API call, stores it in the call field and enqueues it. Results reach the caller
 * through the RefreshResultListener given to the constructor, which is kept in a ResultListener
 * field and cast back when a response arrives; errors go to its onError.
 */
package be.garmevik.toolkit.util.network;

import android.content.Context;

import be.garmevik.toolkit.model.module.HttpInterceptor;
import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;
import be.garmevik.toolkit.util.TokenHelper;
import be.garmevik.toolkit.util.apis.RefreshTokenAPI;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RefreshTokenService {
    Context context;

    Retrofit retrofit;
    Call<Tokens> call;
    IntegrationUtility.ResultListener resultListener;

    /**
     * Only a RefreshResultListener is accepted, which keeps the cast in onResponse valid while the
     * field is set only here.
     */
    public RefreshTokenService(IntegrationUtility.RefreshResultListener listener, Context a_context) {
        context = a_context;
        IntegrationUtility.Log("UserProfileService constructor ", context);
        resultListener = listener;

        Gson gson = getGson();

        OkHttpClient okHttpClient = getOkHttp();
        if (gson != null && okHttpClient != null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(IntegrationUtility.getInstance().getTokenUrl(context))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();
        } else {
            IntegrationUtility.Log("OkHttp or Gson is null ", context);
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
        }
        context = a_context;
    }

    /**
     * Each call creates a fresh Call and overwrites the call field, so only the most recent
     * request is referenced.
     */
    public void requestTokens(RefreshToken token) {

        if (retrofit != null) {
            RefreshTokenAPI tokenRequester = retrofit.create(RefreshTokenAPI.class);
            call = tokenRequester.getPostList(token);
        } else {
            IntegrationUtility.Log("Retrofit could not be created it is null", context);
            resultListener.onError(Constants.ERROR.ERROR_REFRESH_TYPE_TOKEN);
        }
        IntegrationUtility.Log("requestToken method ", context);
        if (call != null) {
            // enqueue returns at once; Retrofit on Android runs one of the two callbacks later on
            // the main thread.
            call.enqueue(new Callback<Tokens>() {
                @Override
                public void onResponse(Call<Tokens> call, Response<Tokens> response) {
                    IntegrationUtility.Log("requestUserData onResponse method ", context);
                    // response.body() is passed as is; Retrofit yields null for a non-2xx status,
                    // so TokenHelper receives that case as well.
                    TokenHelper.getInstance().parseRefreshTokenJsonData(context, response.body(), (IntegrationUtility.RefreshResultListener) resultListener);
                }

                @Override
                public void onFailure(Call<Tokens> call, Throwable t) {
                    IntegrationUtility.Log("requestRefreshToken onFailure method response failed " + t.getLocalizedMessage(), context);
                    // Network failures and errors while converting the response land here with the
                    // refresh error code.
                    resultListener.onError(Constants.ERROR.ERROR_REFRESH_TYPE_TOKEN);
                }
            });
        } else {
            IntegrationUtility.Log("Call API is null requestRefreshToken", context);
            resultListener.onError(Constants.ERROR.ERROR_REFRESH_TYPE_TOKEN);
        }
    }

    public OkHttpClient getOkHttp(){
        //add cache to the client builder (10 MB)
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Unlike the base service, this client stores responses in a 10 MB disk cache and sets no
        // timeouts, so OkHttp's defaults apply.
        okHttpClientBuilder.cache(getCache());
        // As in IZILoginRequesterService, the interceptor gets the token URL and this service's
        // listener.
        okHttpClientBuilder.addInterceptor(new HttpInterceptor(context,okHttpClientBuilder, IntegrationUtility.getInstance().getTokenUrl(context), resultListener));

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        okHttpClientBuilder.addInterceptor(interceptor);
        return okHttpClientBuilder.build();
    }

    public Cache getCache(){
        return  new Cache(context.getCacheDir(), 10 * 1024 * 1024);
    }

    public Gson getGson(){
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }
}
