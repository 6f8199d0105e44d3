/*
 * Turns a stream of pen points into filled Android Path outlines shaped like an angled
 * fountain-pen nib, with width driven by smoothed pointer speed and, when present, reported
 * pressure. moveTo opens a stroke and resets the speed filters; a lineTo that moves far enough
 * smooths the input toward midpoints of raw samples, derives a radius, and either draws a rounded
 * head (first drawn move) or appends ribbon and join outlines, subdivided along a curve at fast
 * sharp corners. end closes the stroke with a lagged, tapered tail or, if nothing was drawn yet, a
 * small tap dot. Every geometry builder reads and advances the shared last point, direction,
 * normal, edge points and radius, so consecutive pieces meet edge to edge. Finished outlines are
 * copied into committedPaths and appended to the inherited toDrawPath and current draw list;
 * mergeIntoLastCommittedPath replaces the last entry in both lists and rebuilds toDrawPath so they
 * keep matching.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Pen subclass that relies on the inherited toDrawPath field and getCurrentToDrawPath list; every
 * outline it produces is filled with the WINDING rule so overlapping pieces of one stroke never
 * punch holes in each other.
 */
public class FountainPenNibWithSpeed extends Pen {

    /**
     * Pressure scale shared by the velocity model and hardware pressure: a slow stroke drives
     * velocityPressure toward MAX_PRESSURE (wide), a fast one toward MIN_PRESSURE (thin), and
     * DEFAULT_PRESSURE is used when no earlier timestamp is available.
     */
    private static final float MIN_PRESSURE = 0.25F;
    private static final float DEFAULT_PRESSURE = 0.55F;
    private static final float MAX_PRESSURE = 0.85F;

    /**
     * Smoothed velocity is mapped to a 0..1 speed by (velocity - SPEED_START) / SPEED_RANGE; for
     * example velocity 1.13 gives (1.13 - 0.24) / 1.78 = 0.5, and velocities at or below 0.24
     * count as standing still.
     */
    private static final float SPEED_START = 0.24F;
    private static final float SPEED_RANGE = 1.78F;

    /**
     * Moves shorter than MIN_DISTANCE are ignored as jitter; MIN_START_DISTANCE_FACTOR times
     * penSize is the least travel needed before the head of the stroke is drawn.
     */
    private static final float MIN_DISTANCE = 0.75F;
    private static final float MIN_START_DISTANCE_FACTOR = 0.85F;

    /**
     * Fixed nib orientation of -42 degrees, stored as a unit vector; resolveAngleRatio compares
     * the stroke direction with it, and createTapDotPath draws the dot across it.
     */
    private static final float NIB_ANGLE_RADIANS = (float) Math.toRadians(-42);
    private static final PointF NIB_WIDE_AXIS = new PointF(
            (float) Math.cos(NIB_ANGLE_RADIANS),
            (float) Math.sin(NIB_ANGLE_RADIANS));

    /**
     * Largest distance a computed intersection may lie from its section point before
     * createSmoothPatch falls back to a cubic edge instead of a quadratic through that
     * intersection.
     */
    private static final float MAX_CONTROL_DISTANCE = 6.0F;
    /**
     * Committed paths whose distance from the end of the list is below this count get the looser
     * seam rules in shouldMergeOverlap.
     */
    private static final int RECENT_SEAM_WINDOW = 3;
    /**
     * Corner subdivision tuning: a turn above TURN_START with a speed above SPEED_START can be
     * split; a combined strength of at least STRENGTH_ONE gives one extra point and at least
     * STRENGTH_TWO (with a sharper, longer move) gives two.
     */
    private static final float CORNER_INTERPOLATION_STRENGTH_ONE = 0.35F;
    private static final float CORNER_INTERPOLATION_STRENGTH_TWO = 0.78F;
    private static final float CORNER_INTERPOLATION_TURN_START = 0.52F;
    private static final float CORNER_INTERPOLATION_SPEED_START = 0.32F;
    /**
     * Turn-amount window in which createJoinPatch draws a rounded outer arc instead of a single
     * quadratic corner.
     */
    private static final float OUTER_ARC_START_TURN = 0.18F;
    private static final float OUTER_ARC_MAX_TURN = 0.88F;
    /**
     * Turn amount from which ribbon ends get rounded caps, so a sharp reversal does not leave a
     * flat, visibly cut end.
     */
    private static final float TURN_BACK_CAP_START = 0.42F;
    /**
     * Turn amount 0.90 means the dot product of old and new direction is at most -0.8 (roughly 143
     * degrees or more); from here joins are drawn as a fold-back shape instead of an ordinary
     * corner patch.
     */
    private static final float FOLD_BACK_TURN_START = 0.90F;

    /**
     * Triangular cross-sections and the edge indices chosen from them, consumed by the
     * section-based patch builders; lineTo, moveTo and clear reset them to empty arrays and -1
     * indices.
     */
    private PointF[] prevSection = new PointF[3];
    private PointF[] lastSection = new PointF[3];
    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;
    private int lastPlUsePointIndex1 = -1;
    private int lastPlUsePointIndex2 = -1;
    /**
     * hasBody becomes true once a head, body segment or tap dot has been drawn for the current
     * stroke; ended marks that end has already closed it.
     */
    private boolean hasBody;
    private boolean ended;

    /**
     * Outlines of the current drawing, each a private copy made by addDrawPath; getRenderPaths
     * hands out this same list, so later additions and replacements are visible to the caller.
     */
    private final ArrayList<Path> committedPaths = new ArrayList<>();

    private float penSize;
    /**
     * Set right after the head is drawn so the first body segment is unioned into the head path
     * instead of committed as a separate path.
     */
    private boolean pendingNibMerge;
    /**
     * True from moveTo until clear; lineTo without it starts a new stroke instead of drawing.
     */
    private boolean moved;

    /**
     * lastPoint is the smoothed centre the outline has reached, while lastRawPoint is the newest
     * accepted input sample used to build the next midpoint.
     */
    private PointF lastPoint;
    private PointF lastRawPoint;
    private PointF lastDirection;
    private PointF lastNormal;
    /**
     * Edge points of the last drawn cross-section; the next ribbon starts from exactly these
     * points so the outline stays continuous.
     */
    private PointF lastLeftPoint;
    private PointF lastRightPoint;
    private long lastEventTime;
    private float lastRadius;
    /**
     * Filtered state carried across samples: pressure, raw velocity, three speed ratios with
     * different response rates, and a decaying memory of slowing down that widens the tail.
     */
    private float lastPressure = DEFAULT_PRESSURE;
    private float lastVelocity;
    private float lastSpeedRatio;
    private float visualSpeedRatio;
    private float peakSpeedRatio;
    private float decelerationMemory;
    /**
     * strokeDistance accumulates raw travel since moveTo and gates the head and tail effects;
     * narrowestStrokeRadius is the smallest radius drawn so far, used to size the end taper.
     */
    private float strokeDistance;
    private float narrowestStrokeRadius;

