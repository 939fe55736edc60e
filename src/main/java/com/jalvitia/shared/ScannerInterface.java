package com.jalvitia.shared;

/**
 * The lifecycle of a scanner or of the selfie camera, driven by ScannerManager.
 */
public interface ScannerInterface {
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
