/*
 * A container of three full-size, hardware-layered views stacked from bottom to top: the resident
 * bitmap, the active bitmap and the selection UI. Each bitmap layer keeps a bitmap matrix for
 * placement and a separate canvas matrix for a live whole-canvas delta, which can be reset without
 * losing the placement. After each content change, visibility is recomputed on the UI thread, and
 * the container is GONE when no layer has anything to draw. Layer methods are synchronized and
 * only post invalidations.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartanix.mswbframework.graphic.MSGraphicSelected;

class MSSelectionOverlayView extends FrameLayout {
    private final BitmapLayerView residentLayer;
    private final BitmapLayerView activeLayer;
    private final SelectionLayerView selectionLayer;

    MSSelectionOverlayView(Context context) {
        super(context);
        // The overlay takes no clicks or focus and starts hidden.
        setClickable(false);
        setFocusable(false);
        setVisibility(GONE);

        residentLayer = new BitmapLayerView(context);
        activeLayer = new BitmapLayerView(context);
        selectionLayer = new SelectionLayerView(context);
        // Add order sets the z-order: later children draw above earlier ones.
        addView(residentLayer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(activeLayer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(selectionLayer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void setResidentBitmap(Bitmap bitmap, Matrix matrix) {
        residentLayer.setBitmap(bitmap, matrix);
        updateVisibility();
    }

    void setActiveBitmap(Bitmap bitmap, Matrix matrix) {
        activeLayer.setBitmap(bitmap, matrix);
        updateVisibility();
    }

    void postTransform(Matrix delta) {
        // Only the active layer follows a selection transform; the resident bitmap stays where it
        // is.
        activeLayer.postTransform(delta);
    }

    void postCanvasTransform(Matrix delta) {
        // Canvas deltas go to all three layers, but the selection layer drops them when it has no
        // graphic.
        residentLayer.postCanvasTransform(delta);
        activeLayer.postCanvasTransform(delta);
        selectionLayer.postCanvasTransform(delta);
    }

    void resetCanvasTransform() {
        residentLayer.resetCanvasTransform();
        activeLayer.resetCanvasTransform();
        selectionLayer.resetCanvasTransform();
    }

    void setSelectionGraphic(MSGraphicSelected selected) {
        selectionLayer.setSelectionGraphic(selected);
        updateVisibility();
    }

    void invalidateSelectionGraphic() {
        selectionLayer.invalidateSelectionGraphic();
    }

    void clearOverlay() {
        residentLayer.clearBitmap();
        activeLayer.clearBitmap();
        selectionLayer.clearSelectionGraphic();
        updateVisibility();
    }

    private void updateVisibility() {
        // setVisibility is posted to the UI thread, and the layer checks run inside the runnable,
        // so they see the latest state when it executes.
        post(() -> setVisibility(residentLayer.hasBitmap()
                || activeLayer.hasBitmap()
                || selectionLayer.hasSelectionGraphic()
                ? VISIBLE : GONE));
    }

    private static class BitmapLayerView extends View {
        /**
         * Filtering smooths the bitmap when bitmapMatrix scales it, for example by 1/scale for a
         * shrunken snapshot.
         */
        private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * canvasMatrix holds the temporary whole-canvas delta; bitmapMatrix places the bitmap and
         * also takes selection deltas.
         */
        private final Matrix canvasMatrix = new Matrix();
        private final Matrix bitmapMatrix = new Matrix();
        private Bitmap bitmap;

        BitmapLayerView(Context context) {
            super(context);
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        synchronized void setBitmap(Bitmap bitmap, Matrix matrix) {
            this.bitmap = bitmap;
            // The values are copied, so later changes to the caller's matrix, such as
            // activeDisplayMatrix, do not move this layer.
            this.bitmapMatrix.set(matrix);
            postInvalidateOnAnimation();
        }

        synchronized void postTransform(Matrix delta) {
            bitmapMatrix.postConcat(delta);
            postInvalidateOnAnimation();
        }

        synchronized void postCanvasTransform(Matrix delta) {
            canvasMatrix.postConcat(delta);
            postInvalidateOnAnimation();
        }

        synchronized void resetCanvasTransform() {
            canvasMatrix.reset();
            postInvalidateOnAnimation();
        }

        synchronized void clearBitmap() {
            bitmap = null;
            canvasMatrix.reset();
            bitmapMatrix.reset();
            postInvalidateOnAnimation();
        }

        synchronized boolean hasBitmap() {
            return bitmap != null;
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A recycled bitmap is skipped, because drawing it would throw.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            int saveCount = canvas.save();
            // canvasMatrix is applied outermost, so the canvas delta acts after the bitmap's own
            // placement.
            canvas.concat(canvasMatrix);
            canvas.drawBitmap(bitmap, bitmapMatrix, bitmapPaint);
            canvas.restoreToCount(saveCount);
        }
    }

    private static class SelectionLayerView extends View {
        private final Matrix canvasMatrix = new Matrix();
        private final Matrix drawMatrix = new Matrix();
        private MSGraphicSelected selectionGraphic;

        SelectionLayerView(Context context) {
            super(context);
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        synchronized void setSelectionGraphic(MSGraphicSelected selected) {
            selectionGraphic = selected;
            postInvalidateOnAnimation();
        }

        synchronized void postCanvasTransform(Matrix delta) {
            // With no graphic the delta is dropped, so a selection set later starts from an
            // untransformed canvas.
            if (selectionGraphic == null) {
                return;
            }
            canvasMatrix.postConcat(delta);
            postInvalidateOnAnimation();
        }

        synchronized void resetCanvasTransform() {
            canvasMatrix.reset();
            postInvalidateOnAnimation();
        }

        synchronized void invalidateSelectionGraphic() {
            if (selectionGraphic == null) {
                return;
            }
            postInvalidateOnAnimation();
        }

        synchronized void clearSelectionGraphic() {
            selectionGraphic = null;
            canvasMatrix.reset();
            postInvalidateOnAnimation();
        }

        synchronized boolean hasSelectionGraphic() {
            return selectionGraphic != null;
        }

        @Override
        protected synchronized void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (selectionGraphic == null || !selectionGraphic.isAvailable()) {
                return;
            }
            // drawMatrix is rebuilt as a copy of canvasMatrix on each draw, and drawForOverlay
            // receives null when no canvas delta is pending.
            drawMatrix.reset();
            if (!canvasMatrix.isIdentity()) {
                drawMatrix.postConcat(canvasMatrix);
            }
            selectionGraphic.drawForOverlay(canvas, drawMatrix.isIdentity() ? null : drawMatrix);
        }
    }
}
