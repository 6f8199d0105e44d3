/*
 * Changes a ruler's measured length as an undoable action: update() sets the length in centimetres
 * and redraws, while undo and redo restore snapshots of the instrument graphic.
 */
package com.gartanix.mswbframework.instrument.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.ruler.MSResizableRuler;
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic;

/**
 * 直尺拉伸 action。改变工具的测量长度。
 */
public class MSStretchRulerAction extends MSInstrumentStateAction {

    /**
     * Length changes go through this object, while undo and redo restore only the instrument's
     * snapshot.
     */
    private final MSResizableRuler ruler;

    public MSStretchRulerAction(@NonNull MSInstrumentGraphic instrument,
                                @NonNull MSResizableRuler ruler,
                                @Nullable Runnable invalidateCallback) {
        super(instrument, invalidateCallback);
        this.ruler = ruler;
    }

    public MSStretchRulerAction(@NonNull MSStraightRulerGraphic ruler,
                                @Nullable Runnable invalidateCallback) {
        // A straight ruler serves as both the graphic and the resizable ruler, so the length and
        // the snapshots belong to the same object.
        this(ruler, ruler, invalidateCallback);
    }

    /**
     * 更新直尺到指定测量长度。
     *
     * @param measurementLengthCm 测量长度，单位 cm
     */
    public void update(float measurementLengthCm) {
        ruler.setMeasurementLengthCm(measurementLengthCm);
        changed();
    }
}
