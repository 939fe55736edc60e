package be.garmevik.toolkit.util.apis;

import be.garmevik.toolkit.util.Objects.UserProfile;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserDetailsAPI {

    /**
     * The profile of the customer the bearer token belongs to.
     */
    @GET("{language}/customers/current")
    Call<UserProfile> getPostList(@Path("language") String language, @Query("client") String client);
}
