/*
 * Moves an instrument as an undoable action: each update() sets the new position and redraws, and
 * the parent's start and end snapshots let the whole drag be undone or redone as one step.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;

/**
 * 移动画板工具。记录拖动前后的完整状态，用于撤销或重做。
 */
public class MSMoveInstrumentAction extends MSInstrumentStateAction {

    public MSMoveInstrumentAction(@NonNull MSInstrumentGraphic instrument,
                                  @Nullable Runnable invalidateCallback) {
        super(instrument, invalidateCallback);
    }

    /**
     * 移动工具到指定位置。
     *
     * @param x x 坐标
     * @param y y 坐标
     */
    public void update(float x, float y) {
        instrument.setPosition(x, y);
        changed();
    }
}
