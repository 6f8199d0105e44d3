/*
 * Interface for a whiteboard drawing target. isDrawerReady reports whether drawing and events may
 * be handled now; work arrives through requestDraw or onMessage. Implementations bind a
 * whiteboard, copy page content into a supplied bitmap normally or immediately, expose the current
 * cached frame, follow normal and immediate start and stop calls, shift output by an offset or
 * matrix, report size and context, and release resources.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.gartanix.mswbframework.MSWhiteboard;
import com.gartanix.mswbframework.page.MSPage;

public interface MSWhiteboardDrawer {

    /**
     * 指示当前状态是否允许drawer绘制/处理各种事件。
     */
    boolean isDrawerReady();

    /**
     *
     * 请求刷新绘制内容
     *
     * @param requestArea 绘制消息
     */
    void requestDraw(MSWBDrawerMessage requestArea);


    void setWhiteboard(MSWhiteboard whiteboard);

    /**
     *
     * 保存当前界面内容为图片
     *
     */
    void saveAsBitmap(Bitmap bitmap,MSPage wbPage);


    /**
     *
     * 保存当前界面内容为图片,立即保存
     *
     * @param bitmap 输出的图片
     * @param wbPage 页码
     */
    void saveAsBitmapImmediate(Bitmap bitmap,MSPage wbPage);

    /**
     *
     * 获取当前绘制内容
     *
     * @return 当前绘制内容 bitmap
     */
    Bitmap getCurrentOnDrawCache();


    void onStart();

    void onStop();


    void onStartImmediately();

    void onStopImmediately();

    void setOffSet(int xOffset,int yOffset);

    void setMatrixMode(Matrix matrixMode);

    Context getContext();

    int getWidth();

    int getHeight();

    void releaseResources();

    void onMessage(MSWBDrawerMessage msWBDrawerMessage);

}