    /**
     * Returns the pen to its state before any moveTo, dropping all committed outlines and every
     * filter, so the next input starts a fresh stroke.
     */
    @Override
    public void clear() {
        super.clear();
        toDrawPath.setFillType(Path.FillType.WINDING);
        lastPoint = null;
        lastRawPoint = null;
        lastDirection = null;
        lastNormal = null;
        lastLeftPoint = null;
        lastRightPoint = null;
        prevSection = new PointF[3];
        lastSection = new PointF[3];
        lastUsePointIndex1 = -1;
        lastUsePointIndex2 = -1;
        lastPlUsePointIndex1 = -1;
        lastPlUsePointIndex2 = -1;
        lastEventTime = 0;
        lastRadius = 0F;
        lastPressure = DEFAULT_PRESSURE;
        lastVelocity = 0F;
        lastSpeedRatio = 0F;
        visualSpeedRatio = 0F;
        peakSpeedRatio = 0F;
        decelerationMemory = 0F;
        strokeDistance = 0F;
        narrowestStrokeRadius = 0F;
        pendingNibMerge = false;
        moved = false;
        hasBody = false;
        ended = false;
        committedPaths.clear();
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     * Advances the stroke to a new sample and returns the rectangle that needs redrawing, padded
     * by penSize; tiny moves return a 1x1 rectangle at the point and draw nothing.
     */
    @Override
    public RectF lineTo(PenPoint penPoint) {
        // A missing point yields null rather than a bound.
        if (penPoint == null || penPoint.point == null) {
            return null;
        }

        // Without an open stroke the point becomes the start of one, so callers may skip moveTo.
        if (!moved || lastPoint == null) {
            return moveTo(penPoint);
        }

        // Before the head exists travel is measured from the stroke start; afterward it is
        // measured between raw samples, since the drawn centre lags behind them.
        PointF raw = new PointF(penPoint.point.x, penPoint.point.y);
        PointF from = lastRawPoint == null ? lastPoint : lastRawPoint;
        float rawDistance = hasBody ? distance(from, raw) : distance(lastPoint, raw);
        // Jitter is dropped without touching any state, so the next sample is still measured from
        // the same earlier raw point.
        if (rawDistance < MIN_DISTANCE) {
            return new RectF(raw.x, raw.y, raw.x + 1, raw.y + 1);
        }

        // Once the body exists, the centre follows the midpoint of the previous and current raw
        // samples; raw samples (0,0) then (10,0) move the target to (5,0), which smooths corners
        // of the input polyline.
        PointF target = hasBody ? getCenterPoint(from, raw) : raw;
        float distance = distance(lastPoint, target);
        // The raw sample is still remembered here, so the next midpoint is taken from the newest
        // input even though nothing was drawn.
        if (distance < MIN_DISTANCE) {
            lastRawPoint = raw;
            return new RectF(target.x, target.y, target.x + 1, target.y + 1);
        }

        // The normal is the direction rotated a quarter turn, (-dy, dx); direction (1,0) gives
        // normal (0,1). Edge points are offset along it on either side.
        PointF direction = normalize(new PointF(target.x - lastPoint.x, target.y - lastPoint.y));
        PointF normal = new PointF(-direction.y, direction.x);
        // The width for this move comes from raw travel (for speed) and the new direction (for nib
        // angle), then is rate-limited against the last drawn radius.
        float targetRadius = resolveRadius(penPoint, rawDistance, direction);
        float endRadius = resolveSmoothedRadius(targetRadius, distance);

        if (!hasBody) {
            // The head waits for enough travel to be drawn well; with penSize 10 and target radius
            // 3 this needs max(8.5, 6.6) = 8.5 units from the start point.
            float minStartDistance = Math.max(penSize * MIN_START_DISTANCE_FACTOR, targetRadius * 2.2F);
            if (distance < minStartDistance) {
                lastRawPoint = raw;
                return new RectF(raw.x, raw.y, raw.x + 1, raw.y + 1);
            }
            // The head's end edges are capped at half the pen size so the first ribbon never
            // starts wider than the pen.
            float startEndRadius = Math.min(targetRadius, penSize * 0.50F);
            PointF endLeft = offset(target, normal, startEndRadius);
            PointF endRight = offset(target, normal, -startEndRadius);
            // The head spans from the stroke start to the target; its end edges become the start
            // edges of the first body segment.
            Path path = createNibPath(lastPoint, target, direction, normal, startEndRadius, distance, endLeft, endRight, 1F, false);
            addDrawPath(path);

            RectF bound = new RectF();
            path.computeBounds(bound, true);

            // All chained state is replaced by the head's end section here, because
            // createBodyGeometrySegmentPath reads lastPoint, lastDirection, the edge points and
            // lastRadius on the next call.
            prevSection = new PointF[3];
            lastSection = new PointF[3];
            lastUsePointIndex1 = -1;
            lastUsePointIndex2 = -1;
            lastPlUsePointIndex1 = -1;
            lastPlUsePointIndex2 = -1;
            lastPoint = target;
            lastDirection = direction;
            lastNormal = normal;
            lastRadius = startEndRadius;
            lastLeftPoint = endLeft;
            lastRightPoint = endRight;
            lastRawPoint = raw;
            lastEventTime = penPoint.eventTime;
            hasBody = true;
            ended = false;
            strokeDistance += rawDistance;
            updateNarrowestStrokeRadius(startEndRadius);
            // The next drawn segment is fused into this head path, so head and body form one
            // outline.
            pendingNibMerge = true;
            expand(bound, penSize);
            return bound;
        }

        // Fallback bound when the segment produced no outline.
        RectF bound = new RectF(target.x, target.y, target.x + 1, target.y + 1);
        // This call advances lastPoint, lastDirection, lastNormal, lastRadius and the edge points
        // through createBodyGeometrySegmentPath, which is why they are not assigned below.
        Path segmentPath = createCornerInterpolatedSegmentPath(target, direction, endRadius, distance);
        if (segmentPath != null) {
            // The first segment after the head replaces the head entry with their union; later
            // segments are committed as separate paths.
            if (pendingNibMerge) {
                mergeIntoLastCommittedPath(segmentPath);
                pendingNibMerge = false;
            } else {
                addDrawPath(segmentPath);
            }
            segmentPath.computeBounds(bound, true);
        }

        // Section arrays are cleared on every drawn move, so section data never carries over from
        // one lineTo to the next.
        prevSection = new PointF[3];
        lastSection = new PointF[3];
        lastUsePointIndex1 = -1;
        lastUsePointIndex2 = -1;
        lastPlUsePointIndex1 = -1;
        lastPlUsePointIndex2 = -1;
        lastRawPoint = raw;
        lastEventTime = penPoint.eventTime;
        hasBody = true;
        ended = false;
        strokeDistance += rawDistance;
        updateNarrowestStrokeRadius(endRadius);
        expand(bound, penSize);
        return bound;
    }

    /**
     * Opens a new stroke at the point: drawing state and speed filters are reset, the start width
     * is computed, and nothing is drawn until lineTo travels far enough or end adds a tap dot.
     */
    @Override
    public RectF moveTo(PenPoint penPoint) {
        if (penPoint == null || penPoint.point == null) {
            return null;
        }

        moved = true;
        hasBody = false;
        ended = false;
        lastPoint = new PointF(penPoint.point.x, penPoint.point.y);
        lastRawPoint = new PointF(penPoint.point.x, penPoint.point.y);
        lastDirection = null;
        lastNormal = null;
        prevSection = new PointF[3];
        lastSection = new PointF[3];
        lastUsePointIndex1 = -1;
        lastUsePointIndex2 = -1;
        lastPlUsePointIndex1 = -1;
        lastPlUsePointIndex2 = -1;
        // lastEventTime is set before resolvePressure runs, so the timing test there fails and the
        // start uses DEFAULT_PRESSURE (blended with hardware pressure if present). With penSize 10
        // and no hardware pressure the radius is 5 x 0.739 x 0.92 x 1.13, about 3.84.
        lastEventTime = penPoint.eventTime;
        lastVelocity = 0F;
        lastSpeedRatio = 0F;
        visualSpeedRatio = 0F;
        peakSpeedRatio = 0F;
        decelerationMemory = 0F;
        strokeDistance = 0F;
        // strokeDistance is zeroed first, so the head-widening factor in resolvePhaseRatio is at
        // its full 1.13 for this starting radius.
        lastPressure = resolvePressure(penPoint, 0F);
        lastRadius = pressureToRadius(lastPressure);
        narrowestStrokeRadius = lastRadius;

        // The start point alone is drawn over an area of penSize on each side.
        RectF bound = new RectF(lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y);
        expand(bound, penSize);
        return bound;
    }

    /**
     * Bounds of everything drawn so far, padded by penSize on every side to cover anti-aliasing
     * and later rounded edges.
     */
    @Override
    public RectF getBound() {
        RectF rectF = new RectF();
        toDrawPath.computeBounds(rectF, true);
        rectF.left -= penSize;
        rectF.right += penSize;
        rectF.top -= penSize;
        rectF.bottom += penSize;
        return rectF;
    }

    /**
     * Only reports whether a stroke was started; a stroke whose moves were all too short still
     * counts as non-empty.
     */
    @Override
    public boolean isEmpty() {
        return !moved;
    }

    /**
     * Finishes the current stroke: a tap with no drawn body becomes a dot, otherwise a two-piece
     * tail (a short settling ribbon and a rounded, slightly skewed cap) extends past the last
     * point along the last direction.
     */
    @Override
    public void end() {
        // Repeated calls do nothing once ended; the flag is cleared again by a drawn lineTo,
        // moveTo or clear.
        if (ended || lastPoint == null) {
            return;
        }
        // ended is set even when the dot turns out empty, so a tap never retries.
        if (!hasBody) {
            Path tapDotPath = createTapDotPath(lastPoint);
            if (tapDotPath != null && !tapDotPath.isEmpty()) {
                addDrawPath(tapDotPath);
                hasBody = true;
            }
            ended = true;
            return;
        }
        if (lastDirection == null || lastNormal == null) {
            return;
        }

        PointF endCenter = lastPoint;
        PointF endDirection = lastDirection;

        // Edge points fall back to offsets of the last radius on both sides if a drawn section
        // left them unset.
        PointF endLeft = lastLeftPoint == null ? offset(endCenter, lastNormal, lastRadius) : lastLeftPoint;
        PointF endRight = lastRightPoint == null ? offset(endCenter, lastNormal, -lastRadius) : lastRightPoint;

        // brake measures how far speed fell from its recent peak; peak 0.6 and last 0.2 give 0.4 /
        // 0.42, about 0.95, which pushes the tail toward the slow, heavier ending.
        float brake = clamp((peakSpeedRatio - lastSpeedRatio) / 0.42F, 0F, 1F);
        // endingSlow blends low final speed, the deceleration memory and the brake into one 0..1
        // weight; larger values lengthen the tail and shift its tip.
        float endingSlow = clamp((1F - smoothStep(lastSpeedRatio)) * 0.38F
                + decelerationMemory * 0.92F
                + smoothStep(brake) * 0.26F, 0F, 1F);
        // A stroke that once moved fast gets a slightly wider minimum tail, so a quick flick does
        // not end in a hairline.
        float tailQuality = smoothStep(peakSpeedRatio);
        float narrowestStart = Math.max(narrowestStrokeRadius, penSize * (0.18F + tailQuality * 0.05F));
        float endingTargetRadius = Math.max(lastRadius, narrowestStart + penSize * (0.01F + tailQuality * 0.02F));
        // tailPush is the extra width the tail may gain over lastRadius, capped at 7.5% of the pen
        // size so the end never balloons.
        float tailPush = clamp(endingTargetRadius - lastRadius, 0F, penSize * 0.075F);
        float lagDistance = Math.max((lastRadius + tailPush * 0.12F) * (0.18F + endingSlow * 0.04F), penSize * (0.025F + endingSlow * 0.008F));
        float tipLeadDistance = Math.max((lastRadius + tailPush * 0.24F) * (0.24F + endingSlow * 0.06F), penSize * (0.04F + endingSlow * 0.012F));
        float tipLeadDrop = clamp(penSize * (0.006F + endingSlow * 0.01F), 0F, penSize * 0.018F);
        // settleDrift stays between 6% and 13% of penSize and shifts the right side of the tip
        // sideways, giving the end its skew.
        float settleDrift = clamp(penSize * (0.08F + endingSlow * 0.035F), penSize * 0.06F, penSize * 0.13F);

        // The tail is laid out along the final direction: bodyEnd lags a short distance past the
        // last point, and tipEnd lies further ahead still.
        PointF bodyEnd = add(endCenter, scale(endDirection, lagDistance));
        PointF tipEnd = add(bodyEnd, scale(endDirection, tipLeadDistance));
        // The left side grows more than the right at both stations, so the tail bulges toward the
        // normal side like an angled nib lifting off.
        float bodyEndLeftRadius = lastRadius + tailPush * 0.08F + tipLeadDrop * 0.16F;
        float tipEndLeftRadius = lastRadius + tailPush * 0.24F + tipLeadDrop * 0.28F;
        float bodyEndRightRadius = lastRadius + tailPush * 0.04F + settleDrift * 0.015F;
        float tipEndRightRadius = lastRadius + tailPush * 0.14F + settleDrift * 0.06F;
        PointF bodyEndLeft = offset(bodyEnd, lastNormal, bodyEndLeftRadius);
        PointF bodyEndRight = offset(bodyEnd, lastNormal, -bodyEndRightRadius);
        PointF tipEndLeft = offset(tipEnd, lastNormal, tipEndLeftRadius);
        PointF tipEndRight = offset(tipEnd, lastNormal, -tipEndRightRadius);
        // Average of the two sides at bodyEnd, passed as the ribbon's end radius.
        float tipCapRadius = (bodyEndLeftRadius + bodyEndRightRadius) * 0.5F;

        // Turn amount 0 keeps this ribbon straight-capped unless its length is short compared with
        // the radius, in which case createBodyRibbonPath rounds its ends.
        Path settle = createBodyRibbonPath(endCenter, bodyEnd,
                endLeft, endRight,
            bodyEndLeft, bodyEndRight,
                endDirection, endDirection,
            lastRadius, tipCapRadius, 0F);
        // Jaw lengths push the tip points forward; the left jaw is much longer than the right, so
        // the cap leans forward on the left.
        float bodyTipJaw = Math.max(lastRadius * (0.38F + endingSlow * 0.10F), penSize * 0.08F);
        float tipJaw = Math.max(lastRadius * (0.03F + endingSlow * 0.015F), penSize * 0.01F);
        PointF bodyTipLeft = add(tipEndLeft, scale(endDirection, bodyTipJaw));
        PointF bodyTipRight = add(tipEndRight, scale(endDirection, tipJaw));
        PointF tipEndFar = add(bodyTipRight, scale(lastNormal, -(settleDrift * 0.18F)));
        Path cap = createLaggedTailBodyPath(bodyEndLeft, bodyEndRight,
            tipEndLeft, tipEndRight,
            bodyTipLeft, tipEndFar,
                endDirection, lastNormal,
            Math.max(bodyTipJaw, tipJaw), settleDrift, tipLeadDrop);
        // Settling ribbon and cap are committed as a single unioned outline.
        addDrawPath(mergeLocalPaths(settle, cap));

        ended = true;
    }

    /**
     * A null point just closes the stroke; otherwise the point is drawn first so the tail starts
     * from it.
     */
    @Override
    public void endWithPoint(PenPoint penPoint) {
        if (penPoint != null) {
            lineTo(penPoint);
        }
        end();
    }

    @Override
    public float getPenSize() {
        return penSize;
    }

    @Override
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    @Override
    public float getPressureSize() {
        return 0;
    }

    @Override
    public void setPressureSize(float pressureSize) {
    }

    /**
     * The live list is returned, not a copy; mergeIntoLastCommittedPath may later replace its last
     * element.
     */
    @Override
    public List<Path> getRenderPaths() {
        return committedPaths;
    }

    /**
     * Pressure is filtered faster when it drops (0.30) than when it rises (0.24); from 0.55 toward
     * 0.85 it moves to 0.55 x 0.76 + 0.85 x 0.24 = 0.622 in one step.
     */
    private float resolveRadius(PenPoint penPoint, float distance, PointF direction) {
        float pressure = resolvePressure(penPoint, distance);
        float smooth = pressure < lastPressure ? 0.30F : 0.24F;
        lastPressure = lastPressure * (1F - smooth) + pressure * smooth;
        return pressureToRadius(lastPressure, direction);
    }

    /**
     * Derives a pressure from speed and, as a side effect, updates every speed-related filter used
     * later by the radius factors and by end.
     */
    private float resolvePressure(PenPoint penPoint, float distance) {
        float velocityPressure = DEFAULT_PRESSURE;
        float speedRatio = 0F;
        // segmentProgress compares this move with about 0.9 pen widths; longer moves let the
        // filters follow the new speed a little faster.
        float segmentProgress = clamp(distance / Math.max(penSize * 0.90F, 1F), 0F, 1F);
        // Velocity is only computed when both timestamps are known and strictly increasing; dt is
        // held at 1 or more so a tiny gap cannot blow up the value.
        if (lastEventTime > 0 && penPoint.eventTime > lastEventTime) {
            float dt = Math.max(1F, penPoint.eventTime - lastEventTime);
            float rawVelocity = distance * 1.25F / dt;
            // The first measured velocity seeds the filter directly instead of averaging it
            // against zero.
            if (lastVelocity == 0F) {
                lastVelocity = rawVelocity;
            } else {
                // Velocity rises faster than it falls, so acceleration thins the line quickly
                // while slowing widens it gradually. Example: distance 8 over dt 10 gives raw
                // velocity 1.0, speed 0.427, smoothStep 0.391, ratio about 0.42 and
                // velocityPressure 0.85 - 0.6 x 0.42, about 0.60.
                float follow = rawVelocity > lastVelocity
                        ? 0.14F + segmentProgress * 0.08F
                        : 0.12F + segmentProgress * 0.04F;
                lastVelocity = lastVelocity * (1F - follow) + rawVelocity * follow;
            }

            float speed = clamp((lastVelocity - SPEED_START) / SPEED_RANGE, 0F, 1F);
            speedRatio = (float) Math.pow(smoothStep(speed), 0.92D);
            velocityPressure = MAX_PRESSURE - (MAX_PRESSURE - MIN_PRESSURE) * speedRatio;
        }
        // lastSpeedRatio follows speed quickly and drives corner subdivision and the tail;
        // visualSpeedRatio follows slowly and drives width; peakSpeedRatio holds the highest speed
        // and decays by 0.8% per sample.
        float speedFollow = speedRatio > lastSpeedRatio ? 0.16F + segmentProgress * 0.06F : 0.14F;
        lastSpeedRatio = lastSpeedRatio * (1F - speedFollow) + speedRatio * speedFollow;
        float visualFollow = speedRatio > visualSpeedRatio ? 0.09F + segmentProgress * 0.04F : 0.05F + segmentProgress * 0.025F;
        visualSpeedRatio = visualSpeedRatio * (1F - visualFollow) + speedRatio * visualFollow;
        peakSpeedRatio = Math.max(peakSpeedRatio * 0.992F, speedRatio);

        // Deceleration only counts after some travel and after a real peak speed, so the slow
        // start of a stroke is not mistaken for braking.
        float travel = clamp((strokeDistance - penSize * 0.28F) / Math.max(penSize * 1.15F, 0.8F), 0F, 1F);
        float speedHistory = clamp((peakSpeedRatio - 0.08F) / 0.28F, 0F, 1F);
        float brake = clamp(Math.max(0F, peakSpeedRatio - speedRatio) / 0.34F, 0F, 1F);
        float deceleration = smoothStep(brake) * travel * speedHistory;
        // A long stroke that is now slow counts as decelerating even without a sharp brake, at up
        // to 0.46 strength.
        float endingSlow = smoothStep(clamp((0.28F - speedRatio) / 0.16F, 0F, 1F))
                * clamp((strokeDistance - penSize * 0.50F) / Math.max(penSize * 0.90F, 0.7F), 0F, 1F);
        deceleration = Math.max(deceleration, endingSlow * 0.46F);
        // The memory builds faster than it fades, so a brief slowdown still widens the tail if the
        // stroke ends soon after.
        float memoryFollow = deceleration > decelerationMemory ? 0.18F : 0.10F;
        decelerationMemory = decelerationMemory * (1F - memoryFollow) + deceleration * memoryFollow;

        // Hardware pressure is clamped into the pressure scale and contributes 12% of the result;
        // velocity stays dominant.
        if (penPoint.pressure != null) {
            float aux = clamp(penPoint.pressure, MIN_PRESSURE, MAX_PRESSURE);
            return velocityPressure * 0.88F + aux * 0.12F;
        }
        return velocityPressure;
    }

    /**
     * Uses the last drawn direction, or the neutral angle factor when none exists yet, as at
     * moveTo.
     */
    private float pressureToRadius(float pressure) {
        return pressureToRadius(pressure, lastDirection);
    }

    /**
     * Width is half the pen size multiplied by pressure, nib angle, speed, turn and stroke-phase
     * factors, then clamped between max(0.24, 7% of penSize) and 48% of penSize, so extreme factor
     * combinations cannot vanish or exceed the pen.
     */
    private float pressureToRadius(float pressure, PointF direction) {
        float base = penSize * 0.50F;
        float pressureWeight = 0.42F + 0.58F * pressure;
        float angleWeight = resolveAngleRatio(direction);
        float smoothVisualSpeed = smoothStep(visualSpeedRatio);
        float speedWeight = 1F - resolveSpeedImpact() * smoothVisualSpeed;
        float turnWeight = resolveTurnRatio(direction, smoothVisualSpeed);
        float phaseWeight = resolvePhaseRatio(direction);
        return clamp(base * pressureWeight * angleWeight * speedWeight * turnWeight * phaseWeight,
                Math.max(0.24F, base * 0.14F), base * 0.96F);
    }

    /**
     * Fast movement thins the line by 20% at the start of a stroke, growing to 50% once the stroke
     * is several pen widths long; with penSize 10 the ramp runs from 7 to 43 units of travel.
     */
    private float resolveSpeedImpact() {
        float longStroke = clamp((strokeDistance - penSize * 0.70F) / Math.max(penSize * 3.6F, 1.8F), 0F, 1F);
        return 0.20F + 0.30F * smoothStep(longStroke);
    }

    /**
     * Returns a multiplier above 1 near the start (up to 13% wider until enough distance or speed)
     * and near a slow ending (up to 24% wider), with the ending part reduced during sharp turns so
     * the corner is not doubly widened.
     */
    private float resolvePhaseRatio(PointF direction) {
        float distanceGate = clamp(strokeDistance / Math.max(penSize * 1.05F, 1.5F), 0F, 1F);
        float speedGate = clamp((visualSpeedRatio - 0.08F) / 0.24F, 0F, 1F);
        float introRelease = Math.max(distanceGate, speedGate);
        float headRatio = 1F + (1F - smoothStep(introRelease)) * 0.13F;
        float turnHeadGuard = 1F;
        if (direction != null && lastDirection != null) {
            float turn = resolveTurnAmount(lastDirection, direction);
            turnHeadGuard = 1F - clamp((turn - 0.14F) / 0.56F, 0F, 1F) * 0.42F;
        }
        float stopGate = smoothStep(clamp((0.30F - visualSpeedRatio) / 0.18F, 0F, 1F));
        float lowSpeedTime = stopGate
                * clamp((strokeDistance - penSize * 0.75F) / Math.max(penSize * 1.2F, 0.8F), 0F, 1F);
        float tailRatio = 1F + Math.max(decelerationMemory * 0.24F, lowSpeedTime * 0.14F) * turnHeadGuard;
        return headRatio * tailRatio;
    }

    /**
     * Limits how fast the width can change per move. Example with penSize 10, lastRadius 3, target
     * 2, distance 6: progress 0.5, follow 0.25, raw 2.75, allowed range 2.56 to 3.30, result 2.75.
     */
    private float resolveSmoothedRadius(float targetRadius, float distance) {
        if (!hasBody || lastRadius <= 0F) {
            return targetRadius;
        }
        float progress = clamp(distance / Math.max(penSize * 1.20F, 1F), 0F, 1F);
        float follow = targetRadius < lastRadius ? 0.22F + progress * 0.06F : 0.14F + progress * 0.05F;
        float rawRadius = (targetRadius - lastRadius) * follow + lastRadius;
        float maxDelta = penSize * (0.018F + progress * 0.052F);
        float maxGain = penSize * (0.012F + progress * 0.036F);
        return clamp(rawRadius, lastRadius - maxDelta, lastRadius + maxGain);
    }

    /**
     * A value of zero or below means no width has been recorded yet, so the first radius is taken
     * as is.
     */
    private void updateNarrowestStrokeRadius(float radius) {
        if (narrowestStrokeRadius <= 0F) {
            narrowestStrokeRadius = radius;
        } else {
            narrowestStrokeRadius = Math.min(narrowestStrokeRadius, radius);
        }
    }

    /**
     * At a fast, sharp turn, splits the move into up to three chained segments along a curve from
     * the last point and direction to the end point and direction, so the outline bends instead of
     * kinking; otherwise draws one straight segment.
     */
    private Path createCornerInterpolatedSegmentPath(PointF end, PointF endDirection, float endRadius, float distance) {
        float turnAmount = resolveTurnAmount(lastDirection, endDirection);
        float maxRadius = Math.max(lastRadius, endRadius);
        int iterationCount = resolveCornerInterpolationCount(turnAmount, distance, maxRadius);
        if (iterationCount == 0) {
            return createBodyGeometrySegmentPath(end, endDirection, endRadius);
        }

        // Start values are copied because each createBodyGeometrySegmentPath call below overwrites
        // lastPoint, lastDirection and lastRadius.
        PointF curveStart = new PointF(lastPoint.x, lastPoint.y);
        PointF curveStartDirection = new PointF(lastDirection.x, lastDirection.y);
        float curveStartRadius = lastRadius;
        // Control handles are bounded by the move length, the width and the pen size so the curve
        // cannot overshoot far past short or thin moves.
        float controlLength = Math.min(distance * 0.38F, Math.min(maxRadius * 2.4F, penSize * 1.6F));
        float[] turnRatios = iterationCount == 2 ? new float[]{0.38F, 0.68F} : new float[]{0.55F};
        Path[] localPaths = new Path[turnRatios.length + 1];
        int pathIndex = 0;
        for (float t : turnRatios) {
            PointF iterationPoint = cubicHermitePoint(curveStart, end, curveStartDirection, endDirection, controlLength, t);
            float segmentDistance = distance(lastPoint, iterationPoint);
            // Intermediate points too close to the previous point or to the end are skipped; the
            // final segment to the end point is always drawn.
            if (segmentDistance < MIN_DISTANCE || distance(iterationPoint, end) < MIN_DISTANCE * 0.5F) {
                continue;
            }
            PointF iterationDirection = cubicHermiteDirection(curveStart, end, curveStartDirection, endDirection, controlLength, t);
            // Width eases from the start radius toward the end radius along the curve, then is
            // rate-limited against the previous sub-segment.
            float rawRadius = curveStartRadius + (endRadius - curveStartRadius) * smoothStep(t);
            float iterationRadius = clampSegmentRadius(lastRadius, rawRadius, segmentDistance);
            localPaths[pathIndex++] = createBodyGeometrySegmentPath(iterationPoint,
                    iterationDirection,
                    iterationRadius);
        }
        localPaths[pathIndex] = createBodyGeometrySegmentPath(end, endDirection, endRadius);
        return mergeLocalPaths(localPaths);
    }

    /**
     * Returns 0, 1 or 2 extra points. Subdivision needs a known direction, a turn between 0.52 and
     * 0.90 (roughly 92 to 143 degrees), enough recent speed and a move clearly longer than the nib
     * itself.
     */
    private int resolveCornerInterpolationCount(float turnAmount, float distance, float maxRadius) {
        if (lastDirection == null
                || turnAmount <= CORNER_INTERPOLATION_TURN_START
                || turnAmount >= FOLD_BACK_TURN_START
                || lastSpeedRatio <= CORNER_INTERPOLATION_SPEED_START) {
            return 0;
        }
        float mustKeepDistance = Math.max(penSize * 0.85F, maxRadius * 2.2F);
        if (distance <= mustKeepDistance) {
            return 0;
        }
        // Each factor ramps smoothly from its threshold, and the product must reach the strength
        // constants; a slow or short move keeps strength near zero even at a sharp turn.
        float turnWeight = smoothStep(clamp((turnAmount - CORNER_INTERPOLATION_TURN_START) / 0.38F, 0F, 1F));
        float speedWeight = smoothStep(clamp((lastSpeedRatio - CORNER_INTERPOLATION_SPEED_START) / 0.36F, 0F, 1F));
        float distanceWeight = smoothStep(clamp((distance - mustKeepDistance) / Math.max(penSize * 1.20F, maxRadius * 1.8F), 0F, 1F));
        float strength = turnWeight * speedWeight * distanceWeight;

        if (strength >= CORNER_INTERPOLATION_STRENGTH_TWO && turnAmount > 0.68F && distance > penSize * 1.6F) {
            return 2;
        }
        if (strength >= CORNER_INTERPOLATION_STRENGTH_ONE) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws one body segment from the last section to a new centre and makes it the last section.
     * Requires lastDirection to be set, which the head guarantees before any body segment.
     */
    private Path createBodyGeometrySegmentPath(PointF center, PointF direction, float endRadius) {
        PointF normal = new PointF(-direction.y, direction.x);
        float turnAmount = resolveTurnAmount(lastDirection, direction);
        // The sign of the cross product of old and new direction tells which side of the line is
        // the outside of the turn; only that edge gets the corner boost.
        float turnCross = lastDirection.x * direction.y - lastDirection.y * direction.x;
        float cornerBoost = resolveCornerBoost(Math.max(lastRadius, endRadius), lastDirection, direction);
        float leftRadius = endRadius + (turnCross > 0F ? cornerBoost : 0F);
        float rightRadius = endRadius + (turnCross < 0F ? cornerBoost : 0F);
        PointF left = offset(center, normal, leftRadius);
        PointF right = offset(center, normal, -rightRadius);

        // The ribbon covers the straight or curved body between sections, while the join patch
        // fills the wedge that opens on the outer side of a turn.
        Path ribbon = createBodyRibbonPath(lastPoint, center,
                lastLeftPoint, lastRightPoint,
                left, right,
                lastDirection, direction,
            lastRadius, endRadius, turnAmount);
        Path join = createBodyJoinPath(lastPoint, center,
                lastLeftPoint, lastRightPoint,
                left, right,
                lastDirection, direction,
            lastRadius, endRadius, turnAmount);
        Path segmentPath = mergeLocalPaths(ribbon, join);
        lastPoint = center;
        lastDirection = direction;
        lastNormal = normal;
        lastRadius = endRadius;
        lastLeftPoint = left;
        lastRightPoint = right;
        return segmentPath;
    }

    /**
     * Same change limits as resolveSmoothedRadius, applied between sub-segments of a subdivided
     * corner.
     */
    private float clampSegmentRadius(float previousRadius, float rawRadius, float segmentDistance) {
        if (previousRadius <= 0F) {
            return rawRadius;
        }
        float progress = clamp(segmentDistance / Math.max(penSize * 1.20F, 1F), 0F, 1F);
        float maxDelta = penSize * (0.018F + progress * 0.052F);
        float maxGain = penSize * (0.012F + progress * 0.036F);
        return clamp(rawRadius, previousRadius - maxDelta, previousRadius + maxGain);
    }

    /**
     * Alignment is the absolute cosine between the stroke and the nib axis; moving along the axis
     * gives 1.0 and across it 0.86, so width varies with direction like a flat nib.
     */
    private float resolveAngleRatio(PointF direction) {
        if (direction == null) {
            return 0.92F;
        }
        float alignment = Math.abs(direction.x * NIB_WIDE_AXIS.x + direction.y * NIB_WIDE_AXIS.y);
        return 0.86F + 0.14F * (float) Math.pow(alignment, 0.70D);
    }

    /**
     * Widens turning segments by up to 24%; the boost shrinks at high speed and is smaller in the
     * first pen widths of a stroke.
     */
    private float resolveTurnRatio(PointF direction, float smoothVisualSpeed) {
        if (direction == null || lastDirection == null) {
            return 1F;
        }
        float turn = resolveTurnAmount(lastDirection, direction);
        float turnGate = smoothStep(clamp((turn - 0.08F) / 0.42F, 0F, 1F));
        float speedRelease = 1F - 0.58F * smoothVisualSpeed;
        float distanceRelease = smoothStep(clamp(strokeDistance / Math.max(penSize * 1.80F, 1.2F), 0F, 1F));
        distanceRelease = 0.72F + 0.28F * distanceRelease;
        return 1F + 0.24F * turnGate * speedRelease * distanceRelease;
    }

    /**
     * Builds a lopsided triangle of three points around the centre, offset toward the negative
     * normal and pushed 0.35 outward from the centre.
     */
    private PointF[] createBodySection(PointF center, PointF direction, float radius) {
        PointF normal = new PointF(-direction.y, direction.x);
        PointF normalAccent = scale(new PointF(-normal.x, -normal.y), 0.14F * radius);
        PointF p0 = add(add(pointOnVector(center, direction, -radius * 0.44F), scale(new PointF(-normal.x, -normal.y), radius * 0.84F)), normalAccent);
        PointF p1 = add(add(pointOnVector(center, direction, radius * 0.08F), scale(normal, radius * 1.02F)), normalAccent);
        PointF p2 = add(add(pointOnVector(center, direction, radius * 0.36F), scale(new PointF(-normal.x, -normal.y), radius * 0.64F)), normalAccent);

        p0 = moveAwayFromCenter(center, p0, 0.35F);
        p1 = moveAwayFromCenter(center, p1, 0.35F);
        p2 = moveAwayFromCenter(center, p2, 0.35F);
        return new PointF[]{p0, p1, p2};
    }

    /**
     * Pointwise midpoints of two sections; b must have at least as many points as a.
     */
    private PointF[] averageSection(PointF[] a, PointF[] b) {
        PointF[] sectionCenter = new PointF[a.length];
        for (int i = 0; i < a.length; i++) {
            sectionCenter[i] = getCenterPoint(a[i], b[i]);
        }
        return sectionCenter;
    }

    /**
     * Builds the patches between three consecutive sections: a main patch along the edges chosen
     * for each pair, a connection patch when the previous edge choice differs from the stored one,
     * and a join patch on edge changes or turns above 0.35.
     */
    private SegmentResult createSegmentResult(PointF[] prev, PointF[] last, PointF[] now, float turnAmount) {
        int[] l0 = getSelectedLineIndex(prev, last);
        int[] l1 = getSelectedLineIndex(last, now);
        if (l0[0] == -1 || l0[1] == -1 || l1[0] == -1 || l1[1] == -1) {
            return null;
        }

        boolean cross = isLineCross(prev[l0[0]], prev[l0[1]], now[l1[0]], now[l1[1]]);
        Path mainPatch = cross
                ? createCrossPatch(prev, last, now, l0, l1)
                : createSmoothPatch(prev, last, now, l0, l1);
        if (mainPatch == null) {
            return null;
        }

        boolean lineChanged = l0[0] != l1[0] || l0[1] != l1[1];
        Path connectionPatch = null;
        if (lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1
                && !isSameEdge(lastUsePointIndex1, lastUsePointIndex2, l0[0], l0[1])) {
            connectionPatch = createExpandedSectionPatch(prev, 0F);
        }

        Path joinPatch = null;
        if (lineChanged || turnAmount > 0.35F) {
            joinPatch = createExpandedSectionPatch(last, turnAmount > 0.58F ? 0.48F : 0.24F);
        }

        return new SegmentResult(mainPatch, connectionPatch, joinPatch, l0[0], l0[1], l1[0], l1[1]);
    }

    /**
     * The sign of the cross product picks which end points pair up, so the two curved sides of the
     * patch run without crossing each other.
     */
    private Path createCrossPatch(PointF[] prev, PointF[] last, PointF[] now, int[] l0, int[] l1) {
        Path path = new Path();
        PointF p0 = prev[l0[0]];
        PointF p1 = prev[l0[1]];
        PointF p2 = now[l1[0]];
        PointF p3 = now[l1[1]];

        PointF prevVector = new PointF(p1.x - p0.x, p1.y - p0.y);
        PointF nowVector = new PointF(p2.x - p0.x, p2.y - p0.y);
        float dot = prevVector.x * nowVector.y - prevVector.y * nowVector.x;

        if (dot < 0) {
            path.moveTo(p0.x, p0.y);
            path.quadTo(last[l0[0]].x, last[l0[0]].y, p3.x, p3.y);
            path.lineTo(p1.x, p1.y);
            path.quadTo(last[l0[1]].x, last[l0[1]].y, p2.x, p2.y);
        } else {
            path.moveTo(p0.x, p0.y);
            path.quadTo(last[l0[0]].x, last[l0[0]].y, p2.x, p2.y);
            path.lineTo(p1.x, p1.y);
            path.quadTo(last[l0[1]].x, last[l0[1]].y, p3.x, p3.y);
        }
        path.close();
        return path;
    }

    /**
     * Each side is a quadratic through the intersection of the incoming and outgoing section lines
     * when that intersection exists and lies within MAX_CONTROL_DISTANCE; otherwise a cubic
     * through the middle section is used.
     */
    private Path createSmoothPatch(PointF[] prev, PointF[] last, PointF[] now, int[] l0, int[] l1) {
        PointF i0 = getIntersectionPoint(prev[l0[0]], last[l0[0]], last[l1[0]], now[l1[0]]);
        PointF i1 = getIntersectionPoint(prev[l0[1]], last[l0[1]], last[l1[1]], now[l1[1]]);

        boolean line0 = i0 == null || distance(i0, prev[l0[0]]) > MAX_CONTROL_DISTANCE;
        boolean line1 = i1 == null || distance(i1, prev[l0[1]]) > MAX_CONTROL_DISTANCE;

        Path path = new Path();
        path.moveTo(prev[l0[0]].x, prev[l0[0]].y);
        path.lineTo(prev[l0[1]].x, prev[l0[1]].y);
        if (line1) {
            path.cubicTo(last[l0[1]].x, last[l0[1]].y, last[l1[1]].x, last[l1[1]].y, now[l1[1]].x, now[l1[1]].y);
        } else {
            path.quadTo(i1.x, i1.y, now[l1[1]].x, now[l1[1]].y);
        }
        path.lineTo(now[l1[0]].x, now[l1[0]].y);
        if (line0) {
            path.cubicTo(last[l1[0]].x, last[l1[0]].y, last[l0[0]].x, last[l0[0]].y, prev[l0[0]].x, prev[l0[0]].y);
        } else {
            path.quadTo(i0.x, i0.y, prev[l0[0]].x, prev[l0[0]].y);
        }
        path.close();
        return path;
    }

    /**
     * For each edge of the first triangle, tests whether the matching vertex of the next triangle
     * lies on its negative side; the combination of positive tests selects an edge as a pair of
     * indices, or leaves {-1, -1} if none does.
     */
    private int[] getSelectedLineIndex(PointF[] prev, PointF[] next) {
        int[] index = new int[]{-1, -1};
        PointF p0 = new PointF(prev[1].x - prev[0].x, prev[1].y - prev[0].y);
        PointF p1 = new PointF(next[0].x - prev[0].x, next[0].y - prev[0].y);
        if (p0.x * p1.y - p0.y * p1.x < 0) {
            index[0] = 0;
            index[1] = 1;
        }

        p0 = new PointF(prev[2].x - prev[1].x, prev[2].y - prev[1].y);
        p1 = new PointF(next[1].x - prev[1].x, next[1].y - prev[1].y);
        if (p0.x * p1.y - p0.y * p1.x < 0) {
            if (index[0] == -1) {
                index[0] = 1;
                index[1] = 2;
            } else {
                index[0] = 0;
                index[1] = 2;
            }
        }

        p0 = new PointF(prev[0].x - prev[2].x, prev[0].y - prev[2].y);
        p1 = new PointF(next[2].x - prev[2].x, next[2].y - prev[2].y);
        if (p0.x * p1.y - p0.y * p1.x < 0) {
            if (index[0] == -1) {
                index[0] = 2;
                index[1] = 0;
            } else if (index[0] == 0) {
                index[0] = 2;
                index[1] = 1;
            } else {
                index[0] = 1;
                index[1] = 0;
            }
        }
        return index;
    }

    /**
     * Compares two edges regardless of direction, so {0,2} equals {2,0}.
     */
    private boolean isSameEdge(int a1, int a2, int b1, int b2) {
        return (a1 == b1 && a2 == b2) || (a1 == b2 && a2 == b1);
    }

    /**
     * Intersects the line from from through control1 with the line from control2 through to,
     * returning a point on the first line; nearly parallel lines (|m| below 0.001) give null.
     */
    private static PointF getIntersectionPoint(PointF from, PointF control1, PointF control2, PointF to) {
        float m = (control1.x - from.x) * (to.y - control2.y) - (control1.y - from.y) * (to.x - control2.x);
        if (Math.abs(m) < 0.001F) {
            return null;
        }
        float numerator = (control2.x - from.x) * (to.y - control2.y) - (control2.y - from.y) * (to.x - control2.x);
        float t = numerator / m;
        return new PointF(from.x + (control1.x - from.x) * t, from.y + (control1.y - from.y) * t);
    }

    private static boolean isLineCross(PointF a0, PointF a1, PointF b0, PointF b1) {
        return linesIntersect(a0, a1, b0, b1);
    }

    /**
     * Standard segment test: signed areas must not put the end points strictly on opposite sides,
     * and the bounding boxes must overlap; touching segments count as intersecting.
     */
    private static boolean linesIntersect(PointF a0, PointF a1, PointF b0, PointF b1) {
        float area1 = cross(b0, a1, a0);
        float area2 = cross(a1, b1, a0);
        float area3 = cross(a0, b1, b0);
        float area4 = cross(b1, a1, b0);
        return area1 * area2 >= 0 && area3 * area4 >= 0 && Math.min(a0.x, a1.x) <= Math.max(b0.x, b1.x)
                && Math.min(a0.y, a1.y) <= Math.max(b0.y, b1.y)
                && Math.min(b0.x, b1.x) <= Math.max(a0.x, a1.x)
                && Math.min(b0.y, b1.y) <= Math.max(a0.y, a1.y);
    }

    /**
     * Twice the signed area of the triangle point-start-end; its sign tells which side of the line
     * through point the two other points fall on.
     */
    private static float cross(PointF start, PointF end, PointF point) {
        return (start.x - point.x) * (end.y - point.y) - (end.x - point.x) * (start.y - point.y);
    }

    /**
     * Triangle of the section pushed outward from its centroid by extend, used to fill gaps
     * between patches.
     */
    private static Path createExpandedSectionPatch(PointF[] section, float extend) {
        PointF center = new PointF((section[0].x + section[1].x + section[2].x) / 3F,
                (section[0].y + section[1].y + section[2].y) / 3F);
        PointF p0 = moveAwayFromCenter(center, section[0], extend);
        PointF p1 = moveAwayFromCenter(center, section[1], extend);
        PointF p2 = moveAwayFromCenter(center, section[2], extend);

        Path path = new Path();
        path.moveTo(p0.x, p0.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.close();
        return path;
    }

    /**
     * Quadrilateral a0, a1, b1, b0, joining the ends of two edges.
     */
    private static Path createBridgePatch(PointF a0, PointF a1, PointF b0, PointF b1) {
        Path path = new Path();
        path.moveTo(a0.x, a0.y);
        path.lineTo(a1.x, a1.y);
        path.lineTo(b1.x, b1.y);
        path.lineTo(b0.x, b0.y);
        path.close();
        return path;
    }

    /**
     * Two cubic sides from the body edges to the tail edges, with handles along the direction;
     * length is held at 0.18 or more so handles never collapse.
     */
    private static Path createTailTransitionPatch(PointF bodyLeft, PointF bodyRight,
                                                  PointF tailLeft, PointF tailRight,
                                                  PointF direction, float length) {
        float control = Math.max(length * 0.72F, 0.18F);
        PointF bodyLeftControl = add(bodyLeft, scale(direction, control * 0.58F));
        PointF tailLeftControl = add(tailLeft, scale(direction, -control * 0.34F));
        PointF tailRightControl = add(tailRight, scale(direction, -control * 0.34F));
        PointF bodyRightControl = add(bodyRight, scale(direction, control * 0.58F));

        Path path = new Path();
        path.moveTo(bodyLeft.x, bodyLeft.y);
        path.cubicTo(bodyLeftControl.x, bodyLeftControl.y, tailLeftControl.x, tailLeftControl.y, tailLeft.x, tailLeft.y);
        path.lineTo(tailRight.x, tailRight.y);
        path.cubicTo(tailRightControl.x, tailRightControl.y, bodyRightControl.x, bodyRightControl.y, bodyRight.x, bodyRight.y);
        path.close();
        return path;
    }

    /**
     * Closed outline left start, right start, right end, left end. Returns null if any edge point
     * is missing. Sharp turns or a short segment relative to the radius get rounded end caps;
     * otherwise the ends are straight lines.
     */
    private static Path createBodyRibbonPath(PointF startCenter, PointF endCenter,
                                             PointF leftStart, PointF rightStart,
                                             PointF leftEnd, PointF rightEnd,
                                             PointF startDirection, PointF endDirection,
                                             float startRadius, float endRadius,
                                             float turnAmount) {
        if (leftStart == null || rightStart == null || leftEnd == null || rightEnd == null) {
            return null;
        }
        float distance = distance(startCenter, endCenter);
        float radius = Math.max(startRadius, endRadius);
        // Sharper turns shorten the handles and raise the length needed to curve, so sharp joins
        // use straighter sides that overlap less badly.
        float cornerRoundness = smoothStep(clamp(turnAmount / 0.88F, 0F, 1F));
        float controlLength = Math.min(distance * (0.52F - 0.14F * cornerRoundness), radius * (2.4F - 0.58F * cornerRoundness));
        // At a turn of 0.88 or more the sides are straight, because tangent handles at a reversal
        // would loop.
        boolean curved = turnAmount < 0.88F && distance > radius * (0.72F + 0.22F * cornerRoundness);
        boolean roundedTailCap = turnAmount >= TURN_BACK_CAP_START || distance < radius * 0.92F;
        boolean roundedHeadCap = turnAmount >= TURN_BACK_CAP_START || distance < radius * 0.72F;

        Path path = new Path();
        path.moveTo(leftStart.x, leftStart.y);
        if (roundedHeadCap) {
            addRoundedSegmentCap(path, startCenter, leftStart, rightStart, scale(startDirection, -1F), radius, turnAmount);
        } else {
            path.lineTo(rightStart.x, rightStart.y);
        }
        if (curved) {
            PointF rightStartControl = add(rightStart, scale(startDirection, controlLength));
            PointF rightEndControl = add(rightEnd, scale(endDirection, -controlLength));
            path.cubicTo(rightStartControl.x, rightStartControl.y, rightEndControl.x, rightEndControl.y, rightEnd.x, rightEnd.y);
            if (roundedTailCap) {
                addRoundedSegmentCap(path, endCenter, rightEnd, leftEnd, endDirection, radius, turnAmount);
            } else {
                path.lineTo(leftEnd.x, leftEnd.y);
            }
            PointF leftEndControl = add(leftEnd, scale(endDirection, -controlLength));
            PointF leftStartControl = add(leftStart, scale(startDirection, controlLength));
            path.cubicTo(leftEndControl.x, leftEndControl.y, leftStartControl.x, leftStartControl.y, leftStart.x, leftStart.y);
        } else {
            path.lineTo(rightEnd.x, rightEnd.y);
            if (roundedTailCap) {
                addRoundedSegmentCap(path, endCenter, rightEnd, leftEnd, endDirection, radius, turnAmount);
            } else {
                path.lineTo(leftEnd.x, leftEnd.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * A tap becomes a short nib mark laid across the fixed nib axis, with half-width clamped
     * between max(0.18 x penSize, 0.75) and half the pen size, plus a rounded front.
     */
    private Path createTapDotPath(PointF center) {
        float dotSize = pressureToRadius(lastPressure, null);
        dotSize = clamp(dotSize, Math.max(penSize * 0.18F, 0.75F), penSize * 0.50F);
        float nibLength = Math.max(dotSize * 1.28F, penSize * 0.42F);
        PointF direction = normalize(new PointF(-NIB_WIDE_AXIS.y, NIB_WIDE_AXIS.x));
        PointF normal = new PointF(-direction.y, direction.x);
        PointF start = add(center, scale(direction, -nibLength * 0.42F));
        PointF end = add(center, scale(direction, nibLength * 0.58F));
        PointF endLeft = offset(end, normal, dotSize);
        PointF endRight = offset(end, normal, -dotSize);

        Path nibPath = createNibPath(start, end, direction, normal, dotSize, nibLength, endLeft, endRight, 0.92F, false);
        Path roundCapPath = createForwardRoundCapPath(end, endLeft, endRight, direction, dotSize * 1.08F);
        return mergeLocalPaths(nibPath, roundCapPath);
    }

    /**
     * Half-moon cap: a quadratic from left to right bulging forward by 0.92 of the radius, at
     * least 0.18.
     */
    private static Path createForwardRoundCapPath(PointF center, PointF left, PointF right, PointF direction, float radius) {
        Path path = new Path();
        path.moveTo(left.x, left.y);
        PointF control = add(center, scale(direction, Math.max(radius * 0.92F, 0.18F)));
        path.quadTo(control.x, control.y, right.x, right.y);
        path.close();
        return path;
    }

    /**
     * Outline that runs from the left body end to the tip, around a rounded cap, back along the
     * right tip to the right body end. The cap peak is shifted toward the normal by the tip drop,
     * which gives the finish a slight hook.
     */
    private static Path createLaggedTailBodyPath(PointF bodyEndLeft, PointF bodyEndRight,
                                                 PointF tipLeft, PointF tipRight,
                                                 PointF bodyTipLeft, PointF bodyTipRight,
                                                 PointF direction, PointF normal,
                                                 float jawLength, float bodyTaper,
                                                 float tipLeftDrop) {
        PointF rightNormal = scale(normal, -1F);
        PointF leftTipControl = add(bodyEndLeft, scale(direction, jawLength * 0.14F));
        PointF leftTailControl = add(tipLeft, scale(direction, -jawLength * 0.10F));
        PointF leftTipOutControl = add(add(tipLeft, scale(direction, jawLength * 0.20F)),
                scale(normal, Math.max(tipLeftDrop * 0.22F, jawLength * 0.015F)));

        float capRadius = distance(bodyTipLeft, bodyTipRight) * 0.5F;
        capRadius = Math.max(capRadius, Math.max(jawLength * 0.08F, 0.12F));
        PointF capCenter = getCenterPoint(bodyTipLeft, bodyTipRight);
        PointF capLeft = add(capCenter, scale(normal, capRadius));
        PointF capRight = add(capCenter, scale(rightNormal, capRadius));
        PointF capLeftIn = add(capLeft, scale(direction, -capRadius * 0.42F));
        PointF capRightIn = add(capRight, scale(direction, -capRadius * 0.42F));
        PointF capPeak = add(capCenter, scale(direction, capRadius * 0.96F));
        capPeak = add(capPeak, scale(normal, Math.max(tipLeftDrop * 0.68F, capRadius * 0.20F)));

        // 0.5522848 is the standard Bezier handle ratio for approximating a quarter circle; the
        // cap uses it with uneven scaling, so the cap is only roughly circular.
        float kappa = 0.5522848F * capRadius;
        PointF leftCapControl1 = add(capLeft, scale(direction, kappa));
        PointF leftCapControl2 = add(capPeak, scale(normal, kappa * 0.74F));
        PointF rightCapControl1 = add(capPeak, scale(rightNormal, kappa * 0.50F));
        rightCapControl1 = add(rightCapControl1, scale(normal, kappa * 0.18F));
        PointF rightCapControl2 = add(capRight, scale(direction, kappa));

        PointF rightTipControl = add(add(tipRight, scale(direction, jawLength * 0.08F)),
                scale(rightNormal, Math.max(bodyTaper * 0.12F, jawLength * 0.015F)));
        PointF rightTipBackControl = add(tipRight, scale(direction, -jawLength * 0.34F));
        PointF rightTailControl = add(bodyEndRight, scale(direction, jawLength * 0.10F));

        Path path = new Path();
        path.moveTo(bodyEndLeft.x, bodyEndLeft.y);
        path.cubicTo(leftTipControl.x, leftTipControl.y, leftTailControl.x, leftTailControl.y, tipLeft.x, tipLeft.y);
        path.cubicTo(leftTipOutControl.x, leftTipOutControl.y, capLeftIn.x, capLeftIn.y, capLeft.x, capLeft.y);
        path.cubicTo(leftCapControl1.x, leftCapControl1.y, leftCapControl2.x, leftCapControl2.y, capPeak.x, capPeak.y);
        path.cubicTo(rightCapControl1.x, rightCapControl1.y, rightCapControl2.x, rightCapControl2.y, capRight.x, capRight.y);
        path.cubicTo(capRightIn.x, capRightIn.y, rightTipControl.x, rightTipControl.y, tipRight.x, tipRight.y);
        path.cubicTo(rightTipBackControl.x, rightTipBackControl.y, rightTailControl.x, rightTailControl.y, bodyEndRight.x, bodyEndRight.y);
        path.close();
        return path;
    }

    /**
     * Turns below 0.12 need no join; turns at or above FOLD_BACK_TURN_START use the fold-back
     * shape; everything in between uses a corner patch centred midway between the two centres.
     */
    private static Path createBodyJoinPath(PointF prevCenter, PointF currentCenter,
                                           PointF oldLeft, PointF oldRight,
                                           PointF newLeft, PointF newRight,
                                           PointF prevDirection, PointF direction,
                                           float prevRadius, float radius,
                                           float turnAmount) {
        if (turnAmount < 0.12F) {
            return null;
        }
        if (turnAmount >= FOLD_BACK_TURN_START) {
            return createFoldBackTurnPath(prevCenter, currentCenter, oldLeft, oldRight, newLeft, newRight, prevRadius, radius, turnAmount);
        }
        return createJoinPatch(getCenterPoint(prevCenter, currentCenter), oldLeft, oldRight, newLeft, newRight, Math.max(prevRadius, radius), prevDirection, direction, turnAmount);
    }

    /**
     * Unions the given paths, skipping nulls and empty ones; returns null if none are left. If a
     * union fails the path is appended instead, which still fills correctly under WINDING. The
     * first path is copied, so inputs are not modified.
     */
    private static Path mergeLocalPaths(Path... paths) {
        Path merged = null;
        for (Path path : paths) {
            if (path == null || path.isEmpty()) {
                continue;
            }
            if (merged == null) {
                merged = new Path(path);
                merged.setFillType(Path.FillType.WINDING);
                continue;
            }
            Path result = new Path();
            if (result.op(merged, path, Path.Op.UNION)) {
                merged = result;
                merged.setFillType(Path.FillType.WINDING);
            } else {
                merged.addPath(path);
            }
        }
        return merged;
    }

    /**
     * One copy goes into committedPaths, toDrawPath and the current draw list, so all three refer
     * to the same committed path.
     */
    private void addDrawPath(Path path) {
        path.setFillType(Path.FillType.WINDING);
        Path committed = new Path(path);
        committed.setFillType(Path.FillType.WINDING);
        committedPaths.add(committed);
        toDrawPath.addPath(committed);
        toDrawPath.setFillType(Path.FillType.WINDING);
        getCurrentToDrawPath().add(committed);
    }

    /**
     * Replaces the newest committed path with its union with patchPath and swaps it in the current
     * draw list as well; toDrawPath is rebuilt because paths appended to it cannot be removed one
     * by one.
     */
    private void mergeIntoLastCommittedPath(Path patchPath) {
        if (committedPaths.isEmpty()) {
            addDrawPath(patchPath);
            return;
        }
        Path base = committedPaths.remove(committedPaths.size() - 1);
        Path merged = mergeLocalPaths(base, patchPath);
        if (merged == null) {
            merged = new Path(base);
            merged.addPath(patchPath);
            merged.setFillType(Path.FillType.WINDING);
        }

        if (!getCurrentToDrawPath().isEmpty()) {
            getCurrentToDrawPath().remove(getCurrentToDrawPath().size() - 1);
        }
        committedPaths.add(merged);
        getCurrentToDrawPath().add(merged);
        rebuildToDrawPath();
    }

    /**
     * Unions the incoming path with every committed path that passes shouldMergeOverlap, scanning
     * from the newest. After each union the index is reset so the scan restarts from the end,
     * letting the grown path absorb paths it now overlaps. The result is appended to
     * committedPaths.
     */
    private Path absorbRecentOverlaps(Path incomingPath) {
        Path merged = new Path(incomingPath);
        merged.setFillType(Path.FillType.WINDING);
        for (int i = committedPaths.size() - 1; i >= 0; i--) {
            Path existing = committedPaths.get(i);
            Path intersection = new Path();
            if (!intersection.op(existing, merged, Path.Op.INTERSECT) || intersection.isEmpty()) {
                continue;
            }
            int ageFromEnd = committedPaths.size() - 1 - i;
            if (!shouldMergeOverlap(existing, merged, intersection, ageFromEnd)) {
                continue;
            }
            Path unionPath = new Path();
            if (unionPath.op(existing, merged, Path.Op.UNION)) {
                committedPaths.remove(i);
                merged = unionPath;
                merged.setFillType(Path.FillType.WINDING);
                i = committedPaths.size();
            }
        }
        committedPaths.add(merged);
        return merged;
    }

    /**
     * Decides from bounding boxes alone whether an overlap is a seam to fuse: tiny or thin
     * overlaps always merge; elongated overlaps near an edge merge with looser limits for the
     * newest paths; otherwise both bounds must be near an edge and the overlap small.
     */
    private boolean shouldMergeOverlap(Path existing, Path incoming, Path intersection, int ageFromEnd) {
        RectF existingBound = new RectF();
        existing.computeBounds(existingBound, true);
        RectF incomingBound = new RectF();
        incoming.computeBounds(incomingBound, true);
        RectF overlap = new RectF();
        intersection.computeBounds(overlap, true);

        float overlapWidth = overlap.width();
        float overlapHeight = overlap.height();
        float overlapArea = overlapWidth * overlapHeight;
        float overlapMin = Math.min(overlapWidth, overlapHeight);
        float overlapMax = Math.max(overlapWidth, overlapHeight);
        // Aspect ratio of the overlap box, with the short side held at 0.001 or more so a
        // zero-width overlap does not divide by zero.
        float overlapAspect = overlapMax / Math.max(overlapMin, 0.001F);
        float thinOverlap = Math.max(penSize * 0.56F, 0.50F);
        float edgeTolerance = Math.max(penSize * 0.60F, 0.58F);
        boolean nearExistingEdge = isNearBoundsEdge(overlap, existingBound, edgeTolerance);
        boolean nearIncomingEdge = isNearBoundsEdge(overlap, incomingBound, edgeTolerance);
        boolean nearSeam = nearExistingEdge || nearIncomingEdge;
        boolean recentSeam = ageFromEnd < RECENT_SEAM_WINDOW;

        if (overlapArea <= Math.max(penSize * penSize * 0.08F, 0.12F)) {
            return true;
        }
        if (overlapMin <= thinOverlap) {
            return true;
        }
        if (recentSeam && nearSeam && overlapAspect >= 1.4F && overlapMin <= thinOverlap * 2.6F) {
            return true;
        }
        if (nearSeam && overlapAspect >= 2.0F && overlapMin <= thinOverlap * 2.1F) {
            return true;
        }
        if (!recentSeam) {
            return nearExistingEdge && nearIncomingEdge && overlapAspect >= 1.8F
                    && overlapArea <= Math.max(penSize * penSize * 0.36F, 0.42F);
        }
        return nearExistingEdge
                && nearIncomingEdge
                && overlapArea <= Math.max(penSize * penSize * 0.68F, 0.82F);
    }

    /**
     * True when any side of the overlap box lies within tolerance of the same side of the source
     * bounds.
     */
    private static boolean isNearBoundsEdge(RectF overlap, RectF source, float tolerance) {
        return Math.abs(overlap.left - source.left) <= tolerance
                || Math.abs(overlap.top - source.top) <= tolerance
                || Math.abs(source.right - overlap.right) <= tolerance
                || Math.abs(source.bottom - overlap.bottom) <= tolerance;
    }

    /**
     * Recreates toDrawPath from committedPaths in order.
     */
    private void rebuildToDrawPath() {
        toDrawPath.reset();
        for (int i = 0; i < committedPaths.size(); i++) {
            toDrawPath.addPath(committedPaths.get(i));
        }
        toDrawPath.setFillType(Path.FillType.WINDING);
    }

    /**
     * True only when both sections have exactly three points and a previous edge choice exists.
     */
    private boolean hasValidEndSection() {
        return prevSection != null
                && lastSection != null
                && prevSection.length == 3
                && lastSection.length == 3
                && prevSection[0] != null
                && prevSection[1] != null
                && prevSection[2] != null
                && lastSection[0] != null
                && lastSection[1] != null
                && lastSection[2] != null
                && lastUsePointIndex1 != -1
                && lastUsePointIndex2 != -1;
    }

    /**
     * Closes the body after the last section: straight from the previous edge to the last edge,
     * then a cubic whose handles continue each side past the last section.
     */
    private static Path createEndingBodyPatch(PointF[] prev, PointF[] last, int index1, int index2) {
        PointF control1 = extendPoint(last[index1], prev[index1]);
        PointF control2 = extendPoint(last[index2], prev[index2]);

        Path path = new Path();
        path.moveTo(prev[index1].x, prev[index1].y);
        path.lineTo(prev[index2].x, prev[index2].y);
        path.lineTo(last[index2].x, last[index2].y);
        path.cubicTo(control2.x, control2.y, control1.x, control1.y, last[index1].x, last[index1].y);
        path.close();
        return path;
    }

    /**
     * Fills the wedge that opens on the outer side of a turn between old and new edge points.
     * Returns null when neither side moved by 0.35 or more and the turn is not a fold-back. Points
     * are pushed slightly away from the centre so the patch overlaps its neighbours and leaves no
     * hairline gap.
     */
    private static Path createJoinPatch(PointF center,
                                        PointF oldLeft, PointF oldRight,
                                        PointF newLeft, PointF newRight,
                                        float radius,
                                        PointF prevDirection, PointF direction,
                                        float cornerAmount) {
        if (oldLeft == null || oldRight == null || newLeft == null || newRight == null) {
            return null;
        }
        boolean foldBack = prevDirection != null && direction != null && cornerAmount >= FOLD_BACK_TURN_START;
        float leftGap = distance(oldLeft, newLeft);
        float rightGap = distance(oldRight, newRight);
        if (leftGap < 0.35F && rightGap < 0.35F && !foldBack) {
            return null;
        }

        // cornerRatio ramps from turn 0.18 to about 0.90 and scales the overlap, which is held
        // between 0.08 and max(0.34, 22% of the radius).
        float cornerRatio = smoothStep(clamp((cornerAmount - 0.18F) / 0.71999997F, 0F, 1F));
        float overlap = clamp(radius * (foldBack ? 0.12F : 0.055F + cornerRatio * 0.08F), 0.08F, Math.max(0.34F, radius * 0.22F));
        PointF oldLeftBase = moveAwayFromCenter(center, oldLeft, overlap * 0.18F);
        PointF oldRightBase = moveAwayFromCenter(center, oldRight, overlap * 0.18F);
        PointF newLeftExtended = moveAwayFromCenter(center, newLeft, overlap);
        PointF newRightExtended = moveAwayFromCenter(center, newRight, overlap);
        // The side whose edge point moved further is the outside of the turn; its control is
        // pushed out by 0.92 of the overlap while the inside one barely moves.
        boolean outerLeft = leftGap >= rightGap;
        PointF leftControl = createJoinControl(center, oldLeftBase, newLeftExtended, outerLeft ? overlap * 0.92F : overlap * 0.16F);
        PointF rightControl = createJoinControl(center, newRightExtended, oldRightBase, outerLeft ? overlap * 0.16F : overlap * 0.92F);
        boolean roundedOuterCorner = cornerAmount >= OUTER_ARC_START_TURN && cornerAmount <= OUTER_ARC_MAX_TURN;

        Path path = new Path();
        // For a fold-back the patch runs inner old, inner new (pulled toward the centre), outer
        // new, outer old (bulged outward by 18% of the radius).
        if (foldBack) {
            PointF innerOldBase = outerLeft ? oldRightBase : oldLeftBase;
            PointF innerNewBase = outerLeft ? newRightExtended : newLeftExtended;
            PointF outerOldBase = outerLeft ? oldLeftBase : oldRightBase;
            PointF outerNewBase = outerLeft ? newLeftExtended : newRightExtended;
            PointF innerControl = moveTowardCenter(center, getCenterPoint(innerOldBase, innerNewBase), overlap * 0.72F);
            PointF outerControl = moveAwayFromCenter(center, getCenterPoint(outerOldBase, outerNewBase), radius * 0.18F);
            path.moveTo(innerOldBase.x, innerOldBase.y);
            path.quadTo(innerControl.x, innerControl.y, innerNewBase.x, innerNewBase.y);
            path.lineTo(outerNewBase.x, outerNewBase.y);
            path.quadTo(outerControl.x, outerControl.y, outerOldBase.x, outerOldBase.y);
            path.close();
            return path;
        }

        if (leftGap < 0.35F && rightGap < 0.35F) {
            return path;
        }

        if (outerLeft) {
            path.moveTo(oldRightBase.x, oldRightBase.y);
            path.quadTo(rightControl.x, rightControl.y, newRightExtended.x, newRightExtended.y);
            path.lineTo(newLeftExtended.x, newLeftExtended.y);
            if (roundedOuterCorner) {
                addRoundedOuterArc(path, newLeftExtended, oldLeftBase, direction, prevDirection, center, radius, cornerAmount, true);
            } else {
                path.quadTo(leftControl.x, leftControl.y, oldLeftBase.x, oldLeftBase.y);
            }
        } else {
            path.moveTo(oldLeftBase.x, oldLeftBase.y);
            path.quadTo(leftControl.x, leftControl.y, newLeftExtended.x, newLeftExtended.y);
            path.lineTo(newRightExtended.x, newRightExtended.y);
            if (roundedOuterCorner) {
                addRoundedOuterArc(path, newRightExtended, oldRightBase, direction, prevDirection, center, radius, cornerAmount, false);
            } else {
                path.quadTo(rightControl.x, rightControl.y, oldRightBase.x, oldRightBase.y);
            }
        }
        path.close();
        return path;
    }

    /**
     * Outer-corner cubic from startExtended to endBase: handles follow each side's direction for
     * up to 0.90 of the radius and are pulled toward a midpoint bulged away from the centre, so
     * the arc grows rounder as the turn sharpens.
     */
    private static void addRoundedOuterArc(Path path,
                                           PointF startExtended,
                                           PointF endBase,
                                           PointF direction,
                                           PointF prevDirection,
                                           PointF center,
                                           float radius,
                                           float cornerAmount,
                                           boolean leftSide) {
        float arcRatio = clamp((cornerAmount - OUTER_ARC_START_TURN) / (OUTER_ARC_MAX_TURN - OUTER_ARC_START_TURN), 0F, 1F);
        float handle = clamp(radius * (0.48F + arcRatio * 0.34F), radius * 0.34F, radius * 0.90F);
        float bulge = clamp(radius * (0.12F + arcRatio * 0.20F), radius * 0.10F, radius * 0.36F);
        PointF oldControl = add(endBase, scale(prevDirection, handle));
        PointF newControl = add(startExtended, scale(direction, -handle));
        PointF arcMid = getCenterPoint(startExtended, endBase);
        arcMid = moveAwayFromCenter(center, arcMid, bulge);
        PointF oldArc = lerp(oldControl, arcMid, 0.36F);
        PointF newArc = lerp(newControl, arcMid, 0.36F);
        if (leftSide) {
            path.cubicTo(newArc.x, newArc.y, oldArc.x, oldArc.y, endBase.x, endBase.y);
        } else {
            path.cubicTo(newArc.x, newArc.y, oldArc.x, oldArc.y, endBase.x, endBase.y);
        }
    }

    /**
     * Ends the current subpath segment with a quadratic to "to" whose control lies capDepth beyond
     * the centre along the outward direction. At turn 0.42 with radius 4 the depth is 4 x 0.52 =
     * 2.08, rising to 0.86 of the radius at a full reversal.
     */
    private static void addRoundedSegmentCap(Path path,
                                             PointF center,
                                             PointF from,
                                             PointF to,
                                             PointF capOutwardDirection,
                                             float radius,
                                             float turnAmount) {
        float capRatio = clamp((turnAmount - TURN_BACK_CAP_START) / 0.58F, 0F, 1F);
        float capDepth = clamp(radius * (0.52F + capRatio * 0.34F), radius * 0.34F, radius * 0.98F);
        PointF capMid = add(center, scale(capOutwardDirection, capDepth));
        path.quadTo(capMid.x, capMid.y, to.x, to.y);
    }

    /**
     * Teardrop for near reversals: the outer side is a cubic bulged well outward, the inner side a
     * quadratic pulled toward the centre, and the tip between the two new edge points is rounded
     * outward.
     */
    private static Path createFoldBackTurnPath(PointF prevCenter, PointF currentCenter,
                                               PointF oldLeft, PointF oldRight,
                                               PointF newLeft, PointF newRight,
                                               float prevRadius, float radius,
                                               float cornerAmount) {
        float leftGap = distance(oldLeft, newLeft);
        float rightGap = distance(oldRight, newRight);
        boolean outerLeft = leftGap >= rightGap;
        PointF outerStart = outerLeft ? oldLeft : oldRight;
        PointF outerEnd = outerLeft ? newLeft : newRight;
        PointF innerStart = outerLeft ? oldRight : oldLeft;
        PointF innerEnd = outerLeft ? newRight : newLeft;
        PointF center = getCenterPoint(prevCenter, currentCenter);
        float useRadius = Math.max(prevRadius, radius);
        float outerBulge = useRadius * (0.88F + cornerAmount * 0.42F);
        float innerPull = useRadius * (0.48F + cornerAmount * 0.14F);
        float tipBulge = clamp(useRadius * (0.34F + cornerAmount * 0.26F), useRadius * 0.22F, useRadius * 0.62F);

        PointF outerMid = getCenterPoint(outerStart, outerEnd);
        outerMid = moveAwayFromCenter(center, outerMid, outerBulge);
        PointF outerControl1 = lerp(outerStart, outerMid, 0.74F);
        PointF outerControl2 = lerp(outerEnd, outerMid, 0.74F);
        PointF innerMid = getCenterPoint(innerStart, innerEnd);
        innerMid = moveTowardCenter(center, innerMid, innerPull);
        PointF tipMid = getCenterPoint(innerEnd, outerEnd);
        tipMid = moveAwayFromCenter(center, tipMid, tipBulge);

        Path path = new Path();
        if (outerLeft) {
            path.moveTo(innerStart.x, innerStart.y);
            path.quadTo(innerMid.x, innerMid.y, innerEnd.x, innerEnd.y);
            path.quadTo(tipMid.x, tipMid.y, outerEnd.x, outerEnd.y);
            path.cubicTo(outerControl2.x, outerControl2.y, outerControl1.x, outerControl1.y, outerStart.x, outerStart.y);
        } else {
            path.moveTo(outerStart.x, outerStart.y);
            path.cubicTo(outerControl1.x, outerControl1.y, outerControl2.x, outerControl2.y, outerEnd.x, outerEnd.y);
            path.quadTo(tipMid.x, tipMid.y, innerEnd.x, innerEnd.y);
            path.quadTo(innerMid.x, innerMid.y, innerStart.x, innerStart.y);
        }
        path.close();
        return path;
    }

    /**
     * Averages the two normals into a join normal; a degenerate average falls back to the new
     * normal.
     */
    private static PointF getJoinNormal(PointF lastNormal, PointF normal) {
        if (lastNormal == null) {
            return normal;
        }
        if (lastNormal.x * normal.x + lastNormal.y * normal.y < -0.35F) {
            // Nearly opposite normals keep the previous one.
            return lastNormal;
        }
        PointF mid = new PointF(lastNormal.x + normal.x, lastNormal.y + normal.y);
        if (mid.length() < 0.001F) {
            return normal;
        }
        return normalize(mid);
    }

    /**
     * Draws the stroke head: a rounded blob around start, shifted toward the negative normal, with
     * flat bottom and top sides sweeping to the given end edge points. canvasReverse traces the
     * same outline in the opposite order.
     */
    private static Path createNibPath(PointF start, PointF end, PointF direction, PointF normal,
                                      float endRadius, float distance, PointF leftEnd, PointF rightEnd, float roundness,
                                      boolean canvasReverse) {
        PointF leftNormal = scale(normal, -1F);
        // The head blob radius is kept between 1.12 times the end radius and the body radius times
        // roundness, with a floor of 1.10 before that clamp.
        float bodyRadius = Math.max(endRadius * 1.16F, distance * 0.38F);
        float roundHeadRadius = clamp(Math.max(1.10F, endRadius * 1.26F * roundness), endRadius * 1.12F, bodyRadius * roundness);
        float controlLength = Math.min(distance * 1.08F, endRadius * 5.6F);
        PointF headTopShift = scale(leftNormal, roundHeadRadius * 0.16F);

        PointF topBackControl = add(add(pointOnVector(start, direction, -roundHeadRadius * 0.52F), scale(leftNormal, roundHeadRadius * 0.74F)), headTopShift);
        PointF topFrontControl = add(add(pointOnVector(start, direction, -roundHeadRadius * 0.04F), scale(normal, roundHeadRadius * 0.72F)), headTopShift);
        PointF roundHeadFront = add(pointOnVector(start, direction, roundHeadRadius * 0.58F), headTopShift);
        PointF roundHeadBottom = add(roundHeadFront, scale(normal, roundHeadRadius * 1.10F));
        PointF roundHeadTop = add(pointOnVector(roundHeadFront, direction, roundHeadRadius * 0.44F), scale(leftNormal, roundHeadRadius * 0.68F));
        PointF headBottomControlA = add(pointOnVector(topBackControl, direction, -roundHeadRadius * 0.44F), scale(leftNormal, roundHeadRadius * 0.20F));
        PointF headBottomControlB = add(pointOnVector(topFrontControl, direction, -roundHeadRadius * 0.70F), scale(leftNormal, roundHeadRadius * 0.10F));
        PointF rightHeadBottomControl = add(pointOnVector(topFrontControl, direction, -roundHeadRadius * 0.04F), scale(normal, roundHeadRadius * 0.18F));
        PointF flatBottomEnd = add(add(pointOnVector(start, direction, Math.min(distance * 0.76F, roundHeadRadius * 2.5F)), scale(normal, roundHeadRadius * 1.02F)), headTopShift);
        PointF flatBottomControl1 = add(roundHeadBottom, scale(direction, controlLength * 0.52F));
        PointF flatBottomControl2 = add(flatBottomEnd, scale(direction, -controlLength * 0.34F));
        PointF bottomEnd = add(flatBottomEnd, scale(direction, controlLength * 0.58F));
        PointF leftEndControl = add(leftEnd, scale(direction, -controlLength * 0.58F));
        PointF rightEndControl = add(rightEnd, scale(direction, -controlLength * 0.50F));
        PointF topFlatControl1 = add(roundHeadTop, scale(direction, controlLength * 0.50F));
        PointF topFlatControl2 = add(add(roundHeadTop, scale(direction, -roundHeadRadius * 0.72F)), scale(leftNormal, roundHeadRadius * 0.02F));
        PointF topEndControl = add(add(topBackControl, scale(direction, roundHeadRadius * 0.72F)), scale(leftNormal, roundHeadRadius * 0.02F));

        Path path = new Path();
        if (canvasReverse) {
            path.moveTo(leftEnd.x, leftEnd.y);
            path.cubicTo(leftEndControl.x, leftEndControl.y, bottomEnd.x, bottomEnd.y, flatBottomEnd.x, flatBottomEnd.y);
            path.cubicTo(flatBottomControl2.x, flatBottomControl2.y, flatBottomControl1.x, flatBottomControl1.y, roundHeadBottom.x, roundHeadBottom.y);
            path.quadTo(rightHeadBottomControl.x, rightHeadBottomControl.y, topFrontControl.x, topFrontControl.y);
            path.cubicTo(headBottomControlB.x, headBottomControlB.y, headBottomControlA.x, headBottomControlA.y, topBackControl.x, topBackControl.y);
            path.cubicTo(topEndControl.x, topEndControl.y, topFlatControl2.x, topFlatControl2.y, roundHeadTop.x, roundHeadTop.y);
            path.cubicTo(topFlatControl1.x, topFlatControl1.y, rightEndControl.x, rightEndControl.y, rightEnd.x, rightEnd.y);
        } else {
            path.moveTo(topBackControl.x, topBackControl.y);
            path.cubicTo(headBottomControlA.x, headBottomControlA.y, headBottomControlB.x, headBottomControlB.y, topFrontControl.x, topFrontControl.y);
            path.quadTo(rightHeadBottomControl.x, rightHeadBottomControl.y, roundHeadBottom.x, roundHeadBottom.y);
            path.cubicTo(flatBottomControl1.x, flatBottomControl1.y, flatBottomControl2.x, flatBottomControl2.y, flatBottomEnd.x, flatBottomEnd.y);
            path.cubicTo(bottomEnd.x, bottomEnd.y, leftEndControl.x, leftEndControl.y, leftEnd.x, leftEnd.y);
            path.lineTo(rightEnd.x, rightEnd.y);
            path.cubicTo(rightEndControl.x, rightEndControl.y, topFlatControl1.x, topFlatControl1.y, roundHeadTop.x, roundHeadTop.y);
            path.cubicTo(topFlatControl2.x, topFlatControl2.y, topEndControl.x, topEndControl.y, topBackControl.x, topBackControl.y);
        }
        path.close();
        return path;
    }

    /**
     * Cubic Bezier whose inner control points lie controlLength along the start direction and back
     * along the end direction; at t = 0.5 the four weights are 1/8, 3/8, 3/8, 1/8.
     */
    private static PointF cubicHermitePoint(PointF start, PointF end, PointF startDirection, PointF endDirection,
                                            float controlLength, float t) {
        PointF control1 = add(start, scale(startDirection, controlLength));
        PointF control2 = add(end, scale(endDirection, -controlLength));
        float oneMinus = 1F - t;
        float a = oneMinus * oneMinus * oneMinus;
        float b = 3F * oneMinus * oneMinus * t;
        float c = 3F * oneMinus * t * t;
        float d = t * t * t;
        return new PointF(
                start.x * a + control1.x * b + control2.x * c + end.x * d,
                start.y * a + control1.y * b + control2.y * c + end.y * d);
    }

    /**
     * Normalised derivative of the same curve; if it vanishes, the chord from start to end is used
     * so a direction is always returned.
     */
    private static PointF cubicHermiteDirection(PointF start, PointF end, PointF startDirection, PointF endDirection,
                                                float controlLength, float t) {
        PointF control1 = add(start, scale(startDirection, controlLength));
        PointF control2 = add(end, scale(endDirection, -controlLength));
        float oneMinus = 1F - t;
        PointF derivative = new PointF(
                3F * oneMinus * oneMinus * (control1.x - start.x)
                        + 6F * oneMinus * t * (control2.x - control1.x)
                        + 3F * t * t * (end.x - control2.x),
                3F * oneMinus * oneMinus * (control1.y - start.y)
                        + 6F * oneMinus * t * (control2.y - control1.y)
                        + 3F * t * t * (end.y - control2.y));
        if (derivative.length() < 0.001F) {
            derivative = new PointF(end.x - start.x, end.y - start.y);
        }
        return normalize(derivative);
    }

    /**
     * A zero vector normalises to (1, 0) instead of producing NaN.
     */
    private static PointF normalize(PointF point) {
        float length = point.length();
        if (length == 0F) {
            return new PointF(1F, 0F);
        }
        return new PointF(point.x / length, point.y / length);
    }

    private static PointF offset(PointF point, PointF vector, float length) {
        return new PointF(point.x + vector.x * length, point.y + vector.y * length);
    }

    private static PointF pointOnVector(PointF start, PointF vector, float length) {
        return new PointF(start.x + vector.x * length, start.y + vector.y * length);
    }

    private static PointF add(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    private static PointF scale(PointF point, float scale) {
        return new PointF(point.x * scale, point.y * scale);
    }

    /**
     * Euclidean distance between two points.
     */
    private static float distance(PointF a, PointF b) {
        return PointF.length(b.x - a.x, b.y - a.y);
    }

    private static PointF getCenterPoint(PointF a, PointF b) {
        return new PointF((a.x + b.x) * 0.5F, (a.y + b.y) * 0.5F);
    }

    /**
     * Overlap length for a join: zero below a turn of 0.18, otherwise growing with the turn and
     * clamped between 0.08 and max(0.18, 22% of the radius).
     */
    private static float resolveJoinOverlap(float radius, PointF prevDirection, PointF direction) {
        if (prevDirection == null || direction == null) {
            return 0F;
        }
        float corner = resolveTurnAmount(prevDirection, direction);
        if (corner < 0.18F) {
            return 0F;
        }
        float cornerRatio = (corner - 0.18F) / 0.82F;
        return clamp(radius * (0.03F + cornerRatio * 0.14F), 0.08F, Math.max(0.18F, radius * 0.22F));
    }

    /**
     * Extra width for the outer edge at a corner. Example radius 4 and turn 0.6: boost (0.4 / 0.8)
     * x 0.22 = 0.11, so 4 x 0.19 = 0.76, within the 0.10 to 1.36 range.
     */
    private static float resolveCornerBoost(float radius, PointF prevDirection, PointF direction) {
        if (prevDirection == null || direction == null) {
            return 0F;
        }
        float corner = resolveTurnAmount(prevDirection, direction);
        if (corner < 0.20F) {
            return 0F;
        }
        float boost = ((corner - 0.20F) / 0.80F) * 0.22F;
        return clamp(radius * (0.08F + boost), 0.10F, Math.max(0.22F, radius * 0.34F));
    }

    /**
     * Maps the angle between two unit directions to 0..1: 0 for the same direction, 0.5 for a
     * right angle, 1 for a full reversal. The dot product is clamped so rounding cannot leave that
     * range.
     */
    private static float resolveTurnAmount(PointF prevDirection, PointF direction) {
        if (prevDirection == null || direction == null) {
            return 0F;
        }
        float dot = clamp(prevDirection.x * direction.x + prevDirection.y * direction.y, -1F, 1F);
        return (1F - dot) * 0.5F;
    }

    /**
     * Moves point along the ray from centre by amount, and a negative amount moves it inward; a
     * null centre, zero amount or point at the centre leaves it unchanged.
     */
    private static PointF moveAwayFromCenter(PointF center, PointF point, float amount) {
        if (center == null || amount == 0F) {
            return point;
        }
        PointF vector = new PointF(point.x - center.x, point.y - center.y);
        float length = vector.length();
        if (length < 0.001F) {
            return point;
        }
        return new PointF(point.x + vector.x / length * amount, point.y + vector.y / length * amount);
    }

    private static PointF moveTowardCenter(PointF center, PointF point, float amount) {
        return moveAwayFromCenter(center, point, -amount);
    }

    /**
     * Control point at the midpoint of two points, pushed away from the centre by toCenter.
     */
    private static PointF createJoinControl(PointF center, PointF point1, PointF point2, float toCenter) {
        PointF mid = getCenterPoint(point1, point2);
        return moveAwayFromCenter(center, mid, toCenter);
    }

    private static PointF lerp(PointF p1, PointF p2, float ratio) {
        return new PointF(p1.x + (p2.x - p1.x) * ratio, p1.y + (p2.y - p1.y) * ratio);
    }

    /**
     * Reflects p2 through p1, giving a point as far beyond p1 as p2 is behind it.
     */
    private static PointF extendPoint(PointF p1, PointF p2) {
        return new PointF(p1.x + (p1.x - p2.x), p1.y + (p1.y - p2.y));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps to 0..1 and applies 3x^2 - 2x^3, which eases in and out; 0.25 maps to 0.156 and 0.5
     * to 0.5.
     */
    private static float smoothStep(float value) {
        float x = clamp(value, 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /**
     * Grows the rectangle by size on all four sides, in place.
     */
    private static void expand(RectF rectF, float size) {
        rectF.left -= size;
        rectF.right += size;
        rectF.top -= size;
        rectF.bottom += size;
    }

    /**
     * Holder for the patches and chosen edge indices built by createSegmentResult; either extra
     * patch may be null.
     */
    private static class SegmentResult {
        final Path mainPath;
        final Path connectionPath;
        final Path joinPath;
        final int prevIndex1;
        final int prevIndex2;
        final int lastIndex1;
        final int lastIndex2;

        SegmentResult(Path mainPath, Path connectionPath, Path joinPath,
                      int prevIndex1, int prevIndex2, int lastIndex1, int lastIndex2) {
            this.mainPath = mainPath;
            this.connectionPath = connectionPath;
            this.joinPath = joinPath;
            this.prevIndex1 = prevIndex1;
            this.prevIndex2 = prevIndex2;
            this.lastIndex1 = lastIndex1;
            this.lastIndex2 = lastIndex2;
        }
    }
}
