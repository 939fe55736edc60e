package com.talbemex.dms.helpers.camerahelper;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The camera preview view of the detector view: Camera2 where the device supports it, else Camera1.
 */
public class CameraSurfaceView extends Camera2SurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
