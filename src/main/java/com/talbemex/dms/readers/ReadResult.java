package com.talbemex.dms.readers;

import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.FrameStorage;
import com.talbemex.dms.payload.Payload;

/**
 * One decoded payload with the metadata of the read that found it.
 */
public class ReadResult {

    private final Payload mPayload;
    private final DataDictionary mMetadata;
    private boolean mIsNewRead;
    private byte[] mFrame;

    /**
     * @param payload   the decoded payload
     * @param metadata  the metadata of the read
     * @param isNewRead true if the payload was not read recently
     */
    public ReadResult(Payload payload, DataDictionary metadata, boolean isNewRead) {
        mPayload = payload;
        mMetadata = metadata != null ? metadata : new DataDictionary();
        mIsNewRead = isNewRead;
    }

    public Payload getDecodedPayload() {
        return mPayload;
    }

    public DataDictionary getMetadata() {
        return mMetadata;
    }

    public boolean isNewRead() {
        return mIsNewRead;
    }

    public void setIsNewRead(boolean isNewRead) {
        mIsNewRead = isNewRead;
    }

    public boolean isFrameStored() {
        return mFrame != null;
    }

    /**
     * Keeps a copy of the frame the payload was read from in the shared {@link FrameStorage}, under
     * the frame number of the read.
     */
    public void storeImageFrame(ImageData frame) {
        Object frameNumber = mMetadata.getValue("FrameNumber");
        mFrame = FrameStorage.getInstance().storeFrame(frameNumber instanceof Integer ? (Integer) frameNumber : 0, frame);
    }
}
