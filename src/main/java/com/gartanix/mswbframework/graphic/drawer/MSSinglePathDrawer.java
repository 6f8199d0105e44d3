/*
 * Draws one stroked path onto a canvas. When the pen is a PressuresPen, it draws each of that
 * pen's sub-paths instead of the single path, all with the same paint. clear resets both the pen
 * and the path.
 */
package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.gartanix.mswbframework.graphic.pen.Pen;
import com.gartanix.mswbframework.graphic.pen.PressuresPen;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.util.Iterator;

public class MSSinglePathDrawer implements MSDrawer {
    private static final String TAG = "MSSinglePathDrawer";
    protected Path path;
    protected Pen pen;//画笔
    protected Paint paint;//画笔

    public MSSinglePathDrawer() {
        paint = new Paint();
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Replaces the whole stroke paint, including the style, anti-alias and dither settings set in
     * the constructor.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setPen(Pen pen) {
        this.pen = pen;
    }

    public Path getPath() {
        return path;
    }

    public Pen getPen() {
        return pen;
    }

    public void clear() {
        // Both pen and path must already be set; if either is null, this throws a
        // NullPointerException.
        pen.clear();
        path.reset();
    }

    @Override
    public void draw(Canvas canvas) {
        if (path == null)
            return;
        // An empty path is only logged, and drawing still goes ahead.
        if (path.isEmpty())
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "path is empty:::::::::::::");
        // For a PressuresPen the field path is skipped, but it must still be non-null, or the
        // method returns early.
        if (pen instanceof PressuresPen) {
            Iterator<Path> iterator = ((PressuresPen) pen).getPaths().iterator();
            while (iterator.hasNext()) {
                canvas.drawPath(iterator.next(), paint);
            }
        } else {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void release() {
    }

}
