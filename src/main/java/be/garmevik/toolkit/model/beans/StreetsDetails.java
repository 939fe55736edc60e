package be.garmevik.toolkit.model.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The street name suggestions of one postcode and town.
 */
public class StreetsDetails {

    @SerializedName("streets")
    private ArrayList<String> streets;

    public ArrayList<String> getStreets() {
        return streets;
    }
}
