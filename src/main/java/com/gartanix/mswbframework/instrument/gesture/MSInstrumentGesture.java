package com.gartanix.mswbframework.instrument.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitResult;

/**
 * 仪器手势生命周期抽象类，负责承接 controller 选出的具体交互语义。
 */
public abstract class MSInstrumentGesture {
    protected MSInstrumentHitResult initialHit;

    /**
     * 开始手势
     *
     * @param hit 命中点
     * @param event 起始事件
     */
    public void start(MSInstrumentHitResult hit, MotionEvent event) {
        // Set before onStart because subclasses read initialHit there.
        initialHit = hit;
        onStart(event);
    }

    protected abstract void onStart(MotionEvent event);

    /**
     * 把后续手势事件交给当前交互。
     *
     * @param event 当前帧事件
     */
    public abstract boolean onTouchEvent(MotionEvent event);

    /**
     * 取消当前进行中的交互。
     */
    public abstract void cancel();
}
