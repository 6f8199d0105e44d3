package com.gartanix.mswbframework.instrument.graphic;

/** Interaction regions shared by all board tools rendered by Android whiteboard canvas. */
public enum MSInstrumentHitZone {
    /**
     * A graphic answering NONE makes hitTest return MSInstrumentHitResult.NONE.
     */
    NONE,
    BODY_MOVE,
    DRAW_EDGE_TOP,
    DRAW_EDGE_BOTTOM,
    DRAW_EDGE_LEFT,
    DRAW_EDGE_DIAGONAL,
    DRAW_EDGE_INNER_TOP,
    DRAW_EDGE_INNER_LEFT,
    DRAW_EDGE_INNER_DIAGONAL,
    FLIP_SCALE,
    CLOSE,
    STRETCH,
    ROTATE,
    COMPASS_ADJUST_RADIUS,
    COMPASS_DRAW,
    COMPASS_SWAP_FEET
}
