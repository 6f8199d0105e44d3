package com.gartanix.mswbframework.wbdrawer;

/**
 * The frame callbacks default to no-ops, so implementers override only what they need.
 */
public interface DrawingSurfaceCallback {
    void onSurfaceCreated();
    void onSurfaceSizeChanged(int width, int height);
    void onSurfaceDestroyed();

    /**
     * Called after a drawing frame has been submitted.
     */
    default void onSurfaceFrameSubmitted() {
    }

    /**
     * Called after a submitted drawing frame has been presented.
     */
    default void onSurfaceFramePresented() {
    }
}
