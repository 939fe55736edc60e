package com.talbemex.dis.utils;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dms.payload.Payload;

/**
 * The last payload the detector view resolved, with the time it was seen.
 */
public class PayloadEntry {

    private final String mPayloadString;
    private final long mTime;

    public PayloadEntry(Payload payload) {
        mPayloadString = payload.getPayloadString();
        mTime = System.currentTimeMillis();
    }

    /**
     * @return true if the payload differs from this one, or this one is older than
     * {@link DMSDetectorView#PAYLOAD_TIMEOUT}
     */
    public boolean isNewPayload(Payload payload) {
        String other = payload.getPayloadString();
        boolean same = mPayloadString == null ? other == null : mPayloadString.equals(other);
        return !same || System.currentTimeMillis() - mTime > DMSDetectorView.PAYLOAD_TIMEOUT;
    }
}
