package com.talbemex.dms.helpers.audiohelper;

import java.nio.ByteBuffer;

/**
 * Receives the audio data to visualize.
 */
public interface IAudioVisualizerListener {

    /**
     * @param buffer PCM16 samples
     * @param size   the number of valid bytes
     */
    void onAudioData(ByteBuffer buffer, int size);
}
