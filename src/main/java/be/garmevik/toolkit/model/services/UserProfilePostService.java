/*
 * Retrofit interface that posts a profile update to the same customer endpoint PostService uses
 * and emits the returned UserProfile.
 */
package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.model.beans.ProfileUpdatePostClass;
import be.garmevik.toolkit.util.Objects.UserProfile;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface UserProfilePostService {
    @POST("{language}/customers/current")
    Observable<UserProfile> profileUpdate(@Path("language") String language,@Body ProfileUpdatePostClass oProfile);
}
