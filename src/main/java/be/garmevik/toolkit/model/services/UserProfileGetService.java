package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.util.Objects.UserProfile;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface UserProfileGetService {
    /**
     * The profile of the customer the bearer token belongs to.
     */
    @GET("{language}/customers/current")
    Observable<UserProfile> getUserProfileDetails(@Path("language") String language, @Query("client") String client);
}
