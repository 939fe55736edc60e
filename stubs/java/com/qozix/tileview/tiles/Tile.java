package com.qozix.tileview.tiles;

import android.graphics.Bitmap;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): one tile of a detail level, at a column and
 * row of its grid, with the level's data (for example a file name pattern) for the BitmapProvider.
 */
public class Tile {
    private final int column;
    private final int row;
    private final int width;
    private final int height;
    private final float detailScale;
    private final Object data;
    Bitmap bitmap;
    boolean loaded = false;

    public Tile(int column, int row, int width, int height, float detailScale, Object data) {
        this.column = column;
        this.row = row;
        this.width = width;
        this.height = height;
        this.detailScale = detailScale;
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    float getDetailScale() {
        return detailScale;
    }
}
