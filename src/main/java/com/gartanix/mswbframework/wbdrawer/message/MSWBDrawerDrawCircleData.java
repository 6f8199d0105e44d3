package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSAction;

/**
 * Payload for a circle: the action plus its start and end points.
 */
public class MSWBDrawerDrawCircleData {
    public MSAction actionDrawCircle;
    public PointF startPoint;
    public PointF endPoint;
}
