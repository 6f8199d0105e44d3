package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSAction;

/**
 * Payload for a triangle: the action plus its start and end points.
 */
public class MSWBDrawerDrawEquilateralTriangleData {
    public MSAction actionDrawEquilateralTriangle;
    public PointF startPoint;
    public PointF endPoint;
}
