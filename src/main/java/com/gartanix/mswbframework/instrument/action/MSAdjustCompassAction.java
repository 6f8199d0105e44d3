/*
 * Changes a compass's radius as an undoable action: update() sets the pencil-tip radius and
 * redraws, and the parent's start and end snapshots supply undo and redo.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;

public class MSAdjustCompassAction extends MSInstrumentStateAction {

    public MSAdjustCompassAction(@NonNull MSCompassGraphic compass,
                                 @Nullable Runnable invalidateCallback) {
        super(compass, invalidateCallback);
    }

    /**
     * 根据铅尖半径调整圆规支脚。
     *
     * @param radiusPx 铅尖半径，单位 px
     */
    public void update(float radiusPx) {
        // The cast always succeeds because the only constructor accepts an MSCompassGraphic.
        MSCompassGraphic compass = (MSCompassGraphic) instrument;
        compass.setRadiusPx(radiusPx);
        changed();
    }
}
