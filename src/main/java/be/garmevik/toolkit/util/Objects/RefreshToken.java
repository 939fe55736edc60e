/*
 * Request body for the token refresh call, which Gson writes as a client object plus the refresh
 * token string; it has no getters.
 */
package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the token refresh call.
 */
public class RefreshToken {

    @SerializedName("client")
    private Client client;
    @SerializedName("refreshToken")
    private String refreshToken;

    public RefreshToken(Client client, String refreshToken) {
        this.client = client;
        this.refreshToken = refreshToken;
    }
}
