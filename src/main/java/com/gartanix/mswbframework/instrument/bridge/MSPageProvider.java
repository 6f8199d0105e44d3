package com.gartanix.mswbframework.instrument.bridge;

import androidx.annotation.Nullable;

import com.gartanix.mswbframework.page.MSPage;

/**
 * 为 MSWBFramework 绘制 action 选择当前白板页。
 */
public interface MSPageProvider {

    /**
     * May return null, and then the bridge refuses to start a line or an arc.
     */
    @Nullable
    MSPage getCurrentPage();
}
