/*
 * Public mutable holder for an action and its start and end points, all null until assigned.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSAction;

public class MSWBDrawerDrawArrowLineData {
    public MSAction actionDrawArrowLine;
    public PointF startPoint;
    public PointF endPoint;
}
