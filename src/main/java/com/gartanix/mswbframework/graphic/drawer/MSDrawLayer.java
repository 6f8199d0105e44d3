package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * 描述:绘画图层，拥有一个画布
 */
public interface MSDrawLayer {

    /**
     * 获取与图层关联的Bitmap，绘制引擎会将更新完成的图层内容绘制到与之关联的Bitmap
     * @return 返回与图层关联的Bitmap
     */
    Bitmap getBitmap();

    /**
     * 获取画布，只有将对画布的操作绑定到与图层关联的Bitmap上，最终的绘制才能到达UI层
     */
    Canvas getCanvas();

    /**
     * 初始化图层关联的Bitmap，公共数据
     * @param width 关联Bitmap的宽度
     * @param height 关联Bitmap的高度
     * */
    void init(int width, int height);


    /**
     * 清理画布
     * */
    void release();

    /**
     * 重设置画布大小
     * @param w 画布宽度
     * @param h 画布高度
     **/
    void resizeLayer(int w, int h);

}
