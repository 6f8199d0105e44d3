/*
 * Connects the drawing instruments to the whiteboard: it decides whether a touch may draw and
 * opens line or arc sessions that receive overlay coordinates. Only beginLine has no default, so a
 * lambda such as NO_OP gives a bridge that allows every touch but never draws.
 */
package com.gartanix.mswbframework.instrument.bridge;

import android.graphics.PointF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 画板工具与 MSWBFramework 画板内核之间的绘制接入封装。
 */
public interface MSInstrumentWhiteboardBridge {
    MSInstrumentWhiteboardBridge NO_OP =
            (overlayStartPoint, touchData) -> null;
    /**
     * 判断这次工具触摸是否允许绘制。默认允许。
     */
    default boolean canStartDrawing(@Nullable MSInstrumentTouchData touchData) {
        return true;
    }

    /**
     * 开始直线绘制会话。未准备好时返回 null，工具仍保留移动和旋转本身。
     */
    @Nullable
    MSConstrainedLineSession beginLine(@NonNull PointF overlayStartPoint,
                                       @Nullable MSInstrumentTouchData touchData);

    @Nullable
    default MSLineStyleProfile getSmallPenStyle() {
        return null;
    }

    /**
     * 开始绘制圆弧；绘制中圆心和半径不应再变化。
     */
    @Nullable
    default MSConstrainedArcSession beginArc(@NonNull PointF overlayCenterPoint,
                                             @NonNull PointF overlayStartPoint) {
        return null;
    }

    /**
     * 使用调用方已锁定的小笔样式创建圆弧。
     */
    @Nullable
    default MSConstrainedArcSession beginArc(@NonNull PointF overlayCenterPoint,
                                             @NonNull PointF overlayStartPoint,
                                             @Nullable MSLineStyleProfile lockedStyle) {
        // The default ignores the locked style and falls back to the two-argument form, which
        // returns null unless it is overridden.
        return beginArc(overlayCenterPoint, overlayStartPoint);
    }
}
