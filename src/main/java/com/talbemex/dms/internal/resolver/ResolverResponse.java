package com.talbemex.dms.internal.resolver;

/**
 * The resolver's answer: the HTTP status (0 if none came) and the body, if any.
 */
public class ResolverResponse {

    private final int mCode;
    private final String mContents;

    public ResolverResponse(int code, String contents) {
        mCode = code;
        mContents = contents;
    }

    public int getCode() {
        return mCode;
    }

    public String getContents() {
        return mContents;
    }
}
