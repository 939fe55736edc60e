/*
 * Adapts a Retrofit callback to a RemoteListCallback, so each response ends in either a list
 * result or an error. Transport failures and non-success HTTP codes become Exceptions carrying
 * only a message. Successful bodies go through the subclass's convertResult, and anything it
 * throws goes to onError instead of onCallback.
 */
package com.solmenix.core.models.backend.callbacks;

import com.solmenix.core.models.backend.errors.ApiError;
import com.solmenix.core.models.backend.errors.HttpErrorParser;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RemoteListAdapter<U, T> implements Callback<T> {
    protected RemoteListCallback<U> mCallback;

    public RemoteListAdapter(RemoteListCallback<U> callback) {
        mCallback = callback;
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Only the message is kept; the original Throwable's type and stack trace are not passed
        // on.
        mCallback.onError(new Exception(t.getMessage()));
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        List<U> result;
        if (response.isSuccessful()) {
            try {
                result = convertResult(response);
            } catch (Exception e) {
                mCallback.onError(e);
                // Returning here keeps a failed conversion from also reporting a result.
                return;
            }
            mCallback.onCallback(result);
        } else {
            ApiError apiError = HttpErrorParser.parse(response);
            mCallback.onError(new Exception(apiError.getMessage()));
        }
    }

    public abstract List<U> convertResult(Response<T> response) throws Exception;
}
