/*
 * Public mutable holder for an MSActionDrawCircle and its start and end points, null until
 * assigned.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSActionDrawCircle;

public class MSWBDrawerDrawCircleData {
    public MSActionDrawCircle actionDrawCircle;
    public PointF startPoint;
    public PointF endPoint;
}
