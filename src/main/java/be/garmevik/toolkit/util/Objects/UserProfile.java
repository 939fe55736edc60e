package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The profile answer of the data service: the customer, or msg and val for a rejected update.
 */
public class UserProfile implements Serializable {

    @SerializedName("customer")
    private Customer customer;
    @SerializedName("msg")
    private String msg;
    @SerializedName("val")
    private ArrayList<ValidationDetails> val;

    public Customer getCustomer() {
        return customer;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<ValidationDetails> getVal() {
        return val;
    }
}
