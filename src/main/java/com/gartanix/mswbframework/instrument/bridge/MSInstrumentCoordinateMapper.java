/*
 * Converts points between the instrument overlay and whiteboard coordinates. Direction vectors and
 * the scale factor are derived from the point conversion, and snapshot() lets a drawing lock the
 * conversion.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.graphics.PointF;

import androidx.annotation.NonNull;

/**
 * 工具 overlay 坐标与白板坐标之间的转换。
 */
public interface MSInstrumentCoordinateMapper {

    MSInstrumentCoordinateMapper IDENTITY = new MSInstrumentCoordinateMapper() {
        @NonNull
        @Override
        public PointF overlayToWhiteboard(@NonNull PointF overlayPoint) {
            return new PointF(overlayPoint.x, overlayPoint.y);
        }

        @NonNull
        @Override
        public PointF whiteboardToOverlay(@NonNull PointF whiteboardPoint) {
            return new PointF(whiteboardPoint.x, whiteboardPoint.y);
        }
    };
    @NonNull
    PointF overlayToWhiteboard(@NonNull PointF overlayPoint);

    @NonNull
    PointF whiteboardToOverlay(@NonNull PointF whiteboardPoint);

    /**
     * 将 overlay 方向向量转换到白板坐标系。角度只从方向向量计算；转换原点不参与计算。
     */
    @NonNull
    default PointF overlayVectorToWhiteboard(@NonNull PointF overlayVector) {
        // Mapping the origin and subtracting it cancels any translation. With scale 2 and offset
        // (10,5), (1,0) maps to (12,5), and subtracting (10,5) gives (2,0), so whiteboardScale()
        // returns 2.
        PointF origin = overlayToWhiteboard(new PointF(0f, 0f));
        PointF vector = overlayToWhiteboard(overlayVector);
        return new PointF(vector.x - origin.x, vector.y - origin.y);
    }

    /**
     * 获取 overlay 到白板的线性缩放倍率。
     */
    default float whiteboardScale() {
        PointF unit = overlayVectorToWhiteboard(new PointF(1f, 0f));
        return (float) Math.hypot(unit.x, unit.y);
    }

    /**
     * 返回一个不会随外部画板尺寸继续变化的映射快照，供一次完整绘制事务锁定转换状态。
     */
    @NonNull
    default MSInstrumentCoordinateMapper snapshot() {
        // The default hands back this same instance, so a mapper whose transform can change keeps
        // changing unless it overrides this.
        return this;
    }
}
