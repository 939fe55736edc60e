package be.garmevik.toolkit.util.apis;

import be.garmevik.toolkit.util.Objects.RefreshToken;
import be.garmevik.toolkit.util.Objects.Tokens;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface RefreshTokenAPI {

    /**
     * Exchanges the refresh token in the body for a new access and refresh token.
     */
    @POST("token/refresh")
    Call<Tokens> getPostList(@Body RefreshToken refreshToken);
}
