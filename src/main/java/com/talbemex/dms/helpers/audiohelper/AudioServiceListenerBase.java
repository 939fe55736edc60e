package com.talbemex.dms.helpers.audiohelper;

import java.nio.ByteBuffer;

/**
 * A listener of the audio service's recording thread.
 */
interface AudioServiceListenerBase {

    /**
     * Called on the recording thread with each buffer read; its position is the number of valid
     * bytes, and the buffer is reused for the next read.
     */
    void onUpdateBuffer(ByteBuffer buffer);
}
