/*
 * Builds Retrofit service proxies that use Gson conversion, with a new OkHttp client for each
 * call. Both createService overloads go through init, which reads the static refreshUrl. A URL set
 * by the two-argument overload therefore stays in effect for later one-argument calls.
 */
package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.util.IntegrationUtility;
import be.garmevik.xtra.android.integration.toolkit.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    static String refreshUrl="https://ecustomermw.syst.retailer.example/ecustomermw/";
    private static Retrofit.Builder builder;
    private static OkHttpClient.Builder httpClient;

    public static <S> S createService(Class<S> serviceClass) {
         return init(serviceClass);
    }
    public static <S> S createService(Class<S> serviceClass, String newUrl) {

        // A null or empty URL falls back to the fixed default. Retrofit rejects a base URL whose
        // path does not end in a slash.
        if (newUrl != null && newUrl.length() > 0)
        {
            refreshUrl = newUrl;
        } else {
            IntegrationUtility.Logc("Token URL recived wrong using SYST URL");
            refreshUrl = "https://ecustomermw.syst.retailer.example/ecustomermw/";
        }

        return init(serviceClass);
    }



    private static <S> S init(Class<S> serviceClass ){


        httpClient = new OkHttpClient.Builder();

        // Debug builds log full request and response bodies and headers, including Authorization
        // values.
        if (BuildConfig.DEBUG) {

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(logging);

        }
        builder =new Retrofit.Builder()
                .baseUrl(refreshUrl)
                .addConverterFactory(GsonConverterFactory.create());
        OkHttpClient client = httpClient.build();
        return builder.client(client).build().create(serviceClass);
    }


}
