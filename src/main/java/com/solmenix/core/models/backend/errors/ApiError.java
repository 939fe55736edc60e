/*
 * Carries an error message; HttpErrorParser in the same package fills the field.
 */
package com.solmenix.core.models.backend.errors;

public class ApiError {
    String message;

    public String getMessage() {
        return message;
    }
}
