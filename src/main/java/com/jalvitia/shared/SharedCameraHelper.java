package com.jalvitia.shared;

import android.view.View;
import android.view.ViewGroup;

/**
 * View help shared by the camera-backed scanners.
 */
public class SharedCameraHelper {
    /**
     * Hides a camera view and takes it out of its parent, as a scanner's onStop does.
     */
    public static void hideAndRemoveView(View view) {
        view.setVisibility(View.GONE);
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
