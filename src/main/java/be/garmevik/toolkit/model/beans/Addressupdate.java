package be.garmevik.toolkit.model.beans;

import be.garmevik.toolkit.util.Objects.Client;

import com.google.gson.annotations.SerializedName;

/**
 * Body of an address update; fields names the customer fields that change.
 */
public class Addressupdate {

    @SerializedName("client")
    private Client client;
    @SerializedName("customer")
    private Customeupdate customer;
    @SerializedName("fields")
    private String fields;

    public Addressupdate(Client client, Customeupdate customer, String fields) {
        this.client = client;
        this.customer = customer;
        this.fields = fields;
    }
}
