/*
 * Supplies tile bitmaps by formatting each tile's string data with its column and row into a
 * relative path, then decoding that file under the app's pictures map cache. In debug mode it also
 * logs and toasts whenever the path's layer segment changes, guarding the remembered layer with a
 * one-permit semaphore.
 */
package com.solmenix.mapping.legacy.tileprovider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.tiles.Tile;
import com.solmenix.core.Common;

import java.util.concurrent.Semaphore;

public class CachedBitmapProvider implements BitmapProvider
{
    private String cacheDir;
    private String lastLayer;
    private Semaphore layerLock;

    public CachedBitmapProvider(Context app)
    {
        cacheDir = app.getFilesDir().getPath() + "/Pictures/map";
        layerLock = new Semaphore(1);
    }

    @Override
    public Bitmap getBitmap(Tile tile, Context context)
    {
        Object tileData = tile.getData();
        if (tileData instanceof String) {
            // For example, data "ML_ID-5/1000/%d_%d.png" with column 3 and row 7 gives
            // "ML_ID-5/1000/3_7.png".
            String url = String.format((String) tileData, tile.getColumn(), tile.getRow());

            if(Common.getDebugMode())
            {
                boolean acquired = false;
                try
                {
                    layerLock.acquire();
                    acquired = true;
                    String[] urlElements = url.split("/");
                    // The layer is the second-to-last segment ("1000" above), so the path needs at
                    // least one slash.
                    String layer = urlElements[urlElements.length-2];
                    if(!layer.equals(lastLayer))
                    {
                        String logString = "LAYER CHANGE DETECTED:\n";
                        logString += "Previous layer: ";
                        logString += ((lastLayer == null) ? "N/A" : lastLayer) + "\n";
                        logString += "Current layer: " + layer;
                        Log.d("SIRL_DBG", logString);
                        Common.showLongToast(logString);
                        lastLayer = layer;
                    }
                }
                catch (InterruptedException ie) {
                    Log.e("TileProviderCache", ie.toString());
                    Thread.currentThread().interrupt();
                }
                finally {
                    // The flag keeps an interrupted acquire from releasing a permit it never took.
                    if (acquired)
                        layerLock.release();
                }
            }
            else
            {
                // Forgetting the layer outside debug mode makes the first tile after debug is
                // switched back on report a change again.
                if(lastLayer != null)
                    lastLayer = null;
            }

            return BitmapFactory.decodeFile(cacheDir + "/" + url);
        } else {
            return null;
        }
    }
}
