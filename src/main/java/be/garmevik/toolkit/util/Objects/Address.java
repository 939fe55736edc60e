/*
 * Serializable holder for one customer address, mapped to and from JSON by Gson through the
 * SerializedName keys. The fields default to empty strings, but the constructor overwrites all
 * seven, so a null argument is stored as null. Gson builds the object without a no-arg
 * constructor, which skips those initializers, so any key missing from the JSON leaves its field
 * null.
 */
package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A postal address of the customer.
 */
public class Address implements Serializable {

    /**
     * Each key equals its field name, so a renamed field still maps to the same JSON key only
     * while this annotation stays.
     */
    @SerializedName("countryCode")
    private String countryCode = "";
    @SerializedName("countryName")
    private String countryName = "";
    @SerializedName("postalCode")
    private String postalCode = "";
    @SerializedName("locationName")
    private String locationName = "";
    @SerializedName("streetName")
    private String streetName = "";
    /**
     * House number and box are kept as text, so no parsing or range checks happen here.
     */
    @SerializedName("houseNr")
    private String houseNr = "";
    @SerializedName("box")
    private String box = "";

    /**
     * Arguments are stored exactly as given, with no null check or trimming.
     */
    public Address(String countryCode, String countryName, String postalCode, String locationName, String streetName, String houseNr, String box) {
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.postalCode = postalCode;
        this.locationName = locationName;
        this.streetName = streetName;
        this.houseNr = houseNr;
        this.box = box;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getHouseNr() {
        return houseNr;
    }

    public void setHouseNr(String houseNr) {
        this.houseNr = houseNr;
    }

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }
}
