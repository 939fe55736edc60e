package be.garmevik.toolkit.model.beans;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The country list of the data service.
 */
public class CountriesList {

    @SerializedName("countries")
    private ArrayList<CountryDetails> countries;

    public ArrayList<CountryDetails> getCountries() {
        return countries;
    }
}
