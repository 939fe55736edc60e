/*
 * Receives either a converted list through onCallback or a failure through onError.
 */
package com.solmenix.core.models.backend.callbacks;

import java.util.List;

public abstract class RemoteListCallback<T> implements ErrorCallback {
    public abstract void onCallback(List<T> result);
}
