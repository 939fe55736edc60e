package com.talbemex.dis.interfaces;

import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.resolver.ResolvedContent;

/**
 * Detection listener of the detector view with the read results and the whole resolved content.
 */
public interface DISExtendedListener extends DISBaseListener {

    /**
     * A detected payload was resolved.
     */
    void onResolved(ResolvedContent content);

    /**
     * @return true to have the payload resolved
     */
    boolean onImageDetection(ReadResult result);

    /**
     * @return true to have the payload resolved
     */
    boolean onAudioDetection(ReadResult result);
}
