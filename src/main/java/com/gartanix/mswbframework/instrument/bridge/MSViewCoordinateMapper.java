/*
 * Converts points between an overlay view's local coordinates and whiteboard content coordinates.
 * Each conversion captures a Snapshot holding the window-position difference between the two
 * views, plus a content-to-view matrix and its inverse taken from the optional provider. Overlay
 * points are shifted into whiteboard-view space and then mapped through the inverse into content
 * space. The reverse path applies the matrix and then removes the shift.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;

/**
 * 基于 Android View 坐标系的小组件坐标映射器。
 *
 * <p>overlayView 和 whiteboardView 的坐标转换逻辑为：</p>
 * <ul>
 *   <li>whiteboardToOverlay：白板坐标 → overlayView 的坐标系</li>
 *   <li>overlayToWhiteboard：overlayView 的坐标 → 白板坐标系</li>
 * </ul>
 *
 * <p>映射链：</p>
 * <pre>
 * overlayLocalPoint
 *   → viewScreenOffset      : overlayView.getLocationInWindow() 与 whiteboardView 之间的平移补偿
 *   → whiteboardContentPoint: 逆矩阵得到白板内容坐标
 * </pre>
 */
public final class MSViewCoordinateMapper implements MSInstrumentCoordinateMapper {

    /**
     * 内容坐标矩阵提供者接口。
     */
    public interface ContentMatrixProvider {
        /**
         * May return null, in which case snapshot() treats content coordinates as identical to
         * whiteboard-view coordinates.
         */
        Matrix getContentToViewMatrix();
    }

    private final View overlayView;
    private final View whiteboardView;
    private final ContentMatrixProvider contentMatrixProvider;

    public MSViewCoordinateMapper(View overlayView,
                                  View whiteboardView) {
        this(overlayView, whiteboardView, null);
    }

    public MSViewCoordinateMapper(View overlayView,
                                  View whiteboardView,
                                  ContentMatrixProvider contentMatrixProvider) {
        if (overlayView == null) {
            throw new IllegalArgumentException("overlayView == null");
        }
        if (whiteboardView == null) {
            throw new IllegalArgumentException("whiteboardView == null");
        }
        this.overlayView = overlayView;
        this.whiteboardView = whiteboardView;
        this.contentMatrixProvider = contentMatrixProvider;
    }

    /**
     * Each delegating call takes a fresh snapshot, so layout and matrix changes are picked up.
     * Callers mapping several points that must agree should call snapshot() once and reuse it.
     */
    @Override
    public PointF overlayToWhiteboard(PointF overlayPoint) {
        return snapshot().overlayToWhiteboard(overlayPoint);
    }

    @Override
    public PointF whiteboardToOverlay(PointF whiteboardPoint) {
        return snapshot().whiteboardToOverlay(whiteboardPoint);
    }

    @Override
    public PointF overlayVectorToWhiteboard(PointF overlayVector) {
        return snapshot().overlayVectorToWhiteboard(overlayVector);
    }

    @Override
    public float whiteboardScale() {
        return snapshot().whiteboardScale();
    }

    @Override
    public MSInstrumentCoordinateMapper snapshot() {
        int[] overlayLocation = new int[2];
        int[] whiteboardLocation = new int[2];
        overlayView.getLocationInWindow(overlayLocation);
        whiteboardView.getLocationInWindow(whiteboardLocation);
        // Offset of the overlay origin from the whiteboard origin in window pixels; e.g. an
        // overlay at (100, 50) and a whiteboard at (40, 20) give (60, 30).
        float overlayToViewX = overlayLocation[0] - whiteboardLocation[0];
        float overlayToViewY = overlayLocation[1] - whiteboardLocation[1];
        Matrix contentMatrix = new Matrix();
        Matrix inverse = new Matrix();
        Matrix source = contentMatrixProvider == null
                ? null
                : contentMatrixProvider.getContentToViewMatrix();
        // A null provider or a null matrix leaves contentMatrix as the identity, which always
        // inverts.
        if (source != null) {
            contentMatrix.set(source);
        }
        // 不可逆时退回单位矩阵
        if (!contentMatrix.invert(inverse)) {
            contentMatrix.reset();
            inverse.reset();
        }
        return new Snapshot(overlayToViewX, overlayToViewY, contentMatrix, inverse);
    }

    /**
     * Fixed view of the offset and matrices at capture time, holding its own matrix copies so
     * later changes to the provider's matrix do not affect it.
     */
    private static final class Snapshot implements MSInstrumentCoordinateMapper {

        private final float overlayToViewX;
        private final float overlayToViewY;
        private final Matrix contentToView;
        private final Matrix viewToContent;

        private Snapshot(float overlayToViewX, float overlayToViewY,
                         Matrix contentToView, Matrix viewToContent) {
            this.overlayToViewX = overlayToViewX;
            this.overlayToViewY = overlayToViewY;
            this.contentToView = new Matrix(contentToView);
            this.viewToContent = new Matrix(viewToContent);
        }

        @Override
        public PointF overlayToWhiteboard(PointF overlayPoint) {
            // With the offset (60, 30) from above, overlay point (10, 10) becomes whiteboard-view
            // point (70, 40) before the inverse matrix is applied.
            float px = overlayPoint.x + overlayToViewX;
            float py = overlayPoint.y + overlayToViewY;
            float[] buffer = new float[]{px, py};
            viewToContent.mapPoints(buffer);
            return new PointF(buffer[0], buffer[1]);
        }

        @Override
        public PointF whiteboardToOverlay(PointF whiteboardPoint) {
            // Reverse of overlayToWhiteboard: the matrix maps content to whiteboard view, then the
            // window offset is subtracted.
            float[] buffer = new float[]{whiteboardPoint.x, whiteboardPoint.y};
            contentToView.mapPoints(buffer);
            return new PointF(
                    buffer[0] - overlayToViewX,
                    buffer[1] - overlayToViewY
            );
        }
    }
}
