/*
 * Rotates an instrument as an undoable action: update() sets an absolute angle in degrees rather
 * than an increment and redraws, while the parent's snapshots make the rotation undoable.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;

/**
 * 旋转画板工具。记录旋转前后的完整状态，用于撤销或重做。
 */
public class MSRotateInstrumentAction extends MSInstrumentStateAction {

    public MSRotateInstrumentAction(@NonNull MSInstrumentGraphic instrument,
                                    @Nullable Runnable invalidateCallback) {
        super(instrument, invalidateCallback);
    }

    /**
     * 旋转工具到指定角度。
     *
     * @param degrees 角度
     */
    public void update(float degrees) {
        instrument.setRotation(degrees);
        changed();
    }
}
