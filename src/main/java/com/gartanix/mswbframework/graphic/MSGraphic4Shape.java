/*
 * Abstract base for filled shapes. At construction it records the current drawer size and the
 * remote origin drawer size, and it builds three anti-aliased paints. Subclasses also get a stroke
 * width defaulting to 3, a transparency type defaulting to SOLID, and a stroke-width reference
 * value.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Paint;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;

/**
 * 带填充颜色的画笔
 */

public abstract class MSGraphic4Shape extends MSGraphic {
    //笔迹粗细远端参照
    private float strokeSizeOrigin = 0;
    private MSShapeTransparentType msShapeTransparentType = MSShapeTransparentType.SOLID;
    protected Paint toDrawPaint;
    protected float strokeSize = 3f;
    protected final Paint fillPaint;
    protected final Paint strokePaint;

    public MSGraphic4Shape() {
        // Sizes are read once, here, so a shape keeps the drawer size that was current when it was
        // created, even after the drawer is later resized.
        int originLayerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int originLayerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        this.setOriginLayerSize(new Size(originLayerWidth, originLayerHeight));

        int originDrawerSizeWidth = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int originDrawerSizeHeight = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        this.setOriginDrawerSize(new Size(originDrawerSizeWidth, originDrawerSizeHeight));
        toDrawPaint = new Paint();
        toDrawPaint.setStyle(Paint.Style.STROKE);
        toDrawPaint.setAntiAlias(true);
        // fillPaint and strokePaint are copies of toDrawPaint taken at this point, so later
        // changes to toDrawPaint do not reach them. Only their styles differ.
        fillPaint = new Paint(toDrawPaint);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(toDrawPaint);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = strokeSizeOrigin;
    }

    public MSShapeTransparentType getMsShapeTransparentType() {
        return msShapeTransparentType;
    }

    public void setMsShapeTransparentType(MSShapeTransparentType msShapeTransparentType) {
        this.msShapeTransparentType = msShapeTransparentType;
    }
}
