/*
 * Receives one converted result through onCallback, or a failure through the inherited onError.
 */
package com.solmenix.core.models.backend.callbacks;

public abstract class RemoteObjectCallback<T> implements ErrorCallback {
    public abstract void onCallback(T result);
}
