package com.talbemex.dms.payload;

/**
 * A payload as the watermark decoder reports it. The decoder's private flag is taken, as the reader
 * passes it, and not kept: nothing reads it.
 */
public class RawPayload extends Payload {

    public RawPayload(String payloadString, boolean isPrivate) {
        super(payloadString);
    }
}
