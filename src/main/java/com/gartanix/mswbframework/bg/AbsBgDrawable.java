package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

/**
 * 背景绘制抽象类
 */
public abstract class AbsBgDrawable extends MSPageBgDrawable implements Cloneable {

    // 分辨率标志，由 setIs4K 设置
    private static boolean Is2KFlag = true;

    /**
     * 判断应用是否支持 2K 分辨率
     * @return 始终返回 false
     */
    static boolean Is2KApp() {
        // Always false; the Is2KFlag value written by setIs4K is not consulted here.
        return false;
    }

    /**
     * 设置是否为 4K 分辨率
     * @param is4K 是否为 4K 分辨率
     */
    static void setIs4K(boolean is4K) {
        // The 4K argument is stored in the flag named Is2KFlag, as given.
        Is2KFlag = is4K;
    }

    /**
     * 获取背景颜色
     * @return 背景颜色
     */
    public abstract int getBgColor();

    /**
     * 获取线条颜色
     * @return 线条颜色
     */
    public abstract int getLineColor();

    /**
     * 克隆当前对象
     * @return 克隆的 MSPageBgDrawable 对象
     */
    public abstract MSPageBgDrawable clone();

    /**
     * 设置背景颜色
     * @param color 背景颜色
     */
    public abstract void setBgColor(int color);

    /**
     * 设置线条颜色
     * @param color 线条颜色
     */
    public abstract void setLineColor(int color);

    /**
     * 保存快照时的绘制操作
     * @param canvas 画布
     */
    @Override
    public void snapShot(Canvas canvas) {
        // Snapshots reuse the on-screen drawing, so both show the same background.
        draw(canvas);
    }

}
