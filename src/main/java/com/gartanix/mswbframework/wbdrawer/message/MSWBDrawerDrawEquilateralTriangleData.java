/*
 * Public mutable holder for an MSActionDrawEquilateralTriangle and its start and end points, which
 * stay null until assigned.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;

public class MSWBDrawerDrawEquilateralTriangleData {
    public MSActionDrawEquilateralTriangle actionDrawEquilateralTriangle;
    public PointF startPoint;
    public PointF endPoint;
}
