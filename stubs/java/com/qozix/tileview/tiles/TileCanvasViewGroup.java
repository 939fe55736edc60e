package com.qozix.tileview.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ViewGroup;

import com.qozix.tileview.TileView;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.graphics.BitmapProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): draws the tiles of the detail level that
 * suits the current scale, those that lie in view, each image fetched once through the BitmapProvider.
 */
public class TileCanvasViewGroup extends ViewGroup {
    private final TileView tileView;
    private final List<Tile> shown = new ArrayList<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();
    private BitmapProvider bitmapProvider;
    private boolean paused = false;

    public TileCanvasViewGroup(Context context, TileView tileView) {
        super(context);
        this.tileView = tileView;
        setWillNotDraw(false);
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** The tiles drawn now. */
    public List<Tile> getRenderedTiles() {
        return new ArrayList<>(shown);
    }

    /** Takes every tile off the screen until the next render. */
    public void clear() {
        shown.clear();
        invalidate();
    }

    /** Works out the tiles in view at the current scale and scroll, fetches the missing images and redraws. */
    public void requestRender() {
        DetailLevelManager.DetailLevel level = tileView.getDetailLevelManager().getDetailLevelForScale(tileView.getScale());
        if (paused || bitmapProvider == null || level == null || tileView.getWidth() == 0) {
            return;
        }
        // content pixels per pixel of the level's image
        float ratio = tileView.getScale() / level.getScale();
        Rect view = new Rect(tileView.getScrollX(), tileView.getScrollY(),
                tileView.getScrollX() + tileView.getWidth(), tileView.getScrollY() + tileView.getHeight());
        if (!view.intersect(0, 0, tileView.getScaledWidth(), tileView.getScaledHeight())) {
            view.setEmpty();
        }
        int tileWidth = level.getTileWidth();
        int tileHeight = level.getTileHeight();
        int firstColumn = (int) Math.floor(view.left / ratio / tileWidth);
        int lastColumn = (int) Math.ceil(view.right / ratio / tileWidth);
        int firstRow = (int) Math.floor(view.top / ratio / tileHeight);
        int lastRow = (int) Math.ceil(view.bottom / ratio / tileHeight);
        shown.clear();
        for (int row = firstRow; row < lastRow; row++) {
            for (int column = firstColumn; column < lastColumn; column++) {
                Tile tile = level.getTile(column, row);
                if (!tile.loaded) {
                    tile.bitmap = bitmapProvider.getBitmap(tile, getContext());
                    tile.loaded = true;
                }
                if (tile.bitmap != null) {
                    shown.add(tile);
                }
            }
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Tile tile : shown) {
            Bitmap bitmap = tile.bitmap;
            float ratio = tileView.getScale() / tile.getDetailScale();
            float left = tile.getColumn() * tile.getWidth() * ratio;
            float top = tile.getRow() * tile.getHeight() * ratio;
            destination.set(left, top, left + bitmap.getWidth() * ratio, top + bitmap.getHeight() * ratio);
            canvas.drawBitmap(bitmap, null, destination, paint);
        }
    }
}
