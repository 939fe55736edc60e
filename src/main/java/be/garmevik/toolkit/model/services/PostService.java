/*
 * Retrofit interface that posts an address update for the current customer and emits the returned
 * UserProfile.
 */
package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.model.beans.Addressupdate;
import be.garmevik.toolkit.util.Objects.UserProfile;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface PostService {
    @POST("{language}/customers/current")
    Observable<UserProfile> updateUserProfile(@Path("language") String language,@Body Addressupdate request);
}
