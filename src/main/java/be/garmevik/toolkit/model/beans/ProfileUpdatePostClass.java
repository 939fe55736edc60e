package be.garmevik.toolkit.model.beans;

import be.garmevik.toolkit.util.Objects.Client;
import be.garmevik.toolkit.util.Objects.Customer;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a profile update; fields names the customer fields that change (CommonComponents).
 */
public class ProfileUpdatePostClass {

    @SerializedName("client")
    private Client client;
    @SerializedName("customer")
    private Customer customer;
    @SerializedName("fields")
    private String fields;

    public ProfileUpdatePostClass(Client client, Customer customer, String fields) {
        this.client = client;
        this.customer = customer;
        this.fields = fields;
    }
}
