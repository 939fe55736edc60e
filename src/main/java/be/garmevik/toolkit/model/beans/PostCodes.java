/*
 * Holds the postcode suggestions that Gson reads from a search answer.
 */
package be.garmevik.toolkit.model.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The postcode suggestions for a search.
 */
public class PostCodes {

    /**
     * Null when the answer has no postcodes key; PostalCodeAdapter checks for that.
     */
    @SerializedName("postcodes")
    private ArrayList<PostCodeDetails> postcodes;

    public ArrayList<PostCodeDetails> getPostcodes() {
        return postcodes;
    }
}
