/*
 * Manages one overlay view that shows the eraser circle above a drawing view. attachToDrawingView
 * inserts an MSErasureOverlayView into the drawing view's parent just after it. showCircle and
 * hide forward to that view. release hides it, posts its removal to the parent's queue and forgets
 * it. Calls made before attach or after release are ignored, and attach does nothing if already
 * attached or if the drawing view has no ViewGroup parent.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MSErasureOverlaySession {

    private MSErasureOverlayView overlayView;

    public void attachToDrawingView(View drawingView) {
        if (drawingView == null || overlayView != null) {
            return;
        }

        ViewGroup parent = drawingView.getParent() instanceof ViewGroup
                ? (ViewGroup) drawingView.getParent()
                : null;
        if (parent == null) {
            return;
        }

        MSErasureOverlayView view = new MSErasureOverlayView(drawingView.getContext());
        // One past the drawing view puts the overlay just above it in drawing order; Math.min
        // keeps the index in range, e.g. a view at index 2 of 3 children gives 3, which appends.
        int targetIndex = parent.indexOfChild(drawingView) + 1;
        // A FrameLayout parent gets FrameLayout params and any other parent gets plain ones, both
        // filling the parent.
        ViewGroup.LayoutParams lp = parent instanceof FrameLayout
                ? new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                : new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        parent.addView(view, Math.min(targetIndex, parent.getChildCount()), lp);
        overlayView = view;
    }

    public void showCircle(float centerX, float centerY, float radius) {
        if (overlayView == null) {
            return;
        }
        overlayView.updateCircle(centerX, centerY, radius);
    }

    public void hide() {
        if (overlayView == null) {
            return;
        }
        overlayView.clearCircle();
    }

    public void release() {
        if (overlayView == null) {
            return;
        }

        hide();
        if (overlayView.getParent() instanceof ViewGroup) {
            // Removal is posted rather than done at once, and the posted code checks the parent
            // again in case the view was detached in the meantime.
            final MSErasureOverlayView view = overlayView;
            ((ViewGroup) overlayView.getParent()).post(() -> {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            });
        }
        // Cleared at once, so a new attach can create a fresh overlay before the old one's removal
        // has run.
        overlayView = null;
    }
}
