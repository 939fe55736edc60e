/*
 * Describes one phone entry of a customer as a Gson-mapped, serializable bean whose fields keep
 * their defaults (0 or an empty string) when the JSON omits them.
 */
package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Phones implements Serializable {

    /**
     * telType and type are separate int keys, both defaulting to 0; nothing here links them.
     */
    @SerializedName("telType")
    private int telType = 0;
    @SerializedName("country")
    private String country = "";

    /**
     * number is kept apart from areaCode and subscribersNumber; no method joins the parts or
     * checks that they agree.
     */
    @SerializedName("number")
    private String number = "";
    @SerializedName("areaCode")
    private String areaCode = "";
    @SerializedName("subscribersNumber")
    private String subscribersNumber = "";
    @SerializedName("type")
    private int type = 0;

    public int getTelType() {
        return telType;
    }

    public void setTelType(int telType) {
        this.telType = telType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getSubscribersNumber() {
        return subscribersNumber;
    }

    public void setSubscribersNumber(String subscribersNumber) {
        this.subscribersNumber = subscribersNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
