package be.garmevik.toolkit.model.beans;

import com.google.gson.annotations.SerializedName;

/**
 * One country: its ISO code and its name in the requested language.
 */
public class CountryDetails {

    @SerializedName("code")
    private String code;
    @SerializedName("name")
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
