package com.solmenix.mapping.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * Supplies the view for a LocationMarker; a custom generator can be passed to its three-argument
 * constructor.
 */
public interface MarkerGenerator {
    /**
     * Generate a location marker in the view.
     * @param context The current context.
     * @param markerResource The resource that is be displayed in the view.
     * @return The image view of the marker.
     */
    public ImageView getMarker(Context context, int markerResource);
}
