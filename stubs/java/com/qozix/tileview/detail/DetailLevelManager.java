package com.qozix.tileview.detail;

import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): the detail levels of the image, each a
 * scale with its own tile grid, and the tiles each level has handed out.
 */
public class DetailLevelManager {

    public static class DetailLevel {
        private final float scale;
        private final Object data;
        private final int tileWidth;
        private final int tileHeight;
        private final Map<Long, Tile> tiles = new HashMap<>();

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }

        public float getScale() {
            return scale;
        }

        public int getTileWidth() {
            return tileWidth;
        }

        public int getTileHeight() {
            return tileHeight;
        }

        /** The tile at this column and row, the same object on each call until the level is invalidated. */
        public Tile getTile(int column, int row) {
            long key = ((long) column << 32) | (row & 0xffffffffL);
            Tile tile = tiles.get(key);
            if (tile == null) {
                tile = new Tile(column, row, tileWidth, tileHeight, scale, data);
                tiles.put(key, tile);
            }
            return tile;
        }
    }

    private final List<DetailLevel> levels = new ArrayList<>();

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        int index = 0;
        while (index < levels.size() && levels.get(index).scale < scale) {
            index++;
        }
        levels.add(index, new DetailLevel(scale, data, tileWidth, tileHeight));
    }

    /** The level with the smallest scale at or above the given one, else the largest; null without levels. */
    public DetailLevel getDetailLevelForScale(float scale) {
        for (DetailLevel level : levels) {
            if (level.scale >= scale) {
                return level;
            }
        }
        return levels.isEmpty() ? null : levels.get(levels.size() - 1);
    }

    /** Drops the tiles every level handed out, so that their images are asked for again. */
    public void invalidateAll() {
        for (DetailLevel level : levels) {
            level.tiles.clear();
        }
    }

    public void resetDetailLevels() {
        levels.clear();
    }
}
