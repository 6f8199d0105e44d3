/*
 * Static holder for one process-wide default page background. It is null until
 * setBackgroundDrawable is called, and the getter returns the stored object itself.
 */
package com.gartanix.mswbframework.bg;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 默认背景配置类，用于管理背景绘制对象
 */
public class DefaultBackgroundConfig {
    // 私有构造函数，防止实例化
    private DefaultBackgroundConfig(){

    }

    // 存储默认背景绘制对象
    private static MSPageBgDrawable backgroundDrawable;

    /**
     * 获取默认背景绘制对象
     * @return 默认背景绘制对象
     */
    public static MSPageBgDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    /**
     * 设置默认背景绘制对象
     * @param backgroundDrawable 要设置的背景绘制对象
     */
    public static void setBackgroundDrawable(MSPageBgDrawable backgroundDrawable) {
        DefaultBackgroundConfig.backgroundDrawable = backgroundDrawable;
    }
}
