/*
 * Base for shape-drawing gestures that adds one setting, the transparency type of new shapes. It
 * defaults to fully transparent, and subclasses read it when building their graphic.
 */
package com.gartanix.mswbframework.gesture;

import com.gartanix.mswbframework.graphic.MSShapeTransparentType;

abstract public class MSGestureDrawShape extends MSGestureTrace {
    private MSShapeTransparentType msShapeTransparentType = MSShapeTransparentType.FULLY_TRANSPARENT;

    public MSShapeTransparentType getMsShapeTransparentType() {
        return msShapeTransparentType;
    }

    public void setMsShapeTransparentType(MSShapeTransparentType msShapeTransparentType) {
        this.msShapeTransparentType = msShapeTransparentType;
    }
}
