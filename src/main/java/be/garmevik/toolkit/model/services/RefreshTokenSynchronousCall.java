package be.garmevik.toolkit.model.services;

import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RefreshTokenSynchronousCall {

    /**
     * The token refresh call, run with execute() by its callers.
     */
    @POST("token/refresh")
    Call<Tokens> getPostList(@Body RefreshToken refreshToken);
}
