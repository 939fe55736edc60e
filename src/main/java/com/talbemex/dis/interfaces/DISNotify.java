package com.talbemex.dis.interfaces;

/**
 * Notifications of the detector view, such as camera lifecycle events.
 */
public interface DISNotify {

    void onCameraAvailable();
}
