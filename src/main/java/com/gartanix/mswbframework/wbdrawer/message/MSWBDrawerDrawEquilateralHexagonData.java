/*
 * Public mutable holder for a hexagon action and its start and end points, all null until
 * assigned.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import android.graphics.PointF;

import com.gartanix.mswbframework.action.MSAction;

public class MSWBDrawerDrawEquilateralHexagonData {
    public MSAction actionEquilateralHexagon;
    public PointF startPoint;
    public PointF endPoint;
}
