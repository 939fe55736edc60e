/*
 * A mutable error value made of a type plus an optional error code, message, URL and FaultError.
 * Each constructor sets only some fields, and the rest keep their defaults of 0, null or an empty
 * string.
 */
package be.garmevik.toolkit.util;

import be.garmevik.toolkit.util.Objects.FaultError;

public class XtraError {

    int type = 0;
    int errorCode = 0;
    FaultError faultError = null;
    /**
     * Message and url start as empty strings, so they are non-null unless a constructor or setter
     * passes null.
     */
    String message = "";
    String url = "";

    public XtraError(int type) {
        this.type = type;
    }

    public XtraError(int type, int errorCode) {
        this.type = type;
        this.errorCode = errorCode;
    }

    public XtraError(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public XtraError(int type, String message, String url) {
        this.type = type;
        this.message = message;
        this.url = url;
    }

    /**
     * Sets every field except errorCode, which stays 0.
     */
    public XtraError(int type, String message, String url, FaultError faultError) {
        this.type = type;
        this.message = message;
        this.url = url;
        this.faultError = faultError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public FaultError getFaultError() {
        return faultError;
    }

    public void setFaultError(FaultError faultError) {
        this.faultError = faultError;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
