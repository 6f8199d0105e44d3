/*
 * Chooses which outer edge of a straight ruler carries the inch scale; toggled swaps the two
 * edges.
 */
package com.gartanix.mswbframework.instrument.ruler;

import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;

public enum MSRulerScalePlacement {
    CM_TOP_INCH_BOTTOM,
    INCH_TOP_CM_BOTTOM;

    public MSRulerScalePlacement toggled() {
        return this == CM_TOP_INCH_BOTTOM
            ? INCH_TOP_CM_BOTTOM
            : CM_TOP_INCH_BOTTOM;
    }

    /**
     * Only DRAW_EDGE_TOP and DRAW_EDGE_BOTTOM can return true; every other zone, including null,
     * returns false.
     */
    public boolean usesInchesOn(MSInstrumentHitZone zone) {
        if (zone == MSInstrumentHitZone.DRAW_EDGE_TOP) {
            return this == INCH_TOP_CM_BOTTOM;
        }
        if (zone == MSInstrumentHitZone.DRAW_EDGE_BOTTOM) {
            return this == CM_TOP_INCH_BOTTOM;
        }
        return false;
    }
}
