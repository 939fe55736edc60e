package be.garmevik.toolkit.model.beans;

import com.google.gson.annotations.SerializedName;

/**
 * A postcode suggestion: the postcode and its town.
 */
public class PostCodeDetails {

    @SerializedName("postcode")
    private String postcode;
    @SerializedName("name")
    private String name;

    public String getPostcode() {
        return postcode;
    }

    public String getName() {
        return name;
    }
}
