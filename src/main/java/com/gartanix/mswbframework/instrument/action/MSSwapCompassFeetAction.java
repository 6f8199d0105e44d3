/*
 * Swaps the two legs of a compass as an undoable action; swap() changes the graphic and redraws,
 * and the parent's snapshots restore the previous arrangement on undo.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;

/**
 * 调换两只圆规支脚。
 */
public class MSSwapCompassFeetAction extends MSInstrumentStateAction {

    public MSSwapCompassFeetAction(@NonNull MSCompassGraphic compass,
                                   @Nullable Runnable invalidateCallback) {
        super(compass, invalidateCallback);
    }

    /**
     * 调换两只圆规支脚。
     */
    public void swap() {
        // The cast always holds because the constructor accepts only a compass.
        MSCompassGraphic compass = (MSCompassGraphic) instrument;
        compass.swapFeet();
        changed();
    }
}
