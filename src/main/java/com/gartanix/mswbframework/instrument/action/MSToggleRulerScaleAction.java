/*
 * Flips a straight ruler to move its scale marks to the other edge as an undoable action; undo and
 * redo go through the parent's snapshots rather than toggling again.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic;

/**
 * 通过翻面切换直尺上下两侧刻线的 action。
 */
public class MSToggleRulerScaleAction extends MSInstrumentStateAction {

    /**
     * Kept as a typed reference so that toggle() needs no cast.
     */
    private final MSStraightRulerGraphic ruler;

    public MSToggleRulerScaleAction(@NonNull MSStraightRulerGraphic ruler,
                                    @Nullable Runnable invalidateCallback) {
        super(ruler, invalidateCallback);
        this.ruler = ruler;
    }

    /**
     * 切换直尺正反两面,刻线会更换方向
     */
    public void toggle() {
        ruler.toggleScalePlacement();
        changed();
    }
}
