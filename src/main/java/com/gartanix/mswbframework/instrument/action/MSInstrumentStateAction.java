/*
 * Gives instrument actions undo and redo by snapshotting the instrument when the action starts and
 * again when it ends, then restoring the matching snapshot. Subclasses change the instrument in
 * their update methods and call changed() to run the optional redraw callback. Those changes must
 * happen between start() and end() so that they fall between the two snapshots.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;

/**
 * 通过开始与结束时的状态快照来撤销或重做工具动作。
 */
public abstract class MSInstrumentStateAction extends MSInstrumentAction {

    protected final MSInstrumentGraphic instrument;
    private final Runnable invalidateCallback;

    private MSInstrumentState beforeState;
    private MSInstrumentState afterState;

    protected MSInstrumentStateAction(@NonNull MSInstrumentGraphic instrument,
                                      @Nullable Runnable invalidateCallback) {
        this.instrument = instrument;
        this.invalidateCallback = invalidateCallback;
    }

    @Override
    protected void onStart() {
        beforeState = instrument.snapshot();
    }

    protected final void changed() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }

    @Override
    protected void onEnd() {
        afterState = instrument.snapshot();
        changed();
    }

    @Override
    public void undo() {
        // Before start() there is no snapshot, so undo then only triggers a redraw.
        if (beforeState != null) {
            instrument.restore(beforeState);
        }
        changed();
    }

    @Override
    public void redo() {
        if (afterState != null) {
            instrument.restore(afterState);
        }
        changed();
    }
}
