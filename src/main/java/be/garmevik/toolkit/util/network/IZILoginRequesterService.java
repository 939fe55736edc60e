/*
 * Base for the user data services: its constructor builds one Retrofit instance aimed at the base
 * URL, backed by a Gson converter and an OkHttp client with timeouts and two interceptors.
 * Subclasses read the retrofit, resultListener and context fields directly and check retrofit for
 * null before creating their API.
 */
package be.garmevik.toolkit.util.network;

import android.content.Context;

import be.garmevik.toolkit.model.module.HttpInterceptor;
import be.garmevik.toolkit.util.Constants;
import be.garmevik.toolkit.util.IntegrationUtility;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IZILoginRequesterService {

    Retrofit retrofit;
    IntegrationUtility.ResultListener resultListener;
    Context context;

    public IZILoginRequesterService(IntegrationUtility.ResultListener listener, Context a_context) {
        context = a_context;
        IntegrationUtility.Log("UserProfileService constructor ", context);
        resultListener=listener;

        // getOkHttp reads the context and resultListener fields, so both must be assigned before
        // it is called, as above.
        Gson gson= getGson();

        OkHttpClient okHttpClient = getOkHttp();
        if(gson!=null && okHttpClient!=null){
            retrofit = new Retrofit.Builder()
                    .baseUrl(IntegrationUtility.getInstance().getBaseUrl(context))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();
        } else{
            IntegrationUtility.Log("OkHttp or Gson is null ", context);
            resultListener.onError(Constants.ERROR.ERROR_USER_TYPE_URL);
        }
    }

    public OkHttpClient getOkHttp(){
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        okHttpClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        // Reads may take up to 30 seconds, while connecting and writing get 10 each.
        okHttpClientBuilder.readTimeout(30,TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        // OkHttp runs application interceptors in the order they are added, so HttpInterceptor
        // sees each request before the logging interceptor does.
        okHttpClientBuilder.addInterceptor(new HttpInterceptor(context,okHttpClientBuilder, IntegrationUtility.getInstance().getTokenUrl(context), resultListener));

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        okHttpClientBuilder.addInterceptor(interceptor);
        return okHttpClientBuilder.build();
    }

    public Cache getCache(){
        // 10 * 1024 * 1024 is 10,485,760 bytes in the app's cache directory.
        return  new Cache(context.getCacheDir(), 10 * 1024 * 1024);
    }

    public Gson getGson(){
        GsonBuilder builder = new GsonBuilder();
        // Affects only fields without @SerializedName: a field named userName would map to the key
        // user_name.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return builder.create();
    }
}
