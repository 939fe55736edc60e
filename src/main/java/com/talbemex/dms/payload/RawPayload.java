package com.talbemex.dms.payload;

/**
 * A payload as the watermark decoder reports it, with the decoder's private flag.
 */
public class RawPayload extends Payload {

    private final boolean mIsPrivate;

    public RawPayload(String payloadString, boolean isPrivate) {
        super(payloadString);
        mIsPrivate = isPrivate;
    }
}
