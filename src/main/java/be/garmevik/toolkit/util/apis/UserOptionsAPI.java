package be.garmevik.toolkit.util.apis;

import be.garmevik.toolkit.util.Objects.UserOptions;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface UserOptionsAPI {

    /**
     * The options of the current customer; the map holds client and key.
     */
    @GET("{language}/customers/current/options")
    Call<UserOptions> getPostList(@Path("language") String language, @QueryMap Map<String, String> query);
}
