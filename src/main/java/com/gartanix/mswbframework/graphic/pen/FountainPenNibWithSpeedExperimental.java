/*
 * Turns a sequence of pen points into filled Android Path pieces for one calligraphic stroke whose
 * width follows writing speed, nib angle and turns. moveTo anchors the stroke at the pen-down
 * point. Each lineTo drops tiny moves, eases the point through a spring-like follower and derives
 * a radius. It then appends either the opening nib shape or a body ribbon with an optional turn
 * connector. end closes the stroke with a three-piece tail, or with a round dot when no body was
 * drawn. The many last* fields carry state between calls, so calls must run moveTo, any number of
 * lineTo, then end or endWithPoint, with clear resetting everything between strokes.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 速度感知版钢笔笔尖。
 * <p>
 * 按书写速度调整笔画宽度，对落点做平滑跟随，并逐段拼接笔画路径。
 */
public class FountainPenNibWithSpeedExperimental extends Pen {

    /**
     * 笔尖宽边方向的角度。
     */
    private static final float NIB_ANGLE_RADIANS = (float) Math.toRadians(-42.0);
    /**
     * Unit vector along the nib's wide edge. resolveAngleRatio projects the stroke direction onto
     * it, so travel along this axis gives the widest radius and travel across it the narrowest.
     */
    private static final PointF NIB_WIDE_AXIS = new PointF(
            (float) Math.cos(NIB_ANGLE_RADIANS),
            (float) Math.sin(NIB_ANGLE_RADIANS));

    /**
     * Default pressure is used whenever no timing is available. Speed-derived pressure runs from
     * MAX_PRESSURE at rest down to MIN_PRESSURE at full speed, and hardware pressure is clamped
     * into the same range.
     */
    private static final float DEFAULT_PRESSURE = 0.55f;
    private static final float MIN_PRESSURE = 0.25f;
    private static final float MAX_PRESSURE = 0.85f;
    /**
     * lineTo ignores moves shorter than this, both for raw input and for the modeled point; end
     * uses 35% of it (about 0.26) as the smallest gap worth a tail.
     */
    private static final float MIN_DISTANCE = 0.75f;
    /**
     * The base radius is penSize * 0.5 * 0.30, so a pen size of 10 gives a base radius of 1.5
     * before any factors are applied.
     */
    private static final float VISUAL_RADIUS_SCALE = 0.30f;

    /**
     * A smoothed velocity at or below SPEED_START counts as standing still. The speed ratio
     * reaches 1 at SPEED_START + SPEED_RANGE = 0.96, measured in distance * 1.55 per eventTime
     * unit.
     */
    private static final float SPEED_START = 0.08f;
    private static final float SPEED_RANGE = 0.88f;

    /**
     * Spring-follower tuning for resolveModeledPoint. Stiffness rises from 0.22 to 0.46 as the gap
     * to the raw point grows, and drag from 0.52 to 0.60; half of the drag is applied to the
     * carried velocity.
     */
    private static final float MODEL_STIFFNESS = 0.22f;
    private static final float MODEL_CATCH_UP = 0.24f;
    private static final float MODEL_DRAG = 0.52f;
    private static final float TURN_BACK_CAP_START = 0.42f;
    /**
     * Before the first body segment, the modeled point must be at least max(penSize * 0.85,
     * targetRadius * 2.2) from the pen-down point.
     */
    private static final float MIN_START_DISTANCE_FACTOR = 0.85f;

    /**
     * In shouldMergeOverlap, the three most recently committed pieces count as recent neighbours
     * and get looser merge rules.
     */
    private static final int RECENT_SEAM_WINDOW = 3;
    /**
     * Turn amounts between these bounds get a rounded outer arc in createJoinPatch.
     * addRoundedOuterArc also maps this span onto 0..1 to scale its curve.
     */
    private static final float OUTER_ARC_START_TURN = 0.18f;
    private static final float OUTER_ARC_MAX_TURN = 0.52f;

    /**
     * In createSmoothPatch, a tangent intersection farther than this from the start vertex is
     * rejected in favour of a cubic curve.
     */
    private static final float MAX_CONTROL_DISTANCE = 6f;

