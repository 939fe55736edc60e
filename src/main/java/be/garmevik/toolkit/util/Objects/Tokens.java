package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token refresh call, with the same keys as the login JSON.
 */
public class Tokens {

    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("refreshToken")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
