/*
 * Holds the placement of a canvas-drawn tool (position, rotation, scale, stacking index,
 * visibility) and turns it into a local-to-overlay matrix that subclasses draw and hit-test
 * within. The final draw and hitTest methods skip invisible tools, rebuild both matrices from the
 * current fields, then hand the subclass a canvas or a point already in local coordinates.
 * snapshot and restore copy the shared fields to and from an MSInstrumentState and let the
 * subclass add its own values through writeState and readState. The matrices are rebuilt on every
 * draw, hit test, conversion or bounds call, so setters need no invalidation step.
 */
package com.gartanix.mswbframework.instrument.graphic;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.UUID;

/** Base class for all Android Canvas drawn tools. */
public abstract class MSInstrumentGraphic {

    /**
     * Scratch matrices that only rebuildMatrices writes; they are derived from the fields below
     * and hold no state of their own.
     */
    private final Matrix localToOverlay = new Matrix();
    private final Matrix overlayToLocal = new Matrix();
    /**
     * Randomly generated in the constructor; restore replaces it only with a non-empty saved id.
     */
    private String id;
    private float positionX;
    private float positionY;
    private float rotation;
    private float scale;
    private int zIndex;
    private boolean visible;

    protected MSInstrumentGraphic() {
        id = "instrument_" + UUID.randomUUID();
        scale = 1f;
        visible = true;
    }

    public abstract MSInstrumentType getType();

    public abstract RectF getLocalBounds();

    protected abstract void onDraw(Canvas canvas);

    protected abstract MSInstrumentHitZone onHitTest(PointF localPoint);

    protected abstract void writeState(MSInstrumentState state);

    protected abstract void readState(MSInstrumentState state);

    public final void draw(Canvas canvas) {
        if (!visible) {
            return;
        }
        rebuildMatrices();
        // save and restoreToCount stop the concat, and any transform onDraw leaves behind, from
        // leaking into whatever is drawn next on the same canvas.
        int saveCount = canvas.save();
        canvas.concat(localToOverlay);
        onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public final MSInstrumentHitResult hitTest(float overlayX, float overlayY) {
        if (!visible) {
            return MSInstrumentHitResult.NONE;
        }
        // Mapping the touch back into local space lets onHitTest check fixed local shapes whatever
        // the current rotation and scale.
        PointF local = overlayToLocal(new PointF(overlayX, overlayY));
        MSInstrumentHitZone zone = onHitTest(local);
        if (zone == MSInstrumentHitZone.NONE) {
            return MSInstrumentHitResult.NONE;
        }
        return new MSInstrumentHitResult(this, zone, local);
    }

    public final PointF overlayToLocal(PointF point) {
        rebuildMatrices();
        float[] values = new float[]{point.x, point.y};
        overlayToLocal.mapPoints(values);
        return new PointF(values[0], values[1]);
    }

    public final PointF localToOverlay(PointF point) {
        rebuildMatrices();
        float[] values = new float[]{point.x, point.y};
        localToOverlay.mapPoints(values);
        return new PointF(values[0], values[1]);
    }

    public final RectF getOverlayBounds() {
        rebuildMatrices();
        // Copies the subclass rectangle so mapRect does not mutate it; mapRect yields the
        // axis-aligned box of the transformed rect, so a 100x20 tool rotated 90 degrees reports a
        // 20x100 box.
        RectF bounds = new RectF(getLocalBounds());
        localToOverlay.mapRect(bounds);
        return bounds;
    }

    private void rebuildMatrices() {
        localToOverlay.reset();
        // Scale, then rotate, both about the local origin, then translate, so local (0,0) lands on
        // (positionX, positionY); with scale 2, rotation 90 and position (100,50), local (10,0)
        // goes to (20,0), then (0,20), then (100,70).
        localToOverlay.postScale(scale, scale);
        localToOverlay.postRotate(rotation);
        localToOverlay.postTranslate(positionX, positionY);
        // If the matrix cannot be inverted, for example with a scale of 0, the inverse falls back
        // to identity so overlayToLocal still returns a point.
        if (!localToOverlay.invert(overlayToLocal)) {
            overlayToLocal.reset();
        }
    }

    public MSInstrumentState snapshot() {
        MSInstrumentState state = new MSInstrumentState();
        state.id = id;
        state.type = getType();
        state.positionX = positionX;
        state.positionY = positionY;
        state.rotation = rotation;
        state.scale = scale;
        state.zIndex = zIndex;
        state.visible = visible;
        // Runs after the shared fields are filled, so a subclass can read them or add entries to
        // the state's value maps.
        writeState(state);
        return state;
    }

    public void restore(MSInstrumentState state) {
        if (state == null) {
            return;
        }
        // A null or empty saved id keeps the tool's current id.
        if (state.id != null && !state.id.isEmpty()) {
            id = state.id;
        }
        positionX = state.positionX;
        positionY = state.positionY;
        rotation = state.rotation;
        scale = state.scale;
        zIndex = state.zIndex;
        visible = state.visible;
        // Runs last so the subclass sees the restored placement.
        readState(state);
    }

    public String getId() {
        return id;
    }

    public float getPositionX() {
        return positionX;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public void setPosition(float positionX, float positionY) {
        this.positionX = positionX;
        this.positionY = positionY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = normalizeDegrees(rotation);
    }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up: -30 gives 330,
     * and 725 gives 5.
     */
    private float normalizeDegrees(float rotation) {
        float result = rotation % 360f;
        return result < 0f ? 360f + result : result;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        // Floors at 0.1, so 0 or a negative value becomes 0.1 and the tool keeps a visible,
        // invertible transform.
        this.scale = Math.max(0.1f, scale);
    }

    public int getZIndex() {
        return zIndex;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
