/*
 * Describes the lifecycle of a compass arc preview as three calls. beginCompassPreview is made
 * once per gesture, then updateCompassPreview any number of times, then clearCompassPreview. NO_OP
 * implements all three as empty methods, so callers can hold it in place of null.
 * MSDrawWithCompassGesture substitutes NO_OP when it is given no preview controller.
 */
package com.gartanix.mswbframework.instrument.draw;

import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;

/**
 * 圆规预览生命周期抽象，隔离工具层对具体渲染器的依赖。
 */
public interface MSInstrumentPreviewController {

    /**
     * 默认空实现，避免调用方持有 null 引用。
     */
    MSInstrumentPreviewController NO_OP = new MSInstrumentPreviewController() {
        // Ignoring begin means a NO_OP preview never shows anything, whatever updates follow.
        @Override
        public void beginCompassPreview(MSCompassGraphic compass,
                                        MSLineStyleProfile penStyle,
                                        float initialRotationDegrees) {
        }

        @Override
        public void updateCompassPreview(float clockwiseSweepDegrees,
                                         float counterClockwiseSweepDegrees,
                                         float displaySweepDegrees) {
        }

        @Override
        public void clearCompassPreview() {
        }
    };

    /**
     * 开始圆规画弧预览
     *
     * @param compass 指向圆规对象，用于获取圆规半径、密度、坐标系等绘图信息
     * @param penStyle 传入细笔描述（MSLineStyleProfile），用于配置预览弧线的绘制样式
     * @param initialRotationDegrees 初始圆规角度
     */
    void beginCompassPreview(MSCompassGraphic compass,
                             MSLineStyleProfile penStyle,
                             float initialRotationDegrees);

    /**
     * 按照圆规旋转更新预览角度条画线
     *
     * @param clockwiseSweepDegrees 顺时针角度
     * @param counterClockwiseSweepDegrees 逆时针角度
     * @param displaySweepDegrees 当前扫过角度
     */
    void updateCompassPreview(float clockwiseSweepDegrees,
                              float counterClockwiseSweepDegrees,
                              float displaySweepDegrees);

    /**
     * 清除圆规画弧预览
     */
    void clearCompassPreview();
}
