package com.talbemex.dms.internal.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * One request to the resolver: the query after the API path, the JSON body and the payload asked for.
 */
public class ResolverRequest {

    private final String mQuery;
    private final String mBody;
    private final Payload mPayload;

    public ResolverRequest(String query, String body, Payload payload) {
        mQuery = query;
        mBody = body;
        mPayload = payload;
    }

    public String getQuery() {
        return mQuery;
    }

    public String getBody() {
        return mBody;
    }

    public Payload getPayload() {
        return mPayload;
    }
}
