package be.garmevik.toolkit.model.beans;

import be.garmevik.toolkit.util.Objects.Address;

import com.google.gson.annotations.SerializedName;

/**
 * The customer part of an address update: the address alone.
 */
public class Customeupdate {

    @SerializedName("address")
    private Address address;

    public Customeupdate(Address address) {
        this.address = address;
    }
}
