/*
 * Holds the outcome of one resolve attempt: the payload, any resolved content, a result string, an
 * error code and a time value. isSuccessful depends only on the error code. Only the content
 * constructor sets the error to None and stores content. The error constructor stores a result but
 * no content. The payload-and-time constructor stores neither and marks the response as invalid.
 * getContentData and getResult therefore return null in the cases that don't set them.
 */
package com.talbemex.dms.imported.resolver;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

public class ResolvedContainer {

    private final Payload mPayload;
    private ResolvedContent mData;
    private final Resolver.ResolveError mError;
    private final int mResolveTime;
    private String mResult;

    public ResolvedContainer(Payload payload, ResolvedContent resolvedContent, String result, int resolveTime) {
        mPayload = payload;
        mData = resolvedContent;
        mResult = result;
        mResolveTime = resolveTime;
        mError = Resolver.ResolveError.None;
    }

    public ResolvedContainer(Payload payload, String result, Resolver.ResolveError error, int resolveTime) {
        mPayload = payload;
        mResult = result;
        mError = error;
        mResolveTime = resolveTime;
    }

    public ResolvedContainer(Payload payload, int resolveTime) {
        mPayload = payload;
        mResolveTime = resolveTime;
        mError = Resolver.ResolveError.Error_Invalid_Response;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public ResolvedContent getContentData() {
        return mData;
    }

    public int getTime() {
        return mResolveTime;
    }

    public Resolver.ResolveError getError() {
        return mError;
    }

    public boolean isSuccessful() {
        return (mError == Resolver.ResolveError.None);
    }

    public String getResult() {
        return mResult;
    }
}
