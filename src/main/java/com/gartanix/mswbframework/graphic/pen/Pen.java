package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * toDrawPath accumulates the whole stroke. currentToDrawPath holds the pieces added since the last
 * swapPaths(), and lastToDrawPaths holds the batch before that.
 */
public abstract class Pen {
    protected List<Path> currentToDrawPath = new ArrayList<>();
    protected List<Path> lastToDrawPaths = new ArrayList<>();
    protected Path toDrawPath = new Path();

    public void clear() {
        this.currentToDrawPath.clear();
        this.lastToDrawPaths.clear();
        toDrawPath.reset();
    }

    /**
     * Drops the batches but keeps toDrawPath.
     */
    public void clearLastToDrawPaths() {
        this.currentToDrawPath.clear();
        this.lastToDrawPaths.clear();
    }

    public abstract void end();

    public void endWithPoint(PenPoint penPoint) {
    }

    public abstract RectF getBound();

    public List<Path> getCurrentToDrawPath() {
        // Returns the live list. After swapPaths() a held reference ends up being the
        // lastToDrawPaths list.
        return this.currentToDrawPath;
    }

    public List<Path> getLastToDrawPaths() {
        return this.lastToDrawPaths;
    }

    public Path getPath() {
        return toDrawPath;
    }

    public List<Path> getRenderPaths() {
        return Collections.emptyList();
    }

    public abstract float getPenSize();

    public abstract float getPressureSize();

    public abstract int getType();

    public boolean isEmpty() {
        return toDrawPath.isEmpty();
    }

    public abstract RectF lineTo(PenPoint penPoint);

    public abstract RectF moveTo(PenPoint penPoint);

    public abstract void setPenSize(float f);

    public abstract void setPressureSize(float f);

    /**
     * The current batch becomes the last one and a new empty list takes its place. The previous
     * last batch is dropped.
     */
    public void swapPaths() {
        List<Path> newCurrentToDrawPath = new ArrayList<>();
        this.lastToDrawPaths = this.currentToDrawPath;
        this.currentToDrawPath = newCurrentToDrawPath;
    }

    /**
     * Prints all points (x, y) along a Path.
     *
     * @param path The android.graphics.Path object to inspect.
     * @param step The distance between consecutive points to calculate (in pixels).
     */
    public void printPathPoints(Path path, float step) {
        // PathMeasure is required for this calculation
        PathMeasure pm = new PathMeasure(path, false);

        // Get the total length of the path (contour)
        float totalLength = pm.getLength();

        // Array to hold the x and y coordinates for each point
        final float[] point = new float[2];

        MSWBLogger.d(MSWBLogType.WB_CORE, "PATH_POINTS", "legacy_log_d", "--- Path Points (Total Length: " + totalLength + ") ---");

        // Loop through the path from the beginning (0) to the end (totalLength)
        // by a specified step size.
        for (float currentDistance = 0; currentDistance <= totalLength; currentDistance += step) {
            // getPosTan calculates the point's coordinates (x, y) at a given distance
            pm.getPosTan(currentDistance, point, null);

            MSWBLogger.d(MSWBLogType.WB_CORE, "PATH_POINTS", "legacy_log_d", "Point at " + currentDistance + ": (" + point[0] + ", " + point[1] + ")");
        }
    }
}
