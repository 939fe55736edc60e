package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The client id sent inside the refresh and update request bodies.
 */
public class Client implements Serializable {

    @SerializedName("clientId")
    private String clientId;

    public Client(String clientId) {
        this.clientId = clientId;
    }
}
