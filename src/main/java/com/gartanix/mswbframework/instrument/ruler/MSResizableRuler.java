/*
 * Contract for rulers whose measured length in centimetres changes by dragging, with
 * getStretchedLengthCm turning a drag between two overlay points into a length.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.graphics.PointF;

public interface MSResizableRuler {

    float getPixelsPerCm();

    float getMeasurementLengthCm();

    void setMeasurementLengthCm(float measurementLengthCm);

    float getStretchedLengthCm(float baseLengthCm, PointF startOverlay, PointF currentOverlay);
}
