package com.talbemex.dms.readers;

/**
 * Receives the metadata of each image or audio operation of a capture reader, on the main thread.
 */
public interface StatusListenerInterface {

    void onImageOperationComplete(DataDictionary metadata);

    void onAudioOperationComplete(DataDictionary metadata);
}