    /**
     * Every finished piece of the current stroke, in drawing order. getRenderPaths hands out this
     * list itself, and mergeIntoLastCommittedPath replaces its last element.
     */
    private final ArrayList<Path> committedPaths = new ArrayList<>();
    /**
     * Three-point cross sections and chosen edge indices. moveTo, lineTo and clear reset them, and
     * hasValidEndSection and createSegmentResult read them.
     */
    private PointF[] prevSection = new PointF[3];
    private PointF[] lastSection = new PointF[3];
    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;
    private int lastPlUsePointIndex1 = -1;
    private int lastPlUsePointIndex2 = -1;
    /**
     * lastPoint is the modeled center where the last geometry ended. lastRawPoint is the latest
     * raw input, and it also advances when lineTo draws nothing because the modeled point moved
     * too little.
     */
    private PointF lastPoint;
    private PointF lastRawPoint;
    /**
     * lastDirection is the unit direction of the last drawn piece. lastNormal is that direction
     * turned a quarter turn as (-y, x), and it marks the left side.
     */
    private PointF lastDirection;
    private PointF lastNormal;
    /**
     * Outline points at lastPoint where the next ribbon starts, so consecutive pieces share their
     * edges.
     */
    private PointF lastLeftPoint;
    private PointF lastRightPoint;
    /**
     * A value of 0 means no timestamp is known yet. resolvePressure then skips speed, and
     * resolveModeledPoint assumes a 16-unit step.
     */
    private long lastEventTime;
    private float lastRadius;
    /**
     * Low-pass filtered pressure, moved toward each new target by resolveRadius.
     */
    private float lastPressure = DEFAULT_PRESSURE;
    /**
     * Smoothed speed and its 0..1 ratio. moveTo leaves both as they are, so only clear sets them
     * back to 0.
     */
    private float lastVelocity;
    private float lastSpeedRatio;
    /**
     * Highest recent speed ratio, decaying by 0.8% per sample. The tail compares it with the
     * current ratio to detect slowing down.
     */
    private float peakSpeedRatio;
    /**
     * Smoothed 0..1 amount of slowing or stalling, built in resolvePressure. resolvePhaseRatio
     * reads it to widen the stroke.
     */
    private float decelerationMemory;
    /**
     * Sum of modeled segment lengths since moveTo. Several factors use it to fade effects in over
     * the first few pen sizes of travel.
     */
    private float strokeDistance;
    /**
     * Smallest radius produced so far in the stroke. The tail widens when the latest radius has
     * recovered above it.
     */
    private float narrowestStrokeRadius;
    /**
     * Set after the opening nib is drawn, so that the first body piece is unioned into the nib
     * instead of being committed separately.
     */
    private boolean pendingNibMerge;
    /**
     * Position and velocity of the spring follower that trails the raw input once a body exists.
     */
    private PointF modeledPoint;
    private PointF modeledVelocity;
    /**
     * moved marks a started stroke, hasBody marks that visible geometry exists, and ended stops
     * end from running twice.
     */
    private boolean moved;
    private boolean hasBody;
    private boolean ended;
    private float penSize;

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
        lastRadius = 0f;
        lastPressure = DEFAULT_PRESSURE;
        lastVelocity = 0f;
        lastSpeedRatio = 0f;
        peakSpeedRatio = 0f;
        decelerationMemory = 0f;
        strokeDistance = 0f;
        narrowestStrokeRadius = 0f;
        pendingNibMerge = false;
        modeledPoint = null;
        modeledVelocity = null;
        moved = false;
        hasBody = false;
        ended = false;
        committedPaths.clear();
    }

    @Override
    public int getType() {
        return 16;
    }

    @Override
    public List<Path> getRenderPaths() {
        return committedPaths;
    }

    @Override
    public boolean isEmpty() {
        return !moved;
    }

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
        // Setting the timestamp before resolvePressure makes the timing test fail on this call, so
        // the first pressure is the default 0.55 with a speed target of 0.
        lastEventTime = penPoint.eventTime;
        peakSpeedRatio = 0f;
        decelerationMemory = 0f;
        strokeDistance = 0f;
        // The follower starts on the pen-down point with zero velocity.
        modeledPoint = new PointF(lastPoint.x, lastPoint.y);
        modeledVelocity = new PointF();
        lastPressure = resolvePressure(penPoint, 0f);
        // lastDirection was cleared above, so this radius uses the neutral angle factor 0.92 and
        // no turn widening.
        lastRadius = pressureToRadius(lastPressure);
        narrowestStrokeRadius = lastRadius;
        pendingNibMerge = false;

        RectF rectF = new RectF(lastPoint.x, lastPoint.y, lastPoint.x, lastPoint.y);
        expand(rectF, penSize);
        return rectF;
    }

    @Override
    public RectF lineTo(PenPoint penPoint) {
        if (penPoint == null || penPoint.point == null) {
            return null;
        }

        // A lineTo without a started stroke is treated as the pen-down.
        if (!moved || lastPoint == null) {
            return moveTo(penPoint);
        }

        PointF rawPoint = new PointF(penPoint.point.x, penPoint.point.y);
        // Once a body exists, raw travel is measured from the previous raw input. Before that it
        // is measured from the pen-down point, so small moves add up toward the start distance.
        PointF rawSegmentStart = lastRawPoint != null ? lastRawPoint : lastPoint;
        float rawDistance = hasBody ? distance(rawSegmentStart, rawPoint) : distance(lastPoint, rawPoint);
        // Jitter is dropped without touching any state, so the next sample is measured from the
        // same anchor.
        if (rawDistance < MIN_DISTANCE) {
            return new RectF(rawPoint.x, rawPoint.y, rawPoint.x + 1f, rawPoint.y + 1f);
        }

        // Before the body starts, this returns the raw point itself. After that it returns a
        // trailing, smoothed position.
        PointF point = resolveModeledPoint(rawPoint, penPoint.eventTime, hasBody);
        float distance = distance(lastPoint, point);
        // The modeled point has already advanced. Storing the raw point keeps the next raw
        // distance short, so slow drags still feed the follower.
        if (distance < MIN_DISTANCE) {
            lastRawPoint = rawPoint;
            return new RectF(point.x, point.y, point.x + 1f, point.y + 1f);
        }

        PointF direction = normalize(new PointF(point.x - lastPoint.x, point.y - lastPoint.y));
        PointF normal = new PointF(-direction.y, direction.x);
        // Speed comes from raw travel, not modeled travel, so smoothing cannot hide how fast the
        // pen is moving.
        float targetRadius = resolveRadius(penPoint, rawDistance, direction);
        // The radius shrinks faster than it grows. For example, a last radius of 1.2 and a target
        // of 0.8 give 0.8 * 0.34 + 1.2 * 0.66 = 1.064.
        float radiusFollow = targetRadius < lastRadius ? 0.34f : 0.18f;
        float radius = hasBody
                ? (targetRadius * radiusFollow + lastRadius * (1f - radiusFollow))
                : targetRadius;

        // Opening segment: the nib head and first body are drawn as one shape.
        if (!hasBody) {
            // With penSize 10 and target radius 1.0, the limit is max(8.5, 2.2) = 8.5. Nothing is
            // drawn until the pen is that far from the down point, and lastPoint stays there in
            // the meantime.
            float minStartDistance = Math.max(penSize * MIN_START_DISTANCE_FACTOR, targetRadius * 2.2f);
            if (distance < minStartDistance) {
                lastRawPoint = rawPoint;
                return new RectF(rawPoint.x, rawPoint.y, rawPoint.x + 1f, rawPoint.y + 1f);
            }

            // The opening radius is capped at the base visual radius, so fast starts cannot begin
            // wider than the base stroke.
            float startRadius = Math.min(targetRadius, getVisualBaseRadius());
            // The left edge sits at 90% of the radius and the right at full radius, with a high
            // slant of 0.78 for the opening cross-section.
            PointF[] startProfile = createBiasedProfile(
                    point,
                    direction,
                    normal,
                    startRadius * 0.90f,
                    startRadius,
                    0.78f);
            PointF leftPoint = startProfile[0];
            PointF rightPoint = startProfile[1];
            // 首段只在拉开起始间距后才生成。
            Path path = createNibPath(lastPoint, point, direction, normal, startRadius, distance, leftPoint, rightPoint, 1f, false);
            // Committed now so the nib is visible. The next body piece is unioned into it through
            // pendingNibMerge.
            addDrawPath(path);

            RectF rectF = new RectF();
            path.computeBounds(rectF, true);
            prevSection = new PointF[3];
            lastSection = new PointF[3];
            lastUsePointIndex1 = -1;
            lastUsePointIndex2 = -1;
            lastPlUsePointIndex1 = -1;
            lastPlUsePointIndex2 = -1;
            lastPoint = point;
            lastDirection = direction;
            lastNormal = normal;
            lastRadius = startRadius;
            lastLeftPoint = leftPoint;
            lastRightPoint = rightPoint;
            lastRawPoint = rawPoint;
            lastEventTime = penPoint.eventTime;
            hasBody = true;
            ended = false;
            strokeDistance += distance;
            pendingNibMerge = true;
            expand(rectF, penSize);
            return rectF;
        }

        // 0 for straight travel, 0.5 for a right angle, 1 for a full reversal.
        float turnAmount = resolveTurnAmount(lastDirection, direction);
        // The segment's own direction lags the new heading, which softens corners.
        PointF bodyDirection = resolveBodyDirection(lastDirection, direction, turnAmount);
        PointF bodyNormal = new PointF(-bodyDirection.y, bodyDirection.x);
        // The sign of this cross product tells which side is on the outside of the turn; that side
        // alone gets the corner boost.
        float crossTurn = lastDirection.x * bodyDirection.y - lastDirection.y * bodyDirection.x;

        // For radius 1.0 and turn 0.5, the boost is 1 * (0.08 + 0.375 * 0.22) = 0.1625, which
        // scaled by 0.42 gives about 0.068 extra on the outer edge.
        float cornerBoost = resolveCornerBoost(Math.max(lastRadius, radius), lastDirection, bodyDirection);
        cornerBoost *= 0.42f;
        float leftRadius = radius + (crossTurn > 0f ? cornerBoost : 0f);
        float rightRadius = radius + (crossTurn < 0f ? cornerBoost : 0f);
        // Faster, straighter motion slants the cross-section more.
        float profileFlow = resolveProfileFlow(turnAmount, lastSpeedRatio);
        PointF[] profile = createBiasedProfile(
                point,
                bodyDirection,
                bodyNormal,
                leftRadius,
                rightRadius,
                profileFlow);
        PointF leftPoint = profile[0];
        PointF rightPoint = profile[1];

        // Ribbon from the previous edge points to the new ones, using the previous direction for
        // its start tangent.
        Path bodyPath = createBodyRibbonPath(
                lastPoint,
                point,
                lastLeftPoint,
                lastRightPoint,
                leftPoint,
                rightPoint,
                lastDirection,
                bodyDirection,
                lastRadius,
                radius,
                turnAmount);

        // A connector appears only on sharp turns and returns null otherwise.
        Path connector = createBodyJoinPath(
                lastPoint,
                point,
                lastLeftPoint,
                lastRightPoint,
                leftPoint,
                rightPoint,
                lastDirection,
                bodyDirection,
                lastRadius,
                radius,
                turnAmount);

        // Fallback dirty rectangle used when no geometry came out.
        RectF rectF = new RectF(point.x, point.y, point.x + 1f, point.y + 1f);

        // The ribbon and connector are unioned into one piece to limit the number of committed
        // paths.
        Path localPath = mergeLocalPaths(bodyPath, connector);
        if (localPath != null) {
            // The first body piece after the nib is unioned into the nib's committed path, so the
            // opening stroke stays one shape.
            if (pendingNibMerge) {
                mergeIntoLastCommittedPath(localPath);
                pendingNibMerge = false;
            } else {
                addDrawPath(localPath);
            }
            localPath.computeBounds(rectF, true);
        }

        prevSection = new PointF[3];
        lastSection = new PointF[3];
        lastUsePointIndex1 = -1;
        lastUsePointIndex2 = -1;
        lastPlUsePointIndex1 = -1;
        lastPlUsePointIndex2 = -1;
        lastPoint = point;
        lastDirection = bodyDirection;
        lastNormal = bodyNormal;
        lastRadius = radius;
        lastLeftPoint = leftPoint;
        lastRightPoint = rightPoint;
        lastRawPoint = rawPoint;
        lastEventTime = penPoint.eventTime;
        hasBody = true;
        ended = false;
        strokeDistance += distance;
        expand(rectF, penSize);
        return rectF;
    }

    @Override
    public void end() {
        // Runs at most once per stroke and does nothing before moveTo.
        if (ended || lastPoint == null) {
            return;
        }

        // No body means the pen never travelled far enough, so a round dot marks the tap.
        if (!hasBody) {
            Path path = createTapDotPath(lastPoint);
            if (path != null && !path.isEmpty()) {
                addDrawPath(path);
                hasBody = true;
            }
            ended = true;
            return;
        }

        if (lastDirection == null || lastNormal == null) {
            return;
        }

        // The modeled center trails the real input, so the tail runs from lastPoint out to the
        // last raw position to close that gap.
        PointF finalTarget = lastRawPoint != null ? lastRawPoint : lastPoint;
        // When the lag is under about 0.26, no tail is added.
        if (distance(lastPoint, finalTarget) < MIN_DISTANCE * 0.35f) {
            ended = true;
            return;
        }

        PointF targetDirection = normalize(new PointF(finalTarget.x - lastPoint.x, finalTarget.y - lastPoint.y));
        // The tail heads 64% along the old direction and 36% toward the target, so it bends only
        // gently.
        PointF tailDirection = normalize(add(scale(lastDirection, 0.64f), scale(targetDirection, 0.36f)));
        PointF tailNormal = new PointF(-tailDirection.y, tailDirection.x);
        float directionAlignment = clamp(lastDirection.x * targetDirection.x + lastDirection.y * targetDirection.y, -1f, 1f);
        // The fling factor is 1 when the speed ratio is at least 0.44 and the target lies within
        // about 25 degrees of the travel direction (cosine at least 0.9). It is 0 below a speed
        // ratio of 0.18 or a cosine of 0.5.
        float flingFactor = smoothStep(clamp((lastSpeedRatio - 0.18f) / 0.26f, 0f, 1f))
                * smoothStep(clamp((directionAlignment - 0.5f) / 0.4f, 0f, 1f));
        float decelFactor = clamp((peakSpeedRatio - lastSpeedRatio) / 0.42f, 0f, 1f);
        float taperFactor = clamp(
                decelerationMemory * 0.72f
                        + smoothStep(decelFactor) * 0.18f
                        + (1f - smoothStep(lastSpeedRatio)) * 0.26f,
                0f,
                1f);

        // The tail widens only when the last radius has recovered above the narrowest one and the
        // stroke is longer than 1.4 pen sizes. With penSize 10, tailLift runs from 0.2 up to 1.0.
        float liftWindow = smoothStep(clamp((lastRadius - narrowestStrokeRadius) / Math.max(penSize * 0.08f, 0.06f), 0f, 1f));
        float distanceRecovery = smoothStep(clamp((strokeDistance - penSize * 1.4f) / Math.max(penSize * 2.8f, 1.6f), 0f, 1f));
        float liftFactor = liftWindow * distanceRecovery;
        float tailLift = penSize * (0.02f + liftFactor * 0.08f);

        // The tail centers sit at 42% and about 78 to 86% of the way to the final point.
        float step1 = 0.42f;
        float step2 = 0.78f + flingFactor * 0.08f;

        PointF center1 = lerp(lastPoint, finalTarget, step1);
        PointF center2 = lerp(lastPoint, finalTarget, step2);
        PointF finalCenter = finalTarget;

        // Radii grow slightly toward the tail's end, more on the left than on the right.
        float radius1Left = lastRadius + tailLift * 0.22f;
        float radius1Right = lastRadius + tailLift * 0.12f;
        float radius2Left = lastRadius + tailLift * (0.50f + flingFactor * 0.18f);
        float radius2Right = lastRadius + tailLift * (0.32f + flingFactor * 0.10f);

        // The slant grows along the tail, pushing the left edge forward and the right edge back
        // more each step.
        float bias1 = 0.62f + flingFactor * 0.10f;
        float bias2 = 0.68f + flingFactor * 0.08f;
        float bias3 = 0.76f + flingFactor * 0.12f;
        float bias4 = 0.82f + flingFactor * 0.18f;

        // Used only as a fallback when no previous edge points exist.
        PointF firstSection[] = createBiasedProfile(lastPoint, tailDirection, tailNormal, lastRadius, lastRadius * 0.92f, bias1);
        PointF lastLeft = lastLeftPoint != null ? lastLeftPoint : firstSection[0];
        PointF lastRight = lastRightPoint != null ? lastRightPoint : firstSection[1];
        PointF secondSection[] = createBiasedProfile(center1, tailDirection, tailNormal, radius1Left, radius1Right, bias2);
        PointF thirdSection[] = createBiasedProfile(center2, tailDirection, tailNormal, radius2Left, radius2Right, bias3);
        // The last section faces the target direction but keeps the third section's radii.
        PointF fourthSection[] = createBiasedProfile(finalCenter, targetDirection, tailNormal, radius2Left, radius2Right, bias4);
        float secondRadius = (radius1Left + radius1Right) * 0.5f;
        float thirdRadius = (radius2Left + radius2Right) * 0.5f;

        // Three chained ribbons with a turn of 0, so each cap uses its base rounding. They are
        // unioned into one committed piece.
        Path path0 = createBodyRibbonPath(lastPoint, center1, lastLeft, lastRight, secondSection[0], secondSection[1], lastDirection, tailDirection, lastRadius, secondRadius, 0f);
        Path path1 = createBodyRibbonPath(center1, center2, secondSection[0], secondSection[1], thirdSection[0], thirdSection[1], tailDirection, tailDirection, secondRadius, thirdRadius, 0f);
        Path path2 = createBodyRibbonPath(center2, finalCenter, thirdSection[0], thirdSection[1], fourthSection[0], fourthSection[1], tailDirection, targetDirection, thirdRadius, thirdRadius, 0f);
        addDrawPath(mergeLocalPaths(path0, path1, path2));

        ended = true;
    }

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
    public void setPenSize(float size) {
        penSize = size;
    }

    @Override
    public float getPressureSize() {
        return 0f;
    }

    @Override
    public void setPressureSize(float size) {
    }

    @Override
    public RectF getBound() {
        RectF boundRectF = new RectF();
        toDrawPath.computeBounds(boundRectF, true);
        boundRectF.left -= penSize;
        boundRectF.right += penSize;
        boundRectF.top -= penSize;
        boundRectF.bottom += penSize;
        return boundRectF;
    }

    /**
     * Smooths the pressure target and turns it into a radius. A falling pressure blends 0.30 and a
     * rising one 0.24; for example, 0.55 rising toward 0.85 becomes 0.622. It also records the
     * narrowest radius, where 0 or less means none has been recorded yet.
     */
    private float resolveRadius(PenPoint penPoint, float distance, PointF direction) {
        float targetPressure = resolvePressure(penPoint, distance);
        float blend = targetPressure < lastPressure ? 0.30f : 0.24f;
        lastPressure = lastPressure * (1f - blend) + targetPressure * blend;
        float radius = pressureToRadius(lastPressure, direction);
        if (narrowestStrokeRadius <= 0f) {
            narrowestStrokeRadius = radius;
        } else {
            narrowestStrokeRadius = Math.min(narrowestStrokeRadius, radius);
        }
        return radius;
    }

    /**
     * Returns a pressure from pen speed, blended with hardware pressure when present. It also
     * updates lastVelocity, lastSpeedRatio, peakSpeedRatio and decelerationMemory, so each call
     * changes later results.
     */
    private float resolvePressure(PenPoint penPoint, float distance) {
        float velocityPressure = DEFAULT_PRESSURE;
        float targetSpeedRatio = 0f;
        // A move of 0.9 pen sizes or more counts as a full segment, and longer moves make the
        // velocity respond faster.
        float segmentBlend = clamp(distance / Math.max(penSize * 0.9f, 1f), 0f, 1f);
        // Without a known earlier time, or with a non-increasing timestamp, the speed target stays
        // 0 and the pressure stays at the default.
        if (lastEventTime > 0L && penPoint.eventTime > lastEventTime) {
            float dt = Math.max(1f, penPoint.eventTime - lastEventTime);
            // A move of 6 over 16 time units gives 6 * 1.55 / 16 ≈ 0.58. The first measured sample
            // is taken as is.
            float instantVelocity = distance * 1.55f / dt;
            if (lastVelocity == 0f) {
                lastVelocity = instantVelocity;
            } else {
                // Speeding up blends 0.24 to 0.36 of the new value; slowing down blends only 0.12
                // to 0.16, so width recovers more gradually.
                float accelBlend = instantVelocity > lastVelocity
                        ? segmentBlend * 0.12f + 0.24f
                        : segmentBlend * 0.04f + 0.12f;
                lastVelocity = lastVelocity * (1f - accelBlend) + instantVelocity * accelBlend;
            }

            if (lastVelocity <= SPEED_START) {
                targetSpeedRatio = 0f;
                velocityPressure = MAX_PRESSURE;
            } else {
                // A velocity of 0.52 gives (0.52 - 0.08) / 0.88 = 0.5, smoothStep keeps 0.5, and
                // 0.5^0.92 ≈ 0.528. The pressure is then 0.85 - 0.528 * 0.6 ≈ 0.53.
                targetSpeedRatio = clamp((lastVelocity - SPEED_START) / SPEED_RANGE, 0f, 1f);
                targetSpeedRatio = (float) Math.pow(smoothStep(targetSpeedRatio), 0.92);
                velocityPressure = MAX_PRESSURE - targetSpeedRatio * (MAX_PRESSURE - MIN_PRESSURE);
            }
        }

        // The ratio rises with 0.24 to 0.34 of the target and falls with 0.14 of it.
        float speedBlend = targetSpeedRatio > lastSpeedRatio ? (0.24f + segmentBlend * 0.10f) : 0.14f;
        lastSpeedRatio = lastSpeedRatio * (1f - speedBlend) + targetSpeedRatio * speedBlend;
        peakSpeedRatio = Math.max(peakSpeedRatio * 0.992f, targetSpeedRatio);
        // The taper target is the larger of two gates. The first is a drop from the peak speed,
        // active only after about 0.28 to 1.4 pen sizes of travel and a peak above 0.08. The
        // second is a near stall below a ratio of 0.28 after half a pen size, weighted at 0.46.
        float travelFactor = clamp((strokeDistance - penSize * 0.28f) / Math.max(penSize * 1.15f, 0.8f), 0f, 1f);
        float peakFactor = clamp((peakSpeedRatio - 0.08f) / 0.28f, 0f, 1f);
        float decelFactor = clamp((peakSpeedRatio - targetSpeedRatio) / 0.34f, 0f, 1f);
        float decelGate = smoothStep(decelFactor) * travelFactor * peakFactor;
        float stallFactor = clamp((0.28f - targetSpeedRatio) / 0.16f, 0f, 1f);
        float terminalDistanceFactor = clamp((strokeDistance - penSize * 0.50f) / Math.max(penSize * 0.90f, 0.70f), 0f, 1f);
        float terminalStallGate = smoothStep(stallFactor) * terminalDistanceFactor;
        float taperTarget = Math.max(decelGate, terminalStallGate * 0.46f);
        float memoryBlend = taperTarget > decelerationMemory ? 0.18f : 0.10f;
        decelerationMemory = decelerationMemory * (1f - memoryBlend) + taperTarget * memoryBlend;

        // Hardware pressure contributes only 12%. For example, a speed pressure of 0.533 with a
        // hardware value clamped to 0.85 gives 0.469 + 0.102 ≈ 0.571.
        if (penPoint.pressure != null) {
            float hardwarePressure = clamp(penPoint.pressure, MIN_PRESSURE, MAX_PRESSURE);
            return velocityPressure * 0.88f + hardwarePressure * 0.12f;
        }
        return velocityPressure;
    }

    private float pressureToRadius(float pressure) {
        // Uses the last body direction. That direction is null at pen-down, which gives the
        // neutral angle and turn factors.
        return pressureToRadius(pressure, lastDirection);
    }

    /**
     * The radius is the base radius times pressure, angle, speed, turn and phase factors, kept
     * between max(0.24, 18% of base) and 98% of base. With penSize 10, pressure 0.85 and a start
     * phase of 1.1, 1.5 * 0.937 * 1.1 ≈ 1.55 is clamped to 1.47.
     */
    private float pressureToRadius(float pressure, PointF direction) {
        float baseRadius = getVisualBaseRadius();
        float pressureFactor = 0.58f + pressure * 0.42f;
        float angleFactor = resolveAngleRatio(direction);
        float speedCurve = smoothStep(lastSpeedRatio);
        float speedFactor = 1f - speedCurve * resolveSpeedImpact();
        float turnFactor = resolveTurnRatio(direction, speedCurve);
        float phaseFactor = resolvePhaseRatio(direction);
        float radius = baseRadius * pressureFactor * angleFactor * speedFactor * turnFactor * phaseFactor;
        float minRadius = Math.max(0.24f, baseRadius * 0.18f);
        float maxRadius = baseRadius * 0.98f;
        return clamp(radius, minRadius, maxRadius);
    }

    private float resolveSpeedImpact() {
        // Speed barely thins the stroke at first (impact 0.08) and thins it fully (0.96) once the
        // stroke is about 2.7 pen sizes long.
        float strokeFactor = clamp((strokeDistance - penSize * 0.42f) / Math.max(penSize * 2.3f, 1.2f), 0f, 1f);
        return smoothStep(strokeFactor) * 0.88f + 0.08f;
    }

    private float resolvePhaseRatio(PointF direction) {
        // The stroke starts up to 10% wider. This fades over about 1.05 pen sizes of travel, or
        // earlier once the speed ratio passes about 0.32.
        float introFactor = clamp(strokeDistance / Math.max(penSize * 1.05f, 1.5f), 0f, 1f);
        float slowFactor = clamp((lastSpeedRatio - SPEED_START) / 0.24f, 0f, 1f);
        introFactor = smoothStep(Math.max(introFactor, slowFactor));
        float startRatio = 1f + (1f - introFactor) * 0.10f;
        float straightGate = 1f;
        if (direction != null && lastDirection != null) {
            float turnFactor = clamp((resolveTurnAmount(lastDirection, direction) - 0.14f) / 0.56f, 0f, 1f);
            straightGate -= turnFactor * 0.36f;
        }
        // The end widens by up to 18% from the deceleration memory, or 10% when moving slowly
        // after 0.75 pen sizes. Sharp turns cut this widening by up to 36%.
        float lowSpeedRecovery = smoothStep(clamp((0.30f - lastSpeedRatio) / 0.18f, 0f, 1f))
                * clamp((strokeDistance - penSize * 0.75f) / Math.max(penSize * 1.2f, 0.8f), 0f, 1f);
        float tailRatio = 1f + Math.max(decelerationMemory * 0.18f, 0.10f * lowSpeedRecovery) * straightGate;
        return startRatio * tailRatio;
    }

    /**
     * A spring-damper that trails the raw point once the body exists. Before that it jumps to the
     * raw point and clears its velocity, so the opening segment starts exactly where the pen
     * moved.
     */
    private PointF resolveModeledPoint(PointF rawPoint, long eventTime, boolean bodyStarted) {
        if (modeledPoint == null) {
            modeledPoint = new PointF(rawPoint.x, rawPoint.y);
        }
        if (modeledVelocity == null) {
            modeledVelocity = new PointF();
        }
        if (!bodyStarted) {
            modeledPoint = new PointF(rawPoint.x, rawPoint.y);
            modeledVelocity.set(0f, 0f);
            return modeledPoint;
        }

        // Without timing, a 16-unit step is assumed. The step factor is clamped to 0.75 to 2.4 so
        // irregular timing cannot overshoot.
        float dt = lastEventTime > 0L ? Math.max(1f, eventTime - lastEventTime) : 16f;
        float dtFactor = clamp(dt / 16f, 0.75f, 2.4f);
        PointF toRaw = new PointF(rawPoint.x - modeledPoint.x, rawPoint.y - modeledPoint.y);
        float gap = toRaw.length();
        // A larger gap stiffens the spring. With penSize 10 and a gap of 4, catchFactor is 0.25,
        // stiffness 0.28 and damping 0.54, so a resting follower moves 1.12 toward the raw point.
        float catchFactor = clamp(gap / Math.max(penSize * 1.6f, 1.2f), 0f, 1f);
        float stiffness = MODEL_STIFFNESS + MODEL_CATCH_UP * catchFactor;
        float damping = clamp(MODEL_DRAG + catchFactor * 0.08f, 0f, 0.88f);

        modeledVelocity.x = modeledVelocity.x * (1f - damping * 0.5f) + toRaw.x * stiffness * dtFactor;
        modeledVelocity.y = modeledVelocity.y * (1f - damping * 0.5f) + toRaw.y * stiffness * dtFactor;

        PointF candidate = new PointF(
                modeledPoint.x + modeledVelocity.x * dtFactor,
                modeledPoint.y + modeledVelocity.y * dtFactor);

        // The follower is never left more than max(1.15 pen sizes, 1.4) behind. It is pulled onto
        // that limit and loses 22% of its velocity so it does not overshoot.
        float maxGap = Math.max(penSize * 1.15f, 1.4f);
        float candidateGap = distance(candidate, rawPoint);
        if (candidateGap > maxGap) {
            float correction = clamp((candidateGap - maxGap) / candidateGap, 0f, 1f);
            candidate = lerp(candidate, rawPoint, correction);
            modeledVelocity.x *= 0.78f;
            modeledVelocity.y *= 0.78f;
        }
        modeledPoint = candidate;
        return candidate;
    }

    /**
     * Ranges from 0.92 across the nib axis to 1.0 along it, in either direction. A dot product of
     * 0.5 gives 0.92 + 0.5^0.7 * 0.08 ≈ 0.97, and a null direction gives 0.92.
     */
    private float resolveAngleRatio(PointF direction) {
        if (direction == null) {
            return 0.92f;
        }

        float alignedWidth = Math.abs(direction.x * NIB_WIDE_AXIS.x + direction.y * NIB_WIDE_AXIS.y);
        return 0.92f + (float) Math.pow(alignedWidth, 0.70) * 0.08f;
    }

    /**
     * Widens by up to 12% on turns, reaching full effect at a turn amount of 0.5. The effect is
     * weaker at speed (down to 42%) and early in the stroke (down to 72%).
     */
    private float resolveTurnRatio(PointF direction, float speedFactor) {
        if (direction == null || lastDirection == null) {
            return 1f;
        }

        float turnAmount = resolveTurnAmount(lastDirection, direction);
        float turnFactor = smoothStep(clamp((turnAmount - 0.08f) / 0.42f, 0f, 1f));
        float speedTighten = 1f - speedFactor * 0.58f;
        float phaseTighten = smoothStep(clamp(strokeDistance / Math.max(penSize * 1.8f, 1.2f), 0f, 1f)) * 0.28f + 0.72f;
        return 1f + 0.12f * turnFactor * speedTighten * phaseTighten;
    }

    /**
     * Bends the previous direction toward the new one by 30% on straight runs and by up to 72% at
     * turns of 0.42 or more. A right angle thus gives 0.28 old plus 0.72 new, normalized; if the
     * two cancel out, the new direction is used.
     */
    private static PointF resolveBodyDirection(PointF lastDirection, PointF newDirection, float turnAmount) {
        if (lastDirection == null) {
            return newDirection;
        }

        float propagation = smoothStep(clamp(turnAmount / 0.42f, 0f, 1f));
        float blend = 0.30f + propagation * 0.42f;
        PointF blended = add(
                scale(lastDirection, 1f - blend),
                scale(newDirection, blend));
        if (blended.length() < 0.001f) {
            return newDirection;
        }

        return normalize(blended);
    }

    private float resolveProfileFlow(float turnAmount, float speedRatio) {
        // The slant runs from 0.42 at rest to 0.70 at full speed and is cut by up to 22% on turns,
        // within 0.34 to 0.78.
        float flow = 0.42f + smoothStep(speedRatio) * 0.28f;
        float turnRelease = 1f - smoothStep(clamp((turnAmount - 0.12f) / 0.48f, 0f, 1f)) * 0.22f;
        return clamp(flow * turnRelease, 0.34f, 0.78f);
    }

    /**
     * Builds a slanted cross-section: the left point is pushed forward along the direction and the
     * right point backward, like a tilted nib edge. With a factor of 0.78 the forward push is
     * about 0.70 of the left radius and the backward push about 1.20 of the right radius.
     */
    private static PointF[] createBiasedProfile(PointF center, PointF direction, PointF normal,
            float leftRadius, float rightRadius, float varietyFactor) {
        float leadingScale = 0.34f + varietyFactor * 0.46f;
        float trailingScale = 0.64f + varietyFactor * 0.72f;
        PointF leftPoint = add(
                add(center, scale(direction, leftRadius * leadingScale)),
                scale(normal, leftRadius));
        PointF rightPoint = add(
                add(center, scale(direction, -rightRadius * trailingScale)),
                scale(normal, -rightRadius));
        return new PointF[]{leftPoint, rightPoint};
    }

    /**
     * Three-point triangular section around the center, shifted a little to the right and then
     * pushed 0.35 outward from the center.
     */
    private PointF[] createBodySection(PointF center, PointF direction, float radius) {
        PointF normal = new PointF(-direction.y, direction.x);
        PointF right = scale(normal, -1f);
        PointF left = normal;
        PointF midAlign = scale(right, radius * 0.14f);

        PointF p0 = add(add(pointOnVector(center, direction, -radius * 0.44f), scale(right, radius * 0.84f)), midAlign);
        PointF p1 = add(add(pointOnVector(center, direction, radius * 0.08f), scale(left, radius * 1.02f)), midAlign);
        PointF p2 = add(add(pointOnVector(center, direction, radius * 0.36f), scale(right, radius * 0.64f)), midAlign);

        p0 = moveAwayFromCenter(center, p0, 0.35f);
        p1 = moveAwayFromCenter(center, p1, 0.35f);
        p2 = moveAwayFromCenter(center, p2, 0.35f);
        return new PointF[]{p0, p1, p2};
    }

    /**
     * Pairs points by index, so the second array must be at least as long as the first.
     */
    private PointF[] averageSection(PointF[] first, PointF[] second) {
        PointF[] averaged = new PointF[first.length];
        for (int i = 0; i < averaged.length; i++) {
            averaged[i] = getCenterPoint(first[i], second[i]);
        }
        return averaged;
    }

    /**
     * Picks the facing edges between consecutive sections and joins them with a crossing or a
     * smooth patch. It adds closure triangles when the edge changes or the turn exceeds 0.35, and
     * returns null when no full edge pair is found.
     */
    private SegmentResult createSegmentResult(PointF[] previousSection, PointF[] currentSection, PointF[] nextSection, float turnAmount) {
        int[] prevIndex = getSelectedLineIndex(previousSection, currentSection);
        int[] currentIndex = getSelectedLineIndex(currentSection, nextSection);

        if (prevIndex[0] == -1 || prevIndex[1] == -1 || currentIndex[0] == -1 || currentIndex[1] == -1) {
            return null;
        }

        Path mainPath;
        if (isLineCross(previousSection[prevIndex[0]], previousSection[prevIndex[1]],
                nextSection[currentIndex[0]], nextSection[currentIndex[1]])) {
            mainPath = createCrossPatch(previousSection, currentSection, nextSection, prevIndex, currentIndex);
        } else {
            mainPath = createSmoothPatch(previousSection, currentSection, nextSection, prevIndex, currentIndex);
        }
        if (mainPath == null) {
            return null;
        }

        Path previousClosurePath = null;
        if (lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1 &&
                !isSameEdge(lastUsePointIndex1, lastUsePointIndex2, prevIndex[0], prevIndex[1])) {
            previousClosurePath = createExpandedSectionPatch(previousSection, 0f);
        }

        Path currentClosurePath = null;
        boolean changedEdge = prevIndex[0] != currentIndex[0] || prevIndex[1] != currentIndex[1];
        if (changedEdge || turnAmount > 0.35f) {
            float expansion = turnAmount > 0.58f ? 0.48f : 0.24f;
            currentClosurePath = createExpandedSectionPatch(currentSection, expansion);
        }

        return new SegmentResult(mainPath, previousClosurePath, currentClosurePath, prevIndex[0], prevIndex[1], currentIndex[0], currentIndex[1]);
    }

    /**
     * Joins the previous edge to the next one with quadratic curves bent by the middle section's
     * matching points. The cross product orientation decides which ends pair up.
     */
    private Path createCrossPatch(PointF[] prevSection, PointF[] midSection, PointF[] nextSection, int[] prevIndex, int[] currentIndex) {
        Path path = new Path();
        PointF p0 = prevSection[prevIndex[0]];
        PointF p1 = prevSection[prevIndex[1]];
        PointF q0 = nextSection[currentIndex[0]];
        PointF q1 = nextSection[currentIndex[1]];
        PointF cp0 = midSection[prevIndex[0]];
        PointF cp1 = midSection[prevIndex[1]];

        PointF vectorA = new PointF(p1.x - p0.x, p1.y - p0.y);
        PointF vectorB = new PointF(q0.x - p0.x, q0.y - p0.y);
        boolean clockwise = (vectorA.x * vectorB.y - vectorA.y * vectorB.x) < 0f;

        if (clockwise) {
            path.moveTo(p0.x, p0.y);
            path.quadTo(cp0.x, cp0.y, q1.x, q1.y);
            path.lineTo(p1.x, p1.y);
            path.quadTo(cp1.x, cp1.y, q0.x, q0.y);
        } else {
            path.moveTo(p0.x, p0.y);
            path.quadTo(cp0.x, cp0.y, q0.x, q0.y);
            path.lineTo(p1.x, p1.y);
            path.quadTo(cp1.x, cp1.y, q1.x, q1.y);
        }

        path.close();
        return path;
    }

    /**
     * Each side uses the crossing of its two tangent lines as a quadratic control. It falls back
     * to a cubic through the middle points when those lines are nearly parallel or the crossing is
     * over 6 away.
     */
    private Path createSmoothPatch(PointF[] prevSection, PointF[] midSection, PointF[] nextSection, int[] prevIndex, int[] currentIndex) {
        PointF c0 = getIntersectionPoint(prevSection[prevIndex[0]], midSection[prevIndex[0]],
                midSection[currentIndex[0]], nextSection[currentIndex[0]]);
        PointF c1 = getIntersectionPoint(prevSection[prevIndex[1]], midSection[prevIndex[1]],
                midSection[currentIndex[1]], nextSection[currentIndex[1]]);

        boolean useCubic0 = c0 == null || distance(c0, prevSection[prevIndex[0]]) > MAX_CONTROL_DISTANCE;
        boolean useCubic1 = c1 == null || distance(c1, prevSection[prevIndex[1]]) > MAX_CONTROL_DISTANCE;

        Path path = new Path();
        path.moveTo(prevSection[prevIndex[0]].x, prevSection[prevIndex[0]].y);
        path.lineTo(prevSection[prevIndex[1]].x, prevSection[prevIndex[1]].y);
        if (useCubic1) {
            path.cubicTo(midSection[prevIndex[1]].x, midSection[prevIndex[1]].y,
                    midSection[currentIndex[1]].x, midSection[currentIndex[1]].y,
                    nextSection[currentIndex[1]].x, nextSection[currentIndex[1]].y);
        } else {
            path.quadTo(c1.x, c1.y, nextSection[currentIndex[1]].x, nextSection[currentIndex[1]].y);
        }
        path.lineTo(nextSection[currentIndex[0]].x, nextSection[currentIndex[0]].y);
        if (useCubic0) {
            path.cubicTo(midSection[currentIndex[0]].x, midSection[currentIndex[0]].y,
                    midSection[prevIndex[0]].x, midSection[prevIndex[0]].y,
                    prevSection[prevIndex[0]].x, prevSection[prevIndex[0]].y);
        } else {
            path.quadTo(c0.x, c0.y, prevSection[prevIndex[0]].x, prevSection[prevIndex[0]].y);
        }
        path.close();
        return path;
    }

    /**
     * Checks the three edges 0-1, 1-2 and 2-0 in turn. An edge is kept when the next section's
     * vertex lies on its negative cross-product side, and the kept edges are folded into one pair;
     * for example, when only edges 0-1 and 1-2 pass, the result is (0, 2). The result stays -1
     * when none pass.
     */
    private int[] getSelectedLineIndex(PointF[] prevSection, PointF[] nextSection) {
        int[] index = new int[]{-1, -1};

        PointF prevVector = new PointF(prevSection[1].x - prevSection[0].x, prevSection[1].y - prevSection[0].y);
        PointF nextVector = new PointF(nextSection[0].x - prevSection[0].x, nextSection[0].y - prevSection[0].y);
        if (prevVector.x * nextVector.y - prevVector.y * nextVector.x < 0f) {
            index[0] = 0;
            index[1] = 1;
        }

        prevVector = new PointF(prevSection[2].x - prevSection[1].x, prevSection[2].y - prevSection[1].y);
        nextVector = new PointF(nextSection[1].x - prevSection[1].x, nextSection[1].y - prevSection[1].y);
        if (prevVector.x * nextVector.y - prevVector.y * nextVector.x < 0f) {
            if (index[0] == -1) {
                index[0] = 1;
                index[1] = 2;
            } else {
                index[0] = 0;
                index[1] = 2;
            }
        }

        prevVector = new PointF(prevSection[0].x - prevSection[2].x, prevSection[0].y - prevSection[2].y);
        nextVector = new PointF(nextSection[2].x - prevSection[2].x, nextSection[2].y - prevSection[2].y);
        if (prevVector.x * nextVector.y - prevVector.y * nextVector.x < 0f) {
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

    private boolean isSameEdge(int sharedIndex1, int sharedIndex2, int newIndex1, int newIndex2) {
        return (sharedIndex1 == newIndex1 && sharedIndex2 == newIndex2) ||
                (sharedIndex1 == newIndex2 && sharedIndex2 == newIndex1);
    }

    /**
     * Intersects the line through p1 and cp1 with the line through p2 and cp2. It returns null
     * when they are nearly parallel, and the intersection may lie beyond either pair.
     */
    private static PointF getIntersectionPoint(PointF p1, PointF cp1, PointF p2, PointF cp2) {
        float denominator = (cp1.x - p1.x) * (cp2.y - p2.y) - (cp1.y - p1.y) * (cp2.x - p2.x);
        if (Math.abs(denominator) < 0.001f) {
            return null;
        }
        float numerator = (p2.x - p1.x) * (cp2.y - p2.y) - (p2.y - p1.y) * (cp2.x - p2.x);
        float t = numerator / denominator;
        return new PointF(p1.x + t * (cp1.x - p1.x), p1.y + t * (cp1.y - p1.y));
    }

    private static boolean isLineCross(PointF a, PointF b, PointF c, PointF d) {
        return linesIntersect(a, b, c, d);
    }

    /**
     * A bounding-box rejection followed by the straddle test. A zero cross product counts as
     * crossing, so touching segments intersect.
     */
    private static boolean linesIntersect(PointF a, PointF b, PointF c, PointF d) {
        float minAX = Math.min(a.x, b.x);
        float maxAX = Math.max(a.x, b.x);
        float minAY = Math.min(a.y, b.y);
        float maxAY = Math.max(a.y, b.y);
        float minCX = Math.min(c.x, d.x);
        float maxCX = Math.max(c.x, d.x);
        float minCY = Math.min(c.y, d.y);
        float maxCY = Math.max(c.y, d.y);

        if (maxAX < minCX || maxAY < minCY || minAX > maxCX || minAY > maxCY) {
            return false;
        }

        return cross(c, b, a) * cross(b, d, a) >= 0f &&
                cross(a, d, c) * cross(d, b, c) >= 0f;
    }

    private static float cross(PointF p1, PointF p2, PointF p3) {
        return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
    }

    /**
     * Triangle whose corners are pushed away from the centroid by the expansion; 0 keeps the
     * section as is.
     */
    private static Path createExpandedSectionPatch(PointF[] section, float expansion) {
        PointF center = new PointF(
                (section[0].x + section[1].x + section[2].x) / 3f,
                (section[0].y + section[1].y + section[2].y) / 3f);
        PointF p0 = moveAwayFromCenter(center, section[0], expansion);
        PointF p1 = moveAwayFromCenter(center, section[1], expansion);
        PointF p2 = moveAwayFromCenter(center, section[2], expansion);

        Path path = new Path();
        path.moveTo(p0.x, p0.y);
        path.lineTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.close();
        return path;
    }

    /**
     * Visits a0, a1, b1, b0 so the quadrilateral does not cross itself when both pairs share
     * orientation.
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
     * Controls are pushed forward from the start edge and back from the end edge by a scale of
     * max(0.72 radius, 0.18).
     */
    private static Path createTailTransitionPatch(PointF startLeft, PointF startRight, PointF endLeft, PointF endRight, PointF direction, float spanRadius) {
        float transitionScale = Math.max(spanRadius * 0.72f, 0.18f);
        PointF outerControl = add(startLeft, scale(direction, transitionScale * 0.58f));
        PointF innerControl0 = add(endLeft, scale(direction, -transitionScale * 0.34f));
        PointF innerControl1 = add(endRight, scale(direction, -transitionScale * 0.34f));
        PointF outerControlEnd = add(startRight, scale(direction, transitionScale * 0.58f));

        Path path = new Path();
        path.moveTo(startLeft.x, startLeft.y);
        path.cubicTo(outerControl.x, outerControl.y, innerControl0.x, innerControl0.y, endLeft.x, endLeft.y);
        path.lineTo(endRight.x, endRight.y);
        path.cubicTo(innerControl1.x, innerControl1.y, outerControlEnd.x, outerControlEnd.y, startRight.x, startRight.y);
        path.close();
        return path;
    }

    /**
     * Outline of one body segment: a left edge curve, a rounded cap around the end, a right edge
     * curve back, then closed. It returns null when any edge point is missing, and mergeLocalPaths
     * skips such nulls.
     */
    private static Path createBodyRibbonPath(PointF startCenter, PointF endCenter,
                                             PointF startLeft, PointF startRight,
                                             PointF endLeft, PointF endRight,
                                             PointF startDirection, PointF endDirection,
                                             float startRadius, float endRadius,
                                             float turnAmount) {
        if (startLeft == null || startRight == null || endLeft == null || endRight == null) {
            return null;
        }

        float length = distance(startCenter, endCenter);
        float averageRadius = Math.max(startRadius, endRadius);
        // Tangent length is capped at 62% of the segment, so short segments do not loop. A length
        // of 5 with radius 1 gives min(3.1, 3.2) = 3.1.
        float control1 = Math.min(length * 0.62f, averageRadius * 3.2f);
        PointF endNormal = new PointF(-endDirection.y, endDirection.x);

        Path path = new Path();
        path.moveTo(startLeft.x, startLeft.y);
        PointF outerControl0 = add(add(startLeft, scale(startDirection, control1 * 0.82f)), scale(endNormal, averageRadius * 0.08f));
        PointF outerControl1 = add(add(endLeft, scale(endDirection, -control1 * 0.22f)), scale(endNormal, averageRadius * 0.14f));
        path.cubicTo(
                outerControl0.x, outerControl0.y,
                outerControl1.x, outerControl1.y,
                endLeft.x, endLeft.y);
        addRoundedSegmentCap(path, endCenter, endLeft, endRight, endDirection, endNormal, averageRadius, turnAmount);
        PointF innerControl0 = add(add(endRight, scale(endDirection, -control1 * 0.38f)), scale(endNormal, -averageRadius * 0.12f));
        PointF innerControl1 = add(add(startRight, scale(startDirection, control1 * 0.12f)), scale(endNormal, -averageRadius * 0.06f));
        path.cubicTo(
                innerControl0.x, innerControl0.y,
                innerControl1.x, innerControl1.y,
                startRight.x, startRight.y);
        path.close();
        return path;
    }

    private Path createTapDotPath(PointF point) {
        // Uses the current pressure with no direction. With penSize 10 the dot radius is kept
        // within 1.35 to 1.77.
        float dotRadius = pressureToRadius(lastPressure, null);
        dotRadius = clamp(dotRadius, Math.max(getVisualBaseRadius() * 0.90f, 1.2f), Math.max(getVisualBaseRadius() * 1.18f, 1.45f));
        Path path = new Path();
        path.addCircle(point.x, point.y, dotRadius, Path.Direction.CW);
        path.setFillType(Path.FillType.WINDING);
        return path;
    }

    private float getVisualBaseRadius() {
        return penSize * 0.5f * VISUAL_RADIUS_SCALE;
    }

    /**
     * Closes the edge with a quadratic bulge forward by max(0.92 radius, 0.18).
     */
    private static Path createForwardRoundCapPath(PointF center, PointF leftPoint, PointF rightPoint,
                                                  PointF direction, float radius) {
        Path path = new Path();
        path.moveTo(leftPoint.x, leftPoint.y);
        PointF capControl = add(center, scale(direction, Math.max(radius * 0.92f, 0.18f)));
        path.quadTo(capControl.x, capControl.y, rightPoint.x, rightPoint.y);
        path.close();
        return path;
    }

    /**
     * Tip shape ending at the anchor. Both tips sit behind it by a length that grows with radius
     * and fling, and their bases reach forward to meet them.
     */
    private static Path createAnchorTailCapPath(PointF lowerBase, PointF upperBase, PointF anchor,
                                                PointF direction, PointF normal,
                                                float lowerRadius, float upperRadius, float flingFactor) {
        float tipBack = Math.max((lowerRadius + upperRadius) * (flingFactor * 0.08f + 0.18f), 0.12f);
        PointF lowerTip = add(add(anchor, scale(direction, -tipBack * (0.8f - flingFactor * 0.04f))),
                scale(normal, lowerRadius * 0.56f));
        PointF upperTip = add(add(anchor, scale(direction, -tipBack * (flingFactor * 0.16f + 1.04f))),
                scale(normal, -upperRadius * 0.42f));
        PointF lowerBaseForward = add(lowerBase, scale(direction, (flingFactor * 0.08f + 0.7f) * tipBack));
        PointF upperBaseForward = add(upperBase, scale(direction, (0.54f - flingFactor * 0.04f) * tipBack));
        PointF lowerTipBack = add(lowerTip, scale(direction, -tipBack * 0.16f));
        PointF upperTipBack = add(upperTip, scale(direction, -tipBack * (flingFactor * 0.04f + 0.28f)));

        Path path = new Path();
        path.moveTo(lowerBase.x, lowerBase.y);
        path.cubicTo(lowerBaseForward.x, lowerBaseForward.y,
                lowerTipBack.x, lowerTipBack.y,
                lowerTip.x, lowerTip.y);
        path.quadTo(anchor.x, anchor.y, upperTip.x, upperTip.y);
        path.cubicTo(upperTipBack.x, upperTipBack.y,
                upperBaseForward.x, upperBaseForward.y,
                upperBase.x, upperBase.y);
        path.close();
        return path;
    }

    /**
     * Tail outline running from the lower base through shoulder and tip to a front peak, then back
     * along the upper side. Reach, lift and drift scale each offset, with small minimums so the
     * shape keeps some size.
     */
    private static Path createLaggedTailBodyPath(PointF lowerBase, PointF upperBase,
                                                 PointF lowerShoulder, PointF upperShoulder,
                                                 PointF lowerTip, PointF upperTip,
                                                 PointF direction, PointF normal,
                                                 float tailReach, float upperLift, float lowerDrift) {
        PointF upper = scale(normal, -1f);
        PointF lowerBaseForward = add(lowerBase, scale(direction, tailReach * 0.14f));
        PointF lowerShoulderBack = add(lowerShoulder, scale(direction, -tailReach * 0.1f));
        PointF lowerShoulderForward = add(add(lowerShoulder, scale(direction, tailReach * 0.2f)),
                scale(normal, Math.max(lowerDrift * 0.22f, tailReach * 0.015f)));
        PointF lowerTipBack = add(add(lowerTip, scale(direction, -tailReach * 0.26f)),
                scale(normal, Math.max(lowerDrift * 0.3f, tailReach * 0.02f)));
        PointF outerLower = add(add(lowerTip, scale(direction, tailReach * 0.42f)),
                scale(normal, Math.max(lowerDrift * 1.12f, tailReach * 0.09f)));
        PointF outerUpper = add(add(upperTip, scale(direction, tailReach * 0.56f)),
                scale(upper, Math.max(upperLift * 0.74f, tailReach * 0.12f)));
        PointF frontPeak = add(add(getCenterPoint(outerLower, outerUpper), scale(direction, tailReach * 0.24f)),
                scale(upper, Math.max(upperLift * 0.08f, tailReach * 0.015f)));
        PointF lowerArcControl = lerp(outerLower, frontPeak, 0.42f);
        PointF upperArcControl = lerp(outerUpper, frontPeak, 0.42f);
        PointF upperTipBack = add(add(upperTip, scale(direction, -tailReach * 0.54f)),
                scale(upper, Math.max(upperLift * 0.2f, tailReach * 0.02f)));
        PointF upperShoulderForward = add(add(upperShoulder, scale(direction, tailReach * 0.08f)),
                scale(upper, Math.max(upperLift * 0.12f, tailReach * 0.015f)));
        PointF upperShoulderBack = add(upperShoulder, scale(direction, -tailReach * 0.34f));
        PointF upperBaseForward = add(upperBase, scale(direction, tailReach * 0.1f));

        Path path = new Path();
        path.moveTo(lowerBase.x, lowerBase.y);
        path.cubicTo(lowerBaseForward.x, lowerBaseForward.y,
                lowerShoulderBack.x, lowerShoulderBack.y,
                lowerShoulder.x, lowerShoulder.y);
        path.cubicTo(lowerShoulderForward.x, lowerShoulderForward.y,
                lowerTipBack.x, lowerTipBack.y,
                lowerTip.x, lowerTip.y);
        path.cubicTo(outerLower.x, outerLower.y,
                lowerArcControl.x, lowerArcControl.y,
                frontPeak.x, frontPeak.y);
        path.cubicTo(upperArcControl.x, upperArcControl.y,
                outerUpper.x, outerUpper.y,
                upperTip.x, upperTip.y);
        path.cubicTo(upperTipBack.x, upperTipBack.y,
                upperShoulderForward.x, upperShoulderForward.y,
                upperShoulder.x, upperShoulder.y);
        path.cubicTo(upperShoulderBack.x, upperShoulderBack.y,
                upperBaseForward.x, upperBaseForward.y,
                upperBase.x, upperBase.y);
        path.close();
        return path;
    }

    private static Path createNibPath(PointF start, PointF end, PointF direction, PointF normal, float radius,
                                      float distance, PointF leftPoint, PointF rightPoint, float capRatio,
                                      boolean reverseOutput) {
        PointF right = scale(normal, -1f);
        PointF left = normal;
        // For radius 1.5 and distance 9, headRadiusMax is max(1.62, 2.52) = 2.52 and rearRadius is
        // clamp(1.56, 1.44, 2.52) = 1.56. bodyLength is then min(9.36, 7.8) = 7.8.
        float headRadiusMax = Math.max(radius * 1.08f, distance * 0.28f);
        float rearRadius = clamp(Math.max(0.88f, radius * 1.04f * capRatio), radius * 0.96f, headRadiusMax * capRatio);
        float bodyLength = Math.min(distance * 1.04f, radius * 5.2f);
        // The head points are shifted toward the right side, which gives the opening its lopsided
        // nib look.
        PointF lowerBias = scale(right, rearRadius * 0.14f);

        PointF headRightWide = add(add(pointOnVector(start, direction, rearRadius * 0.56f), scale(right, rearRadius * 0.72f)), lowerBias);
        PointF headRightNarrow = add(add(pointOnVector(start, direction, -rearRadius * 0.64f), scale(left, rearRadius * 0.46f)), lowerBias);
        PointF headMid = add(pointOnVector(start, direction, rearRadius * 0.58f), lowerBias);
        PointF headTipLeft = add(pointOnVector(headMid, direction, -rearRadius * 0.42f), scale(left, rearRadius * 0.84f));
        PointF headTipRight = add(pointOnVector(headMid, direction, rearRadius * 1.44f), scale(right, rearRadius * 0.58f));

        PointF rightStart1 = add(pointOnVector(headRightWide, direction, rearRadius * 0.24f), scale(right, rearRadius * 0.24f));
        PointF rightStart2 = add(pointOnVector(headRightNarrow, direction, -rearRadius * 0.24f), scale(right, rearRadius * 0.06f));
        PointF tipStart = add(pointOnVector(headRightNarrow, direction, rearRadius * 0.12f), scale(left, rearRadius * 0.12f));
        PointF leftPocket = add(add(pointOnVector(start, direction, Math.min(distance * 0.40f, rearRadius * 1.36f)), scale(left, rearRadius * 0.66f)), lowerBias);
        PointF leftTopControl1 = add(headTipLeft, scale(direction, bodyLength * 0.46f));
        PointF leftTopControl2 = add(leftPocket, scale(direction, -bodyLength * 0.28f));
        PointF leftBottomControl1 = add(add(leftPocket, scale(direction, bodyLength * 0.44f)), scale(right, rearRadius * 0.10f));
        PointF rightBottomControl1 = add(add(leftPoint, scale(direction, -bodyLength * 0.48f)), scale(right, rearRadius * 0.08f));
        PointF rightBottomControl2 = add(add(rightPoint, scale(direction, -bodyLength * 0.42f)), scale(left, rearRadius * 0.04f));
        PointF rightTopControl1 = add(headTipRight, scale(direction, bodyLength * 0.42f));
        PointF rightTopControl2 = add(add(headTipRight, scale(direction, -rearRadius * 0.72f)), scale(right, rearRadius * 0.02f));
        PointF leftBottomControl2 = add(add(headRightWide, scale(direction, rearRadius * 0.72f)), scale(right, rearRadius * 0.02f));

        Path path = new Path();
        // The reversed form traces the same outline starting at the end's left point and lets
        // close draw the edge from right back to left. The forward form draws that edge
        // explicitly.
        if (reverseOutput) {
            path.moveTo(leftPoint.x, leftPoint.y);
            path.cubicTo(rightBottomControl1.x, rightBottomControl1.y,
                    leftBottomControl1.x, leftBottomControl1.y,
                    leftPocket.x, leftPocket.y);
            path.cubicTo(leftTopControl2.x, leftTopControl2.y,
                    leftTopControl1.x, leftTopControl1.y,
                    headTipLeft.x, headTipLeft.y);
            path.quadTo(tipStart.x, tipStart.y, headRightNarrow.x, headRightNarrow.y);
            path.cubicTo(rightStart2.x, rightStart2.y, rightStart1.x, rightStart1.y, headRightWide.x, headRightWide.y);
            path.cubicTo(leftBottomControl2.x, leftBottomControl2.y,
                    rightTopControl2.x, rightTopControl2.y,
                    headTipRight.x, headTipRight.y);
            path.cubicTo(rightTopControl1.x, rightTopControl1.y,
                    rightBottomControl2.x, rightBottomControl2.y,
                    rightPoint.x, rightPoint.y);
        } else {
            path.moveTo(headRightWide.x, headRightWide.y);
            path.cubicTo(rightStart1.x, rightStart1.y, rightStart2.x, rightStart2.y, headRightNarrow.x, headRightNarrow.y);
            path.quadTo(tipStart.x, tipStart.y, headTipLeft.x, headTipLeft.y);
            path.cubicTo(leftTopControl1.x, leftTopControl1.y,
                    leftTopControl2.x, leftTopControl2.y,
                    leftPocket.x, leftPocket.y);
            path.cubicTo(leftBottomControl1.x, leftBottomControl1.y,
                    rightBottomControl1.x, rightBottomControl1.y,
                    leftPoint.x, leftPoint.y);
            path.lineTo(rightPoint.x, rightPoint.y);
            path.cubicTo(rightBottomControl2.x, rightBottomControl2.y,
                    rightTopControl1.x, rightTopControl1.y,
                    headTipRight.x, headTipRight.y);
            path.cubicTo(rightTopControl2.x, rightTopControl2.y,
                    leftBottomControl2.x, leftBottomControl2.y,
                    headRightWide.x, headRightWide.y);
        }
        path.close();
        return path;
    }

    private static PointF normalize(PointF point) {
        // A zero vector becomes (1, 0), so callers never divide by zero.
        float length = point.length();
        if (length == 0f) {
            return new PointF(1f, 0f);
        }
        return new PointF(point.x / length, point.y / length);
    }

    private static PointF offset(PointF point, PointF vector, float distance) {
        return new PointF(point.x + vector.x * distance, point.y + vector.y * distance);
    }

    private static PointF pointOnVector(PointF origin, PointF vector, float distance) {
        return new PointF(origin.x + vector.x * distance, origin.y + vector.y * distance);
    }

    private static PointF add(PointF point1, PointF point2) {
        return new PointF(point1.x + point2.x, point1.y + point2.y);
    }

    private static PointF scale(PointF point, float scale) {
        return new PointF(point.x * scale, point.y * scale);
    }

    private static float distance(PointF point1, PointF point2) {
        return PointF.length(point2.x - point1.x, point2.y - point1.y);
    }

    private static PointF getCenterPoint(PointF point1, PointF point2) {
        return new PointF((point1.x + point2.x) * 0.5f, (point1.y + point2.y) * 0.5f);
    }

    /**
     * No overlap below a turn of 0.18. A turn of 0.5 gives t ≈ 0.39 and an overlap of radius *
     * (0.03 + 0.055), clamped between 0.08 and max(0.18, 0.22 radius).
     */
    private static float resolveJoinOverlap(float radius, PointF lastDirection, PointF direction) {
        if (lastDirection == null || direction == null) {
            return 0f;
        }

        float turnAmount = resolveTurnAmount(lastDirection, direction);
        if (turnAmount < 0.18f) {
            return 0f;
        }

        float t = (turnAmount - 0.18f) / 0.82f;
        float overlap = radius * (0.03f + t * 0.14f);
        return clamp(overlap, 0.08f, Math.max(0.18f, radius * 0.22f));
    }

    /**
     * No boost below a turn of 0.20. The boost then grows to 30% of the radius at full reversal,
     * within 0.10 and max(0.22, 0.34 radius).
     */
    private static float resolveCornerBoost(float radius, PointF lastDirection, PointF direction) {
        if (lastDirection == null || direction == null) {
            return 0f;
        }

        float turnAmount = resolveTurnAmount(lastDirection, direction);
        if (turnAmount < 0.20f) {
            return 0f;
        }

        float t = (turnAmount - 0.20f) / 0.80f;
        float boost = radius * (0.08f + t * 0.22f);
        return clamp(boost, 0.10f, Math.max(0.22f, radius * 0.34f));
    }

    /**
     * Computes (1 - cos) / 2 of the angle between directions, or 0 when either is null. Clamping
     * keeps rounding from leaving 0..1.
     */
    private static float resolveTurnAmount(PointF lastDirection, PointF direction) {
        if (lastDirection == null || direction == null) {
            return 0f;
        }

        float dot = clamp(lastDirection.x * direction.x + lastDirection.y * direction.y, -1f, 1f);
        return (1f - dot) * 0.5f;
    }

    /**
     * A negative distance moves toward the center. The point object itself comes back when the
     * center is null, the distance is 0, or the point sits on the center, since no direction
     * exists then.
     */
    private static PointF moveAwayFromCenter(PointF center, PointF point, float distance) {
        if (center == null || distance == 0f) {
            return point;
        }

        PointF vector = new PointF(point.x - center.x, point.y - center.y);
        float length = vector.length();
        if (length < 0.001f) {
            return point;
        }

        return new PointF(
                point.x + vector.x / length * distance,
                point.y + vector.y / length * distance);
    }

    private static PointF moveTowardCenter(PointF center, PointF point, float distance) {
        return moveAwayFromCenter(center, point, -distance);
    }

    /**
     * The midpoint of the two points, pushed outward from the center.
     */
    private static PointF createJoinControl(PointF center, PointF pointA, PointF pointB, float outerDistance) {
        PointF mid = getCenterPoint(pointA, pointB);
        return moveAwayFromCenter(center, mid, outerDistance);
    }

    private static PointF lerp(PointF start, PointF end, float factor) {
        return new PointF(start.x + (end.x - start.x) * factor, start.y + (end.y - start.y) * factor);
    }

    /**
     * Reflects the parent through the point, continuing the line by the same step.
     */
    private static PointF extendPoint(PointF point, PointF parent) {
        return new PointF(point.x + (point.x - parent.x), point.y + (point.y - parent.y));
    }

    /**
     * When min exceeds max, the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Computes 3x² - 2x³ on the clamped input; for example, 0.25 gives 0.15625.
     */
    private static float smoothStep(float value) {
        float x = clamp(value, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    private static void expand(RectF rectF, float radius) {
        rectF.left -= radius;
        rectF.right += radius;
        rectF.top -= radius;
        rectF.bottom += radius;
    }

    /**
     * Appends a cubic from the current point to endPoint. Its controls start from the end tangents
     * and are pulled 42% toward a midpoint pushed outward from the center; larger turns lengthen
     * the tangents and the push.
     */
    private static void addRoundedOuterArc(Path path, PointF startPoint, PointF endPoint,
                                           PointF startDirection, PointF endDirection,
                                           PointF centerPoint, float radius, float turnAmount,
                                           boolean canCurveLeft) {
        float t = clamp((turnAmount - OUTER_ARC_START_TURN) / (OUTER_ARC_MAX_TURN - OUTER_ARC_START_TURN), 0f, 1f);
        float tangentScale = clamp(radius * (0.42f + t * 0.30f), radius * 0.28f, radius * 0.76f);
        float arcScale = clamp(radius * (0.10f + t * 0.16f), radius * 0.08f, radius * 0.28f);
        PointF startControl = add(endPoint, scale(endDirection, tangentScale));
        PointF endControl = add(startPoint, scale(startDirection, -tangentScale));
        PointF mid = getCenterPoint(startPoint, endPoint);
        PointF limitedMid = moveAwayFromCenter(centerPoint, mid, arcScale);
        PointF control = lerp(startControl, limitedMid, 0.42f);
        PointF control2 = lerp(endControl, limitedMid, 0.42f);
        if (canCurveLeft) {
            path.cubicTo(control2.x, control2.y, control.x, control.y, endPoint.x, endPoint.y);
        } else {
            path.cubicTo(control2.x, control2.y, control.x, control.y, endPoint.x, endPoint.y);
        }
    }

    /**
     * Appends a cubic from the left end point to the right one through a tip pushed forward and
     * toward the left normal. With a turn under 0.42 the tip sits 0.92 radius ahead and 0.86
     * radius sideways.
     */
    private static void addRoundedSegmentCap(Path path, PointF centerPoint,
                                             PointF leftPoint, PointF rightPoint,
                                             PointF direction, PointF normal,
                                             float radius, float turnAmount) {
        float t = clamp((turnAmount - 0.42f) / 0.58f, 0f, 1f);
        float outward = clamp(radius * (0.92f + t * 0.48f), radius * 0.62f, radius * 1.46f);
        float sideOut = clamp(radius * (0.86f + t * 0.26f), radius * 0.54f, radius * 1.08f);
        PointF tip = add(add(centerPoint, scale(direction, outward)), scale(normal, sideOut));
        PointF leftControl = add(lerp(leftPoint, tip, 0.44f), scale(normal, sideOut * 0.42f));
        PointF rightControl = add(lerp(rightPoint, tip, 0.44f), scale(normal, sideOut * 0.28f));
        path.cubicTo(leftControl.x, leftControl.y, rightControl.x, rightControl.y, rightPoint.x, rightPoint.y);
    }

    /**
     * Patch for near reversals. The side whose edge points moved farther is treated as the
     * outside: its curve bulges away from the midpoint of the two centers, while the inner curve
     * is pulled toward it.
     */
    private static Path createFoldBackTurnPath(PointF lastCenter, PointF newCenter,
                                               PointF leftPoint, PointF rightPoint,
                                               PointF newLeftPoint, PointF newRightPoint,
                                               float lastRadius, float newRadius,
                                               float turnAmount) {
        float leftSpan = distance(leftPoint, newLeftPoint);
        float rightSpan = distance(rightPoint, newRightPoint);
        boolean leftOuter = leftSpan >= rightSpan;

        PointF oldOuter = leftOuter ? leftPoint : rightPoint;
        PointF newOuter = leftOuter ? newLeftPoint : newRightPoint;
        PointF oldInner = leftOuter ? rightPoint : leftPoint;
        PointF newInner = leftOuter ? newRightPoint : newLeftPoint;

        PointF center = getCenterPoint(lastCenter, newCenter);
        float radius = Math.max(lastRadius, newRadius);
        float arcPush = radius * (0.88f + turnAmount * 0.42f);

        PointF outerMid = getCenterPoint(oldOuter, newOuter);
        PointF outerBulge = moveAwayFromCenter(center, outerMid, arcPush);
        PointF outerControl0 = lerp(oldOuter, outerBulge, 0.74f);
        PointF outerControl1 = lerp(newOuter, outerBulge, 0.74f);

        PointF innerMid = getCenterPoint(oldInner, newInner);
        PointF innerPull = moveTowardCenter(center, innerMid, radius * (0.48f + turnAmount * 0.14f));
        PointF tipMid = getCenterPoint(newInner, newOuter);
        float capPush = clamp(radius * (0.34f + turnAmount * 0.26f), radius * 0.22f, radius * 0.62f);
        PointF tipControl = moveAwayFromCenter(center, tipMid, capPush);

        Path path = new Path();
        if (leftOuter) {
            path.moveTo(oldInner.x, oldInner.y);
            path.quadTo(innerPull.x, innerPull.y, newInner.x, newInner.y);
            path.quadTo(tipControl.x, tipControl.y, newOuter.x, newOuter.y);
            path.cubicTo(outerControl1.x, outerControl1.y, outerControl0.x, outerControl0.y, oldOuter.x, oldOuter.y);
        } else {
            path.moveTo(oldOuter.x, oldOuter.y);
            path.cubicTo(outerControl0.x, outerControl0.y, outerControl1.x, outerControl1.y, newOuter.x, newOuter.y);
            path.quadTo(tipControl.x, tipControl.y, newInner.x, newInner.y);
            path.quadTo(innerPull.x, innerPull.y, oldInner.x, oldInner.y);
        }
        path.close();
        return path;
    }

    private static Path createBodyJoinPath(PointF lastCenter, PointF newCenter,
                                           PointF leftPoint, PointF rightPoint,
                                           PointF newLeftPoint, PointF newRightPoint,
                                           PointF lastDirection, PointF newDirection,
                                           float lastRadius, float newRadius,
                                           float turnAmount) {
        // Turns under 0.28 get no connector, and a dot product under 0.08 (beyond about 85
        // degrees) gets the fold-back patch.
        if (turnAmount < 0.28f) {
            return null;
        }

        float dot = clamp(lastDirection.x * newDirection.x + lastDirection.y * newDirection.y, -1f, 1f);
        if (dot < 0.08f) {
            return createFoldBackTurnPath(
                    lastCenter,
                    newCenter,
                    leftPoint,
                    rightPoint,
                    newLeftPoint,
                    newRightPoint,
                    lastRadius,
                    newRadius,
                    turnAmount);
        }

        if (turnAmount < 0.62f) {
            return null;
        }

        return createJoinPatch(
                getCenterPoint(lastCenter, newCenter),
                leftPoint,
                rightPoint,
                newLeftPoint,
                newRightPoint,
                Math.max(lastRadius, newRadius) * 0.82f,
                lastDirection,
                newDirection,
                turnAmount);
    }

    /**
     * Skips null and empty paths, copies the first one, and unions the rest into it. A failed
     * union appends the path instead, and null comes back when nothing was usable.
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
     * Commits a copy, so later edits to the caller's path cannot change drawn geometry. The copy
     * is recorded in committedPaths, in toDrawPath and in the base list.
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

    private void mergeIntoLastCommittedPath(Path localPath) {
        if (committedPaths.isEmpty()) {
            addDrawPath(localPath);
            return;
        }

        // The last committed piece is replaced by its union with the new piece, and the base
        // list's last entry is swapped the same way. toDrawPath is rebuilt because a Path cannot
        // drop one subpath.
        Path previous = committedPaths.remove(committedPaths.size() - 1);
        Path merged = mergeLocalPaths(previous, localPath);
        if (merged == null) {
            merged = new Path(previous);
            merged.addPath(localPath);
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
     * Scans committed pieces from newest to oldest. A qualifying overlap is unioned in, the old
     * piece is removed, and the scan restarts from the newest, so chains of overlaps collapse into
     * one piece that is then appended.
     */
    private Path absorbRecentOverlaps(Path candidate) {
        Path result = new Path(candidate);
        result.setFillType(Path.FillType.WINDING);

        for (int i = committedPaths.size() - 1; i >= 0; i--) {
            Path existing = committedPaths.get(i);
            Path overlap = new Path();
            if (!overlap.op(existing, result, Path.Op.INTERSECT) || overlap.isEmpty()) {
                continue;
            }

            int distanceFromRecent = committedPaths.size() - 1 - i;
            if (!shouldMergeOverlap(existing, result, overlap, distanceFromRecent)) {
                continue;
            }

            Path merged = new Path();
            if (merged.op(existing, result, Path.Op.UNION)) {
                committedPaths.remove(i);
                result = merged;
                result.setFillType(Path.FillType.WINDING);
                i = committedPaths.size();
            }
        }

        committedPaths.add(result);
        return result;
    }

    /**
     * Compares bounding boxes only. With penSize 10, any overlap up to area 8 or thickness 5.6
     * merges. Thin strips touching an edge merge up to 14.6 thick for recent pieces and 11.8 for
     * older ones, and otherwise both edges must be touched with limited area.
     */
    private boolean shouldMergeOverlap(Path existingPath, Path candidatePath, Path overlapPath, int distanceFromRecent) {
        RectF existingRect = new RectF();
        existingPath.computeBounds(existingRect, true);
        RectF candidateRect = new RectF();
        candidatePath.computeBounds(candidateRect, true);
        RectF overlapRect = new RectF();
        overlapPath.computeBounds(overlapRect, true);

        float overlapWidth = overlapRect.width();
        float overlapHeight = overlapRect.height();
        float overlapArea = overlapWidth * overlapHeight;
        float overlapShort = Math.min(overlapWidth, overlapHeight);
        float overlapLong = Math.max(overlapWidth, overlapHeight);
        float ratio = overlapLong / Math.max(overlapShort, 0.001f);
        float seamWidth = Math.max(penSize * 0.56f, 0.5f);
        float seamTolerance = Math.max(penSize * 0.60f, 0.58f);
        boolean touchesExistingEdge = isNearBoundsEdge(overlapRect, existingRect, seamTolerance);
        boolean touchesCandidateEdge = isNearBoundsEdge(overlapRect, candidateRect, seamTolerance);
        boolean recentNeighbor = distanceFromRecent < RECENT_SEAM_WINDOW;
        float areaLimit = Math.max(penSize * penSize * 0.08f, 0.12f);
        float seamLimit = Math.max(penSize * penSize * 0.36f, 0.42f);
        float recentAreaLimit = Math.max(penSize * penSize * 0.68f, 0.82f);

        if (overlapArea <= areaLimit) {
            return true;
        }

        if (overlapShort <= seamWidth) {
            return true;
        }

        if (recentNeighbor
                && (touchesExistingEdge || touchesCandidateEdge)
                && ratio >= 1.4f
                && overlapShort <= seamWidth * 2.6f) {
            return true;
        }

        if ((touchesExistingEdge || touchesCandidateEdge)
                && ratio >= 2.0f
                && overlapShort <= seamWidth * 2.1f) {
            return true;
        }

        if (recentNeighbor) {
            return touchesExistingEdge
                    && touchesCandidateEdge
                    && overlapArea <= recentAreaLimit;
        }

        return touchesExistingEdge
                && touchesCandidateEdge
                && ratio >= 1.8f
                && overlapArea <= seamLimit;
    }

    /**
     * True when any single side of the candidate lies within the tolerance of the matching side of
     * the reference.
     */
    private static boolean isNearBoundsEdge(RectF candidate, RectF reference, float tolerance) {
        return Math.abs(candidate.left - reference.left) <= tolerance
                || Math.abs(candidate.top - reference.top) <= tolerance
                || Math.abs(reference.right - candidate.right) <= tolerance
                || Math.abs(reference.bottom - candidate.bottom) <= tolerance;
    }

    private void rebuildToDrawPath() {
        toDrawPath.reset();
        for (int i = 0; i < committedPaths.size(); i++) {
            toDrawPath.addPath(committedPaths.get(i));
        }
        toDrawPath.setFillType(Path.FillType.WINDING);
    }

    /**
     * True only when both sections hold three points and an edge pair has been recorded.
     */
    private boolean hasValidEndSection() {
        return prevSection != null && lastSection != null
                && prevSection.length == 3
                && lastSection.length == 3
                && prevSection[0] != null && prevSection[1] != null && prevSection[2] != null
                && lastSection[0] != null && lastSection[1] != null && lastSection[2] != null
                && lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1;
    }

    /**
     * The far edge bows outward by reflecting each previous point through its last point.
     */
    private static Path createEndingBodyPatch(PointF[] prevSection, PointF[] lastSection, int index1, int index2) {
        PointF controlA = extendPoint(lastSection[index1], prevSection[index1]);
        PointF controlB = extendPoint(lastSection[index2], prevSection[index2]);

        Path path = new Path();
        path.moveTo(prevSection[index1].x, prevSection[index1].y);
        path.lineTo(prevSection[index2].x, prevSection[index2].y);
        path.lineTo(lastSection[index2].x, lastSection[index2].y);
        path.cubicTo(controlB.x, controlB.y, controlA.x, controlA.y, lastSection[index1].x, lastSection[index1].y);
        path.close();
        return path;
    }

    /**
     * Wedge that fills the gap between old and new edge points at a corner, with the new points
     * pushed 0.08 to 0.34 outward. A fold-back (cosine under -0.18) gets a pinched shape;
     * otherwise the side with the larger spread gets the bigger bulge. The result is null when
     * both spreads are under 0.35 without a fold-back.
     */
    private static Path createJoinPatch(PointF center, PointF leftPoint, PointF rightPoint,
                                        PointF newLeftPoint, PointF newRightPoint, float radius,
                                        PointF lastDirection, PointF newDirection,
                                        float turnAmount) {
        if (leftPoint == null || rightPoint == null || newLeftPoint == null || newRightPoint == null) {
            return null;
        }

        boolean foldBackTurn = false;
        if (lastDirection != null && newDirection != null) {
            float dot = clamp(lastDirection.x * newDirection.x + lastDirection.y * newDirection.y, -1f, 1f);
            foldBackTurn = dot < -0.18f;
        }

        float leftSpread = distance(leftPoint, newLeftPoint);
        float rightSpread = distance(rightPoint, newRightPoint);
        if (leftSpread < 0.35f && rightSpread < 0.35f && !foldBackTurn) {
            return null;
        }

        float overlap = clamp(radius * (foldBackTurn ? 0.12f : 0.05f), 0.08f, 0.34f);
        PointF wideLeft = moveAwayFromCenter(center, leftPoint, overlap * 0.18f);
        PointF wideRight = moveAwayFromCenter(center, rightPoint, overlap * 0.18f);
        PointF narrowLeft = moveAwayFromCenter(center, newLeftPoint, overlap);
        PointF narrowRight = moveAwayFromCenter(center, newRightPoint, overlap);

        boolean expandLeft = leftSpread >= rightSpread;
        PointF leftControl = createJoinControl(center, wideLeft, narrowLeft, expandLeft ? overlap * 0.92f : overlap * 0.16f);
        PointF rightControl = createJoinControl(center, narrowRight, wideRight, expandLeft ? overlap * 0.16f : overlap * 0.92f);
        boolean addOuterArc = turnAmount >= OUTER_ARC_START_TURN && turnAmount <= OUTER_ARC_MAX_TURN;

        Path path = new Path();
        if (foldBackTurn) {
            PointF foldInnerOld = expandLeft ? wideRight : wideLeft;
            PointF foldInnerNew = expandLeft ? narrowRight : narrowLeft;
            PointF foldOuterOld = expandLeft ? wideLeft : wideRight;
            PointF foldOuterNew = expandLeft ? narrowLeft : narrowRight;
            PointF foldInnerControl = moveTowardCenter(center, getCenterPoint(foldInnerOld, foldInnerNew), overlap * 0.72f);
            PointF outerMid = getCenterPoint(foldOuterOld, foldOuterNew);
            PointF foldOuterControl = moveAwayFromCenter(center, outerMid, radius * 0.18f);

            path.moveTo(foldInnerOld.x, foldInnerOld.y);
            path.quadTo(foldInnerControl.x, foldInnerControl.y, foldInnerNew.x, foldInnerNew.y);
            path.lineTo(foldOuterNew.x, foldOuterNew.y);
            path.quadTo(foldOuterControl.x, foldOuterControl.y, foldOuterOld.x, foldOuterOld.y);
            path.close();
            return path;
        }

        if (leftSpread >= 0.35f || rightSpread >= 0.35f) {
            if (expandLeft) {
                path.moveTo(wideRight.x, wideRight.y);
                path.quadTo(rightControl.x, rightControl.y, narrowRight.x, narrowRight.y);
                path.lineTo(narrowLeft.x, narrowLeft.y);
                if (addOuterArc) {
                    addRoundedOuterArc(path, narrowLeft, wideLeft, newDirection, lastDirection, center, radius, turnAmount, true);
                } else {
                    path.quadTo(leftControl.x, leftControl.y, wideLeft.x, wideLeft.y);
                }
            } else {
                path.moveTo(wideLeft.x, wideLeft.y);
                path.quadTo(leftControl.x, leftControl.y, narrowLeft.x, narrowLeft.y);
                path.lineTo(narrowRight.x, narrowRight.y);
                if (addOuterArc) {
                    addRoundedOuterArc(path, narrowRight, wideRight, newDirection, lastDirection, center, radius, turnAmount, false);
                } else {
                    path.quadTo(rightControl.x, rightControl.y, wideRight.x, wideRight.y);
                }
            }
            path.close();
        }

        return path;
    }

    /**
     * Averages the normals unless they point nearly opposite (dot under -0.35), in which case the
     * old one is kept.
     */
    private static PointF getJoinNormal(PointF lastNormal, PointF newNormal) {
        if (lastNormal == null) {
            return newNormal;
        }

        float dot = lastNormal.x * newNormal.x + lastNormal.y * newNormal.y;
        if (dot < -0.35f) {
            return lastNormal;
        }

        PointF mixed = new PointF(lastNormal.x + newNormal.x, lastNormal.y + newNormal.y);
        if (mixed.length() < 0.001f) {
            return newNormal;
        }

        return normalize(mixed);
    }

    /**
     * Result of createSegmentResult: the main patch, optional closure patches for the previous and
     * current sections, and the edge indices chosen on each side.
     */
    private static class SegmentResult {
        final Path mainPath;
        final Path previousClosurePath;
        final Path currentClosurePath;
        final int previousIndex1;
        final int previousIndex2;
        final int currentIndex1;
        final int currentIndex2;

        SegmentResult(Path mainPath, Path previousClosurePath, Path currentClosurePath,
                      int previousIndex1, int previousIndex2, int currentIndex1, int currentIndex2) {
            this.mainPath = mainPath;
            this.previousClosurePath = previousClosurePath;
            this.currentClosurePath = currentClosurePath;
            this.previousIndex1 = previousIndex1;
            this.previousIndex2 = previousIndex2;
            this.currentIndex1 = currentIndex1;
            this.currentIndex2 = currentIndex2;
        }
    }
}
