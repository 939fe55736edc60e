package com.talbemex.dms.readers;

import com.talbemex.dms.internal.ReaderNotify;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the readers fed by a capture source (camera frames, microphone buffers). Results, errors
 * and per-operation metadata are delivered on the main thread through {@link ReaderNotify}.
 */
public abstract class BaseCaptureReader extends BaseReader {

    protected ReaderNotify mDetector = new ReaderNotify(this);

    private final List<StatusListenerInterface> mStatusListeners = new CopyOnWriteArrayList<>();

    protected BaseCaptureReader(int symbologyMask, ReaderOptions options) throws ReaderException {
        super(symbologyMask, options);
    }

    /**
     * Called on the main thread with the results of one operation.
     *
     * @param results the results read
     */
    public abstract void onRead(List<ReadResult> results);

    /**
     * Called on the main thread when an operation failed.
     *
     * @param error the reason
     */
    public abstract void onError(ReaderError error);

    public void addListener(StatusListenerInterface listener) {
        mStatusListeners.add(listener);
    }

    public void removeListener(StatusListenerInterface listener) {
        mStatusListeners.remove(listener);
    }

    public void notifyOfReadResults(List<ReadResult> results) {
        mDetector.notifyOfReadResults(results);
    }

    public void notifyOfError(ReaderError error) {
        mDetector.notifyOfError(error);
    }

    /**
     * Posts a copy of the metadata of one operation to each status listener.
     *
     * @param metadata the metadata of the operation
     * @param isImage  true for an image operation, false for an audio one
     */
    public void notifyListeners(DataDictionary metadata, boolean isImage) {
        for (StatusListenerInterface listener : mStatusListeners) {
            mDetector.notifyListener(listener, metadata.copy(), isImage);
        }
    }
}
