/*
 * Fixed positions used to reach a gesture in a dispatcher's gesture list.
 */
package com.gartanix.mswbframework.gesture;

/**
 * Index of each gesture in a dispatcher's list, in the order the SDK's UserManager adds them.
 */
public class MSGestureIndexs {
    /**
     * Each value is a list position, not an id, so inserting a gesture into the add order shifts
     * every later position, and these constants must change with it.
     */
    public static final int GESTURE_DRAWTRACE = 0;
    public static final int GESTURE_RECTERASURE = 1;
    public static final int GESTURE_DRAWLINE = 2;
    public static final int GESTURE_MULTITOUCH = 3;
    public static final int GESTURE_DRAWARROWLINE = 4;
    public static final int GESTURE_DRAWCIRCLE = 5;
    public static final int GESTURE_DRAWEQUILATERALTRIANGLE = 6;
    public static final int GESTURE_DRAWRECT = 7;
    public static final int GESTURE_DRAWEQUILATERALHEXAGON = 8;
    public static final int GESTURE_DRAWPENTAGON = 9;
    public static final int GESTURE_DRAWPARALLELOGRAM = 10;
    public static final int GESTURE_RHOMBUS = 11;
    public static final int GESTURE_CAPSULERECT = 12;
    public static final int GESTURE_SELECT = 13;
    public static final int GESTURE_RECOGINIZE_DRAWTRACE = 14;
    public static final int GESTURE_RECOGINIZE_AIPIC = 15;
    public static final int GESTURE_RECOGINIZE_SHAPE = 16;
    public static final int GESTURE_COMPOSITE_TRACE = 17;
    /**
     * The highest index is 18, so a list that holds every gesture has 19 entries.
     */
    public static final int GESTURE_LASERTRACE = 18;
}
