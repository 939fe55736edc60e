package com.talbemex.dis.interfaces;

import com.talbemex.dis.DMSDetectorView;

/**
 * Receives the errors of the detector view, on the main thread.
 */
public interface DISErrorListener {

    /**
     * @param error  the kind of error
     * @param detail its description
     */
    void onError(DMSDetectorView.DISError error, String detail);
}
