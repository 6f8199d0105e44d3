/*
 * Turns laser pointer move events into the position and visibility of one view. Each event's
 * position is scaled by the drawer size and then fit into the parent view with a uniform, centered
 * scale. The view's center is placed on that point. View changes are posted to the main thread,
 * while delegate callbacks run on whichever thread calls consume.
 */
package com.gartanix.mswhiteboardsdk.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.gartanix.mswbframework.GlobalDataManager;

public class LaserMouseEventConsumer {
    private final String TAG = "LaserMouseEventConsumer";
    private final View targetView;
    /**
     * Drawer size in logical units, seeded from the global data manager and replaceable through
     * updateDrawerSize.
     */
    private int w;
    private int h;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ILaserMouseInterface delegate;
    private LaserMouseMoveEvent lastEvent = null; // 缓存上一个事件

    public LaserMouseEventConsumer(View targetView) {
        w = GlobalDataManager.getInstance().getDrawerWidth();
        h = GlobalDataManager.getInstance().getDrawerHeight();
        this.targetView = targetView;
    }

    public void setDelegate(ILaserMouseInterface delegate){
        this.delegate = delegate;
    }

    public void updateDrawerSize(int width, int height) {
        this.w = width;
        this.h = height;
    }

    /**
     * 消费激光笔移动事件：立即处理（同步执行，不走队列）
     */
    public void consume(LaserMouseMoveEvent event) {
        if (event == null) return;

        // 不活跃：在主线程隐藏视图，并立即通知代理
        if (!event.isActive) {
            Log.i(TAG, "忽略事件 ackSeq=" + event.ackSeq);
            uiHandler.post(() -> targetView.setVisibility(View.GONE));
            // Runs synchronously on the caller's thread, before the posted hide has taken effect.
            if (delegate != null) delegate.onLaserMouseUnActive();
            lastEvent = null; // 清空缓存
            return;
        }

        // 激活状态：显示
        if (targetView.getVisibility() == View.GONE) {
            if (delegate != null) delegate.onLaserMouseActive();
            uiHandler.post(() -> targetView.setVisibility(View.VISIBLE));
        }

        // 立即计算坐标
        final float endX = mapToScreenX(event.position.x * w);
        final float endY = mapToScreenY(event.position.y * h);

        // 直接切主线程更新View（不走队列、不插值、不防抖）
        uiHandler.post(() -> {
            // Subtracting half the view's size centers the view on the point; the size is read
            // inside the post, where the view's measured size is current.
            float toX = endX - targetView.getWidth() / 2f;
            float toY = endY - targetView.getHeight() / 2f;

            // 直接设置坐标
            targetView.setX(toX);
            targetView.setY(toY);

        });

        lastEvent = event; // 更新缓存
    }

    /**
     * 映射 X 坐标
     */
    private float mapToScreenX(float logicX) {
        int screenW = ((View) targetView.getParent()).getWidth();
        int screenH = ((View) targetView.getParent()).getHeight();

        float scaleX = (float) screenW / w;
        float scaleY = (float) screenH / h;
        // Example: a 1920x1080 drawer in a 1000x1000 parent gives scale min(0.52, 0.93)=0.52 and
        // no horizontal offset, so x 0.5 becomes 960 logical and 500 on screen.
        float scale = Math.min(scaleX, scaleY);

        float displayW = w * scale;
        float offsetX = (screenW - displayW) / 2f;

        return logicX * scale + offsetX;
    }

    /**
     * 映射 Y 坐标
     */
    private float mapToScreenY(float logicY) {
        int screenW = ((View) targetView.getParent()).getWidth();
        int screenH = ((View) targetView.getParent()).getHeight();

        float scaleX = (float) screenW / w;
        float scaleY = (float) screenH / h;
        float scale = Math.min(scaleX, scaleY);

        float displayH = h * scale;
        // Same fit as for X; in the example above the 562.5-pixel-high image is centered, giving
        // offsetY 218.75.
        float offsetY = (screenH - displayH) / 2f;

        return logicY * scale + offsetY;
    }
}
