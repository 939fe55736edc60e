package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): gives the image of one tile, or null when
 * there is none.
 */
public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
