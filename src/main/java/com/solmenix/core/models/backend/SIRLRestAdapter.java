/*
 * Builds the Retrofit instance for backend calls on an OkHttp client with two interceptors that
 * attach credentials read from the default shared preferences. The API key is read once in the
 * constructor and sent as an x-api-key header; the access token is added as an access_token query
 * parameter. The second interceptor reads the accessToken field on every request, so
 * setAccessToken and clearAccessToken affect later calls without rebuilding the client, while the
 * API key stays as it was at construction.
 */
package com.solmenix.core.models.backend;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SIRLRestAdapter {
    /**
     * Both keys are read only in the constructor; storing a new value later changes nothing for an
     * adapter already built.
     */
    public static final String PREF_API_KEY = "com.solmenix.core.models.internal.PREF_API_KEY";
    public static final String PREF_ACCESS_TOKEN = "com.solmenix.core.models.internal.PREF_ACCESS_TOKEN";
    private Retrofit retrofit;
    private String accessToken;

    public SIRLRestAdapter(Context context, String baseUrl) {
        // Captured by the first interceptor, so a key saved after this point is used only by a
        // newly built adapter.
        String apiKey = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_API_KEY, null);

        // Create an OkHttpClient
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Inject the API Key in an interceptor
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Request original = chain.request();

                // Proceed unchanged when no API key is stored
                if (apiKey == null)
                    return chain.proceed(original);

                // Build the new request with the api key included
                okhttp3.Request.Builder requestBuilder = original.newBuilder()
                        .header("x-api-key", apiKey);
                // header replaces any x-api-key already on the request instead of adding a second
                // one.
                return chain.proceed(requestBuilder.build());
            }
        });


        // Get the access token from SharedPreferences
        accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACCESS_TOKEN, null);

        // Inject the Access Token in a query param if available
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                okhttp3.Request original = chain.request();

                // Read on each request, so a token set or cleared after construction applies from
                // the next call on.
                if (accessToken == null)
                    return chain.proceed(original);

                // Appends to the existing query; example: a path with ?x=1 becomes
                // ?x=1&access_token=<token>. A URL already carrying access_token would end up with
                // two.
                okhttp3.HttpUrl url = original.url().newBuilder()
                        .addQueryParameter("access_token", accessToken)
                        .build();
                okhttp3.Request request = original.newBuilder()
                        .url(url)
                        .build();

                return chain.proceed(request);
            }
        });

        // Build the Retrofit object with Gson
        OkHttpClient client = httpClient.build();
        // Retrofit requires a base URL whose path ends with a slash; response bodies are converted
        // with Gson.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public Retrofit get() {
        return retrofit;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public void clearAccessToken() {
        accessToken = null;
    }
}
