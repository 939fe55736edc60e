/*
 * Declares the token refresh POST as an RxJava Observable, relative to the base URL of the
 * Retrofit that creates it.
 */
package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

public interface RefreshTokenPostService {
    /**
     * The token refresh call as an Observable.
     */
    @POST("token/refresh")
    Observable<Tokens> getPostList(@Body RefreshToken refreshToken);
}
