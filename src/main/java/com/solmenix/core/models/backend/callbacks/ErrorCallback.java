/*
 * Receives the failure that ends an asynchronous request, as a Throwable.
 */
package com.solmenix.core.models.backend.callbacks;

public interface ErrorCallback {
    void onError(Throwable t);
}
