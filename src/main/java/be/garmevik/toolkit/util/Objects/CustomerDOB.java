package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The customer's date of birth as the service sends it.
 */
public class CustomerDOB implements Serializable {

    @SerializedName("day")
    private int day;
    @SerializedName("month")
    private int month;
    @SerializedName("year")
    private int year;
}
