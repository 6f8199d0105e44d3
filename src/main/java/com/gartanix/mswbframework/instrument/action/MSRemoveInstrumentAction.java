/*
 * Removes an instrument from a scene as an undoable action. The removal happens as soon as start()
 * runs; undo puts the instrument back and redo removes it again, each followed by the optional
 * redraw callback.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.scene.MSInstrumentScene;

/**
 * 删除仪器。
 */
public class MSRemoveInstrumentAction extends MSInstrumentAction {

    private final MSInstrumentScene scene;
    private final MSInstrumentGraphic instrument;
    private final Runnable invalidateCallback;

    public MSRemoveInstrumentAction(@NonNull MSInstrumentScene scene,
                                    @NonNull MSInstrumentGraphic instrument,
                                    @Nullable Runnable invalidateCallback) {
        this.scene = scene;
        this.instrument = instrument;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart() {
        scene.remove(instrument);
        changed();
    }

    /**
     * The inherited onCancel() calls this, so canceling a running removal also re-adds the
     * instrument.
     */
    @Override
    public void undo() {
        scene.add(instrument);
        changed();
    }

    @Override
    public void redo() {
        scene.remove(instrument);
        changed();
    }

    private void changed() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }
}
