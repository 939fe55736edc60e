/*
 * Holds a numeric route error code and a message. The one-argument constructor takes the message
 * from a fixed table, while the two-argument one keeps the caller's text as given.
 */
package com.solmenix.mapping.routeutils;

public class RouteError {

    /**
     * Codes run from 0 to 6 with no gaps, each matched by one case in describeError.
     */
    public static final int HAS_UNKNOWN_UPCS = 0,
        UNABLE_TO_CONNECT_TO_SERVER = 1,
        UNABLE_TO_GET_VALID_ROUTE = 2,
        CONTEXT_REF_IS_NULL = 3,
        INVALID_MAPPED_LOCATION = 4,
        INVALID_USER_LOCATION = 5,
        ROUTE_HELPER_NOT_READY = 6;

    private int code;
    private String message;

    public int getError(){
        return code;
    }

    public String getMessage(){
        return message;
    }

    /**
     * For example, new RouteError(UNABLE_TO_GET_VALID_ROUTE), code 2, gives the message "Unable to
     * obtain valid route.".
     */
    public RouteError(int error){
        this.code = error;
        this.message = describeError(code);
    }

    public RouteError(int error, String message){
        this.code = error;
        this.message = message;
    }

    private String describeError(int err){
        switch(err){
            case HAS_UNKNOWN_UPCS:
                return "Not all UPCs contain matching Store Product entry.";
            case UNABLE_TO_CONNECT_TO_SERVER:
                return "Unable to connect to server.";
            case UNABLE_TO_GET_VALID_ROUTE:
                return "Unable to obtain valid route.";
            case CONTEXT_REF_IS_NULL:
                return "Null context reference.";
            case INVALID_MAPPED_LOCATION:
                return "Unable to get current Mapped Location.";
            case INVALID_USER_LOCATION:
                return "Unable to get current User Location.";
            case ROUTE_HELPER_NOT_READY:
                return "Routing engine is not yet ready.";
            // Any code outside 0 to 6, such as -1 or 7, falls through to this generic text.
            default:
                return "Unknown error type";
        }
    }
}
