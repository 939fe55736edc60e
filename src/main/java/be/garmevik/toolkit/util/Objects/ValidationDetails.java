package be.garmevik.toolkit.util.Objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One validation fault of a rejected update.
 */
public class ValidationDetails implements Serializable {

    @SerializedName("errorMsg")
    private String errorMsg;

    public String getErrorMsg() {
        return errorMsg;
    }
}
