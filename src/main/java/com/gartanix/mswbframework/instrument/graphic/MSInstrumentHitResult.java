/*
 * Immutable result of MSInstrumentGraphic.hitTest, recording which tool was hit, in which zone and
 * at which local point.
 */
package com.gartanix.mswbframework.instrument.graphic;

import android.graphics.PointF;

public final class MSInstrumentHitResult {

    /**
     * Shared miss value with no instrument and no point; check isHit rather than comparing fields
     * to null.
     */
    public static final MSInstrumentHitResult NONE =
        new MSInstrumentHitResult(null, MSInstrumentHitZone.NONE, null);

    private final MSInstrumentGraphic instrument;
    private final MSInstrumentHitZone zone;
    private final PointF localPoint;

    public MSInstrumentHitResult(
        MSInstrumentGraphic instrument,
        MSInstrumentHitZone zone,
        PointF localPoint) {
        this.instrument = instrument;
        this.zone = zone;
        // PointF is mutable, so the point is copied here and again in getLocalPoint, and callers
        // cannot change the stored value.
        this.localPoint = localPoint == null ? null : new PointF(localPoint.x, localPoint.y);
    }

    public MSInstrumentGraphic getInstrument() {
        return instrument;
    }

    public MSInstrumentHitZone getZone() {
        return zone;
    }

    public PointF getLocalPoint() {
        return localPoint == null ? null : new PointF(localPoint.x, localPoint.y);
    }

    public boolean isHit() {
        // A hit needs both an instrument and a zone other than NONE.
        return instrument != null && zone != MSInstrumentHitZone.NONE;
    }
}
