package com.qozix.tileview.paths;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the TileView library (README "Stand-ins"): draws paths given in pixels of the
 * full-size image (scale 1) over the tiles, at the current scale, each with its own paint.
 */
public class CompositePathView extends View {

    public static class DrawablePath {
        public Path path;
        public Paint paint;
    }

    private final List<DrawablePath> paths = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private final Path scaled = new Path();
    private float scale = 1f;

    public CompositePathView(Context context) {
        super(context);
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void addPath(DrawablePath path) {
        paths.add(path);
        invalidate();
    }

    public void removePath(DrawablePath path) {
        paths.remove(path);
        invalidate();
    }

    /** The paths drawn now, in drawing order. */
    public List<DrawablePath> getPaths() {
        return new ArrayList<>(paths);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        matrix.setScale(scale, scale);
        for (DrawablePath path : paths) {
            path.path.transform(matrix, scaled);
            canvas.drawPath(scaled, path.paint);
        }
    }
}
