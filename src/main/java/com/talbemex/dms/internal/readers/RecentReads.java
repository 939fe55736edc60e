package com.talbemex.dms.internal.readers;

import com.talbemex.dms.payload.Payload;

import java.util.HashMap;
import java.util.Map;

/**
 * The payloads a decoder read lately, for the new-read flag of its results: a payload read again
 * within three seconds is not a new read.
 */
public class RecentReads {

    private static final long Recent_Read_Time = 3000;

    private final Map<String, Long> mLastRead = new HashMap<>();

    /**
     * @return true unless the same payload was read within the last three seconds; the read is
     * recorded either way
     */
    public synchronized boolean isNewRead(Payload payload) {
        long now = System.currentTimeMillis();
        Long last = mLastRead.put(payload.getPayloadString(), now);
        return last == null || now - last > Recent_Read_Time;
    }

    public synchronized void clear() {
        mLastRead.clear();
    }
}
