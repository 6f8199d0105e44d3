package com.gartanix.mswbframework.instrument.graphic;

/** Android whiteboard-canvas drawn board tools. */
public enum MSInstrumentType {
    /**
     * Stored in each snapshot's type field via getType().
     */
    STRAIGHT_RULER,
    TRIANGLE_RULER,
    SCALENE_RIGHT_TRIANGLE_RULER,
    PROTRACTOR,
    COMPASS
}
