package be.garmevik.toolkit.model.module;

import android.app.Application;

import be.garmevik.toolkit.util.IntegrationUtility;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit of the screens: the data service at baseUrl, Gson bodies, RxJava Observables, and
 * HttpInterceptor for the bearer token and the refresh on 401, whose errors go to resultListener.
 */
@Module
public class NetModule {
    String mBaseUrl;
    Application mApplication;
    IntegrationUtility.ResultListener mResultListener;

    public NetModule(String baseUrl, Application application, IntegrationUtility.ResultListener resultListener) {
        this.mBaseUrl = baseUrl;
        this.mApplication = application;
        this.mResultListener = resultListener;
    }

    @Provides
    @Singleton
    Retrofit provideRetrofit() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor(new HttpInterceptor(mApplication, client, IntegrationUtility.getInstance().getTokenUrl(mApplication), mResultListener));
        return new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client.build())
                .build();
    }
}
