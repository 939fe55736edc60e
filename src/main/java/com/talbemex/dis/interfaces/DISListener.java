package com.talbemex.dis.interfaces;

import com.talbemex.dms.payload.Payload;

/**
 * Simple detection listener of the detector view.
 */
public interface DISListener extends DISBaseListener {

    enum MediaType {
        IMAGE,
        AUDIO,
        QR_CODE,
        BARCODE
    }

    /**
     * A new payload was detected.
     *
     * @return true to have it resolved
     */
    boolean OnTalbemexDetected(Payload payload);

    /**
     * A detected payload was resolved; the first content item is given.
     */
    void OnMediaIdentified(MediaType type, String payload, String title, String subtitle, String content);
}
