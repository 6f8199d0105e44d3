/*
 * Supplies the current user and the small and big pen styles; any of these may be null.
 */
package com.gartanix.mswbframework.instrument.bridge;

import androidx.annotation.Nullable;

import com.gartanix.mswbframework.bean.MSUserInfo;

/**
 * 从当前 whiteboard 读取线条样式和用户信息。
 */
public interface MSLineStyleProvider {

    @Nullable
    MSUserInfo getUserInfo();

    @Nullable
    MSLineStyleProfile getSmallPenStyle();

    @Nullable
    MSLineStyleProfile getBigPenStyle();
}
