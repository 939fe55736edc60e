package com.jalvitia.shared;

/**
 * Holds the open scanner (or the selfie camera) for the plugin, or null when none is open. onStart
 * opens it: the scanner's onStart, then its onResume, since some scanners only start their camera
 * in onResume. onStop closes it: onPause, which frees the camera, then onStop, which takes its view
 * away. The activity's onResume and onPause are handed on only while it is open, each once.
 */
public class ScannerManager {
    private final ScannerInterface scanner;
    private boolean started = false;
    private boolean resumed = false;

    public ScannerManager(ScannerInterface scanner) {
        this.scanner = scanner;
    }

    public ScannerInterface get() {
        return scanner;
    }

    public void onStart() {
        if (scanner == null || started) {
            return;
        }
        started = true;
        scanner.onStart();
        onResume();
    }

    public void onResume() {
        if (started && !resumed) {
            resumed = true;
            scanner.onResume();
        }
    }

    public void onPause() {
        if (started && resumed) {
            resumed = false;
            scanner.onPause();
        }
    }

    public void onStop() {
        if (!started) {
            return;
        }
        onPause();
        started = false;
        scanner.onStop();
    }
}
