/*
 * Contract for tools with straight drawing edges: projecting a pointer onto the edge of a given
 * zone, giving that edge's overlay direction, and setting the displayed line length.
 */
package com.gartanix.mswbframework.instrument.ruler;

import android.graphics.PointF;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;

public interface MSRulerEdgeGraphic {

    float getPixelsPerCm();

    void setCurrentLineLengthCm(float currentLineLengthCm);

    /**
     * The default ignores the pressed zone and delegates; override it when the length shown
     * depends on which edge is in use.
     */
    default void setCurrentLineLengthCm(float currentLineLengthCm, MSInstrumentHitZone pressedZone) {
        setCurrentLineLengthCm(currentLineLengthCm);
    }

    PointF projectToEdge(PointF overlayPoint, MSInstrumentHitZone zone);

    PointF getEdgeDirectionOverlay(MSInstrumentHitZone zone);

    void setPressedZone(MSInstrumentHitZone zone);
}
