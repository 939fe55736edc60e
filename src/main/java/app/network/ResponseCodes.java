/*
 * Tells whether an HTTP status is a success: 204 is, 300 is not.
 */
package app.network;

/**
 * HTTP status codes.
 */
public class ResponseCodes {

    public static boolean isSuccessful(int code) {
        return code >= 200 && code < 300;
    }
}
