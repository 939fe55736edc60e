package app.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The consent downloads and the consent upload. Each URL is absolute or relative to the Retrofit base URL.
 */
public interface NetworkService {

    @GET
    Call<String> fetchScript(@Url String fileName);

    @GET
    Call<ResponseBody> fetchFile(@Url String url);

    @GET
    Call<String> fetchText(@Url String url);

    @Headers("Content-Type: application/json")
    @POST
    Call<String> postConsent(@Url String url, @Body String payload);
}
