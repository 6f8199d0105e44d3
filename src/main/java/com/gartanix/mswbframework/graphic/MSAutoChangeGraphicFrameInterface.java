package com.gartanix.mswbframework.graphic;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

/**
 * 画板尺寸变化后自动更新图形尺寸接口
 * MS 画板尺寸 变化后需要更新绘制内容以适应新尺寸
 */
public interface MSAutoChangeGraphicFrameInterface {

    /**
     * 更新历史绘制
     * @param width 新尺寸
     * @param height 新尺寸
     */
    void updateFrame4CanvasSizeChanged(final int width, final int height);

    /**
     * 大小重置时恢复变换矩阵状态
     */
    default void resetTransformState(){
        // The default only logs. Implementers that keep matrix state must override it to actually
        // restore anything.
        MSWBLogger.i(MSWBLogType.WB_CORE, "MSAutoChangeGraphicFrameInterface", "legacy_log_i", "resetTransformState"); }
}
