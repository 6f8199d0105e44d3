/*
 * Drives one instrument action through a one-way lifecycle: start() moves IDLE to RUNNING, and
 * then end() leads to ENDED or cancel() leads to CANCELED. Calls made in any other state are
 * ignored, so each hook runs at most once.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;

/**
 * 工具操作。管理单个工具操作的开始、结束和取消状态，并支持撤销与重做。
 */
public abstract class MSInstrumentAction {

    public enum State {
        /** 已创建，尚未开始 */
        IDLE,
        /** 操作进行中 */
        RUNNING,
        /** 操作已完成 */
        ENDED,
        /** 操作被取消 */
        CANCELED
    }

    private State state = State.IDLE;

    public final void start() {
        if (state != State.IDLE) return;
        state = State.RUNNING;
        onStart();
    }

    public final void end() {
        if (state != State.RUNNING) return;
        // onEnd() runs while the state is still RUNNING; ENDED is set only afterwards, and that is
        // the state the history manager checks.
        onEnd();
        state = State.ENDED;
    }

    public final void cancel() {
        if (state != State.RUNNING) return;
        onCancel();
        state = State.CANCELED;
    }

    protected void onStart() {
    }

    /** 子类在这里写入最终确认的工具状态。 */
    protected void onEnd() {
    }

    protected void onCancel() {
        // By default a cancel rolls back through undo(), so no separate cancel logic is needed.
        undo();
    }

    @NonNull
    public State getState() {
        return state;
    }

    /** 撤销已经完成的工具操作。 */
    public abstract void undo();

    /** 重做已经撤销的工具操作。 */
    public abstract void redo();
}
