/*
 * Holds the reply of the user options request: a code and message, yes-or-no flags about what the
 * account has, and a list of validation details. Every field is a boxed type without a default, so
 * any key absent from the JSON reads back as null.
 */
package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserOptions {
    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("hasAddress")
    @Expose
    private Boolean hasAddress;
    @SerializedName("hasDateOfBirth")
    @Expose
    private Boolean hasDateOfBirth;
    @SerializedName("hasIdentifierApp")
    @Expose
    private Boolean hasIdentifierApp;
    @SerializedName("hasIdentifierCard")
    @Expose
    private Boolean hasIdentifierCard;
    /**
     * These Boolean flags can be null, so unboxing one directly in a condition throws
     * NullPointerException when its key was missing.
     */
    @SerializedName("isConfirmed")
    @Expose
    private Boolean isConfirmed;
    @SerializedName("isLegacy")
    @Expose
    private Boolean isLegacy;

    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("val")
    @Expose
    private List<ValidationDetails> val = null;


    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public Boolean getIsLegacy() {
        return isLegacy;
    }

    public void setIsLegacy(Boolean isLegacy) {
        this.isLegacy = isLegacy;
    }

    public Boolean getHasIdentifierCard() {
        return hasIdentifierCard;
    }

    public void setHasIdentifierCard(Boolean hasIdentifierCard) {
        this.hasIdentifierCard = hasIdentifierCard;
    }

    public Boolean getHasIdentifierApp() {
        return hasIdentifierApp;
    }

    public void setHasIdentifierApp(Boolean hasIdentifierApp) {
        this.hasIdentifierApp = hasIdentifierApp;
    }

    public Boolean getHasAddress() {
        return hasAddress;
    }

    public void setHasAddress(Boolean hasAddress) {
        this.hasAddress = hasAddress;
    }

    public Boolean getHasDateOfBirth() {
        return hasDateOfBirth;
    }

    public void setHasDateOfBirth(Boolean hasDateOfBirth) {
        this.hasDateOfBirth = hasDateOfBirth;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    /**
     * Returns null, not an empty list, when the JSON has no val key.
     */
    public List<ValidationDetails> getVal() {
        return val;
    }

    public void setVal(List<ValidationDetails> val) {
        this.val = val;
    }


}
