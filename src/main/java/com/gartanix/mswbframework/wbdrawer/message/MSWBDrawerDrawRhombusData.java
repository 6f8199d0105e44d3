/*
 * Plain holder for a rhombus action and its optional start and end points.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSAction;

public class MSWBDrawerDrawRhombusData {
    public MSAction actionDrawRhombus;
    public PointF startPoint;
    public PointF endPoint;
}
