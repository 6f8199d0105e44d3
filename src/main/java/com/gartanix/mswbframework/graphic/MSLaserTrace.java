/*
 * Draws a laser-pointer style trail that shrinks and fades behind the pen. start and append feed
 * pen points: append fills the gap between the previous head and the new point with timestamped
 * samples. draw paints those samples, smaller and fainter with age, plus a full-size head circle.
 * prepareDirtyRect returns the area covering both the last frame's and the current frame's
 * circles, and clearCanvasRegion wipes that area. Every field except paint is read and written
 * under lock; draw copies state into a Snapshot under the lock and paints outside it.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class MSLaserTrace {
    /**
     * Oldest visible samples shrink toward 14% of the head radius rather than to zero.
     */
    private static final float DEFAULT_MIN_RADIUS_RATIO = 0.14f;
    private static final long DEFAULT_TAIL_FADE_DURATION_MS = 600L;
    /**
     * Lower bound on the spacing of interpolated samples; with a 5 px head, 0.28 × 5 = 1.4 is
     * raised to 2 px.
     */
    private static final float MIN_SAMPLE_DISTANCE = 2.0f;
    private static final float DEFAULT_DIRTY_OUTSET_FACTOR = 1.5f;

    /**
     * Guards every mutable field below; paint is used in draw outside this lock.
     */
    private final Object lock = new Object();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Kept oldest first because samples are appended in event order; pruneExpiredLocked stops at
     * the first unexpired entry and relies on this.
     */
    private final ArrayList<TrailSample> trailSamples = new ArrayList<>();
    /**
     * Holds the bound of the previous frame and is meaningful only while hasLastRenderBound is
     * true.
     */
    private final RectF lastRenderBound = new RectF();

    /**
     * Latest pen point, drawn at full size; samples are only added behind it, never at its own
     * position.
     */
    private PenPoint headPoint;
    private boolean activeTouch = false;
    /**
     * Set by finish so the next prepareDirtyRect returns the last drawn area once, letting the
     * caller erase the trail.
     */
    private boolean clearRequested = false;
    private boolean hasLastRenderBound = false;

    private int color = 0xFFFF4D4D;
    private int alpha = 0xFF;
    private float headDiameter = 24f;
    private long tailFadeDurationMs = DEFAULT_TAIL_FADE_DURATION_MS;
    private float minRadiusRatio = DEFAULT_MIN_RADIUS_RATIO;

    public MSLaserTrace() {
        paint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        synchronized (lock) {
            this.color = color;
        }
    }

    public void setAlpha(int alpha) {
        synchronized (lock) {
            this.alpha = Math.max(0, Math.min(255, alpha));
        }
    }

    public void setHeadDiameter(float headDiameter) {
        synchronized (lock) {
            this.headDiameter = Math.max(2f, headDiameter);
        }
    }

    public void setTailFadeDurationMs(long tailFadeDurationMs) {
        synchronized (lock) {
            // The 120 ms floor also keeps the fade divisor in draw and computeRenderBoundLocked
            // above zero.
            this.tailFadeDurationMs = Math.max(120L, tailFadeDurationMs);
        }
    }

    public void setMinRadiusRatio(float minRadiusRatio) {
        synchronized (lock) {
            this.minRadiusRatio = clamp(minRadiusRatio, 0.05f, 0.95f);
        }
    }

    /**
     * Discards any previous trail so a new stroke starts with only its head.
     */
    public void start(PenPoint penPoint) {
        if (penPoint == null) {
            return;
        }
        synchronized (lock) {
            trailSamples.clear();
            activeTouch = true;
            clearRequested = false;
            headPoint = penPoint.clone();
        }
    }

    public void append(PenPoint penPoint) {
        if (penPoint == null) {
            return;
        }
        synchronized (lock) {

            // Points arriving after finish are ignored until start is called again.
            if (!activeTouch) {
                return;
            }

            if (null == headPoint) {
                headPoint = penPoint.clone();
                return;
            }

            float distance = PointF.length(
                    penPoint.point.x - headPoint.point.x,
                    penPoint.point.y - headPoint.point.y
            );
            // Moves under half a pixel only shift the head, so jitter adds no samples.
            if (distance < 0.5f) {
                headPoint = penPoint.clone();
                return;
            }

            // An eventTime of 0 counts as unknown, so the new point's time is used and the samples
            // are not stamped 0, which would make them expire at once.
            long startTimestamp = headPoint.eventTime > 0 ? headPoint.eventTime : penPoint.eventTime;
            appendInterpolatedSamplesLocked(headPoint, penPoint, startTimestamp, penPoint.eventTime);
            headPoint = penPoint.clone();
            // Ages samples against the new point's time, so the trail shortens while the pen moves
            // even without a draw call.
            pruneExpiredLocked(penPoint.eventTime);
        }
    }

    /**
     * The trail disappears at once, with no fade-out; only the clearRequested flag survives, so
     * the next dirty rect still covers the last drawn area.
     */
    public void finish() {
        synchronized (lock) {
            activeTouch = false;
            clearRequested = true;
            trailSamples.clear();
            headPoint = null;
        }
    }

    public void cancel() {
        finish();
    }

    public boolean shouldAnimate() {
        synchronized (lock) {
            return activeTouch;
        }
    }

    /**
     * Each call replaces the stored bound, so it should be called once per frame before draw; a
     * second call would drop the earlier area from the result. Returns null when nothing was drawn
     * before and nothing is visible now.
     */
    public RectF prepareDirtyRect(long now) {
        synchronized (lock) {
            if (clearRequested) {
                clearRequested = false;
                if (!hasLastRenderBound) {
                    return null;
                }
                RectF dirty = outset(lastRenderBound, computeDirtyOutsetLocked());
                hasLastRenderBound = false;
                lastRenderBound.setEmpty();
                return dirty;
            }

            pruneExpiredLocked(now);
            RectF currentBound = computeRenderBoundLocked(now);
            // Trail fully faded and no head: the old area is returned once and then forgotten, so
            // later calls return null.
            if (currentBound == null) {
                if (!hasLastRenderBound) {
                    return null;
                }
                RectF dirty = outset(lastRenderBound, computeDirtyOutsetLocked());
                hasLastRenderBound = false;
                lastRenderBound.setEmpty();
                return dirty;
            }

            // The union covers circles that were drawn last frame but have since moved or shrunk,
            // so clearing it leaves no stale pixels.
            RectF dirty = new RectF(currentBound);
            if (hasLastRenderBound) {
                dirty.union(lastRenderBound);
            }
            lastRenderBound.set(currentBound);
            hasLastRenderBound = true;
            // The outset is max(6, 1.5 × headDiameter), for example 36 px around the bound for a
            // 24 px head.
            return outset(dirty, computeDirtyOutsetLocked());
        }
    }

    public void draw(Canvas canvas, long now) {
        if (canvas == null) {
            return;
        }

        Snapshot snapshot;
        synchronized (lock) {
            // Pruning here too drops samples that aged out since the last append or dirty-rect
            // call.
            pruneExpiredLocked(now);
            snapshot = buildSnapshotLocked();
        }
        if (snapshot == null) {
            return;
        }

        paint.setColor(snapshot.color);
        for (int i = 0; i < snapshot.samples.size(); i++) {
            TrailSample sample = snapshot.samples.get(i);
            // Example with a 600 ms fade and a 24 px head: a sample 300 ms old gets progress 0.5,
            // tailRatio 0.5 and eased 0.25. Its radius is 12 × (0.14 + 0.86 × 0.25) ≈ 4.26 and its
            // alpha is round(255 × 0.25) = 64.
            float progress = clamp((now - sample.timestamp) / (float) snapshot.tailFadeDurationMs, 0f, 1f);
            float tailRatio = 1f - progress;
            if (tailRatio <= 0f) {
                continue;
            }

            float eased = tailRatio * tailRatio;
            float radius = snapshot.headRadius * (snapshot.minRadiusRatio + (1f - snapshot.minRadiusRatio) * eased);
            int sampleAlpha = Math.round(snapshot.alpha * eased);
            if (sampleAlpha <= 0) {
                continue;
            }

            paint.setAlpha(sampleAlpha);
            canvas.drawCircle(sample.x, sample.y, radius, paint);
        }

        // The head is drawn last, at full alpha, so it sits on top of the newest samples.
        if (snapshot.headPoint != null) {
            paint.setAlpha(snapshot.alpha);
            canvas.drawCircle(snapshot.headPoint.point.x, snapshot.headPoint.point.y, snapshot.headRadius, paint);
        }
    }

    public void clearCanvasRegion(Canvas canvas, RectF dirtyRect) {
        if (canvas == null || dirtyRect == null) {
            return;
        }
        // Save and restore keep the clip from affecting later drawing on the same canvas.
        int saveCount = canvas.save();
        canvas.clipRect(dirtyRect);
        // CLEAR mode sets the clipped pixels to fully transparent instead of painting over them.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.restoreToCount(saveCount);
    }

    /**
     * The gap is max(2, 0.28 × headDiameter). Example: a 24 px head gives a gap of 6.72; a 20 px
     * move gives ceil(2.98) = 3 segments, with samples at t = 0, 1/3 and 2/3. The endpoint becomes
     * the new head and the t = 0 sample of the next call.
     */
    private void appendInterpolatedSamplesLocked(PenPoint from, PenPoint to, long startTimestamp, long endTimestamp) {
        float deltaX = to.point.x - from.point.x;
        float deltaY = to.point.y - from.point.y;
        float distance = (float) Math.hypot(deltaX, deltaY);
        float gap = Math.max(MIN_SAMPLE_DISTANCE, headDiameter * 0.28f);
        int segmentCount = Math.max(1, (int) Math.ceil(distance / gap));
        for (int i = 0; i < segmentCount; i++) {
            float t = i / (float) segmentCount;
            trailSamples.add(new TrailSample(
                    from.point.x + deltaX * t,
                    from.point.y + deltaY * t,
                    lerpTime(startTimestamp, endTimestamp, t)
            ));
        }
    }

    private void pruneExpiredLocked(long now) {
        if (trailSamples.isEmpty()) {
            return;
        }
        int removeCount = 0;
        for (int i = 0; i < trailSamples.size(); i++) {
            TrailSample sample = trailSamples.get(i);
            if (now - sample.timestamp <= tailFadeDurationMs) {
                break;
            }
            removeCount++;
        }
        if (removeCount > 0) {
            trailSamples.subList(0, removeCount).clear();
        }
    }

    /**
     * Uses the same radius formula as draw so the bound matches the painted circles. Returns null
     * when no sample is still visible and there is no head.
     */
    private RectF computeRenderBoundLocked(long now) {
        float baseRadius = headDiameter * 0.5f;
        boolean hasBound = false;
        RectF bound = new RectF();

        for (int i = 0; i < trailSamples.size(); i++) {
            TrailSample sample = trailSamples.get(i);
            float progress = clamp((now - sample.timestamp) / (float) tailFadeDurationMs, 0f, 1f);
            float tailRatio = 1f - progress;
            if (tailRatio <= 0f) {
                continue;
            }
            float radius = baseRadius * (minRadiusRatio + (1f - minRadiusRatio) * tailRatio * tailRatio);
            unionCircle(bound, sample.x, sample.y, radius, hasBound);
            hasBound = true;
        }

        if (headPoint != null) {
            unionCircle(bound, headPoint.point.x, headPoint.point.y, baseRadius, hasBound);
            hasBound = true;
        }

        return hasBound ? bound : null;
    }

    /**
     * Returns null when there is nothing to draw. The sample list is copied so draw can iterate
     * without the lock while append keeps changing the live list.
     */
    private Snapshot buildSnapshotLocked() {
        if (headPoint == null && trailSamples.isEmpty()) {
            return null;
        }
        Snapshot snapshot = new Snapshot();
        snapshot.samples = new ArrayList<>(trailSamples);
        snapshot.headPoint = headPoint != null ? headPoint.clone() : null;
        snapshot.color = color;
        snapshot.alpha = alpha;
        snapshot.headRadius = headDiameter * 0.5f;
        snapshot.tailFadeDurationMs = tailFadeDurationMs;
        snapshot.minRadiusRatio = minRadiusRatio;
        return snapshot;
    }

    private float computeDirtyOutsetLocked() {
        return Math.max(6f, headDiameter * DEFAULT_DIRTY_OUTSET_FACTOR);
    }

    private static RectF outset(RectF source, float amount) {
        RectF rect = new RectF(source);
        rect.left -= amount;
        rect.top -= amount;
        rect.right += amount;
        rect.bottom += amount;
        return rect;
    }

    /**
     * The first circle sets the bound outright; later circles only widen it.
     */
    private static void unionCircle(RectF bound, float cx, float cy, float radius, boolean hasBound) {
        RectF circle = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        if (!hasBound) {
            bound.set(circle);
        } else {
            bound.union(circle);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A non-positive timestamp is treated as missing, and the other one is used. Example: start
     * 1000, end 1030, progress 1/3 gives 1010.
     */
    private static long lerpTime(long start, long end, float progress) {
        if (start <= 0 || end <= 0) {
            return Math.max(start, end);
        }
        return start + (long) ((end - start) * progress);
    }

    /**
     * Fields are final, so the Snapshot copy can share these instances with the live list.
     */
    private static class TrailSample {
        final float x;
        final float y;
        final long timestamp;

        TrailSample(float x, float y, long timestamp) {
            this.x = x;
            this.y = y;
            this.timestamp = timestamp;
        }
    }

    /**
     * Copy of the drawing state taken under the lock, so draw can paint without holding it.
     */
    private static class Snapshot {
        List<TrailSample> samples;
        PenPoint headPoint;
        int color;
        int alpha;
        float headRadius;
        long tailFadeDurationMs;
        float minRadiusRatio;
    }
}
