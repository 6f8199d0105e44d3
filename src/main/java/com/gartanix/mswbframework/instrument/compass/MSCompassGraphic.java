/*
 * Draws a compass instrument in local coordinates, with the needle tip at the origin, the pencil
 * tip at (radiusPx, 0) and the hinge pivot raised off that axis on the side chosen by needleSide.
 * onDraw and onHitTest each rebuild the same points from radiusPx, needleSide and config density,
 * so buttons drawn and buttons tested only line up while both use the same fractions and offsets.
 * The radius passes through clamp in the constructor, setRadiusPx and readState. swapFeet moves
 * the position, turns by 180 degrees and flips needleSide together. pressedZone only changes which
 * icon or color a button shows.
 */
package com.gartanix.mswbframework.instrument.compass;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType;

public class MSCompassGraphic extends MSInstrumentGraphic {
    private static final int NEEDLE_BLUE = Color.rgb(41, 133, 238);
    private static final int METAL_FILL = Color.argb(130, 81, 86, 93);
    private static final int METAL_EDGE = Color.argb(210, 218, 222, 226);

    /**
     * Never null after construction, because a missing config is replaced with a default one.
     */
    private final MSCompassConfig config;
    /**
     * One Paint is shared by every draw helper, so each helper sets the style, color and width it
     * needs and must not rely on what an earlier helper left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float radiusPx;
    private MSCompassNeedleSide needleSide = MSCompassNeedleSide.LEFT;
    /**
     * When null, the pencil is drawn in a fixed blue at full opacity.
     */
    private MSLineStyleProfile penStyle;
    private MSInstrumentHitZone pressedZone = MSInstrumentHitZone.NONE;

    public MSCompassGraphic(MSCompassConfig config) {
        this.config = config == null ? new MSCompassConfig() : config;
        // clamp reads config limits, so it can only run after config is assigned.
        this.radiusPx = clamp(this.config.getInitialRadiusPx());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every size below is a base value multiplied by this density factor.
        float d = config.getDensity();
        PointF needle = new PointF(0f, 0f);
        PointF pencil = new PointF(radiusPx, 0f);
        PointF pivot = pivot(d);

        // Paint order sets the layering: scale, needle blade, pencil, legs, hub, then the buttons
        // on top.
        drawDistanceScale(canvas, d, needle, pencil);
        drawNeedleBlade(canvas, needle, pivot, d);
        drawPencil(canvas, pivot, pencil, d);
        // Each leg starts 20*d from its tip along the line to the pivot, leaving the tip end to
        // the blade and pencil shapes.
        PointF needleLegEnd = pointAtDistance(needle, pivot, 20f * d);
        PointF pencilLegEnd = pointAtDistance(pencil, pivot, 20f * d);
        drawLeg(canvas, needleLegEnd, pivot, d);
        drawLeg(canvas, pivot, pencilLegEnd, d);
        drawHubAndGrip(canvas, pivot, d);

        // The button at 25% from needle to pivot and the one at 78% from pivot to pencil must use
        // the same fractions as onHitTest.
        PointF swap = between(needle, pivot, 0.25f);
        PointF resize = between(pivot, pencil, 0.78f);

        drawButton(canvas, config.getIconSet().swapFeet.get(pressedZone == MSInstrumentHitZone.COMPASS_SWAP_FEET),
                swap.x, swap.y, 13f * d, MSInstrumentHitZone.COMPASS_SWAP_FEET);
        drawButton(canvas, config.getIconSet().adjustRadius.get(pressedZone == MSInstrumentHitZone.COMPASS_ADJUST_RADIUS),
                resize.x, resize.y, 13f * d, MSInstrumentHitZone.COMPASS_ADJUST_RADIUS);
        drawButton(canvas, config.getIconSet().rotate.get(pressedZone == MSInstrumentHitZone.ROTATE),
                pivot.x, pivot.y, 22f * d, MSInstrumentHitZone.ROTATE);
        // The close button sits 43*d diagonally from the pivot, and the sign mirrors the offset
        // with the needle side.
        float buttonSide = geometrySideSign();
        drawButton(canvas,
                config.getIconSet().close.get(pressedZone == MSInstrumentHitZone.CLOSE),
                pivot.x - buttonSide * 43f * d,
                pivot.y + buttonSide * 43f * d,
                13f * d,
                MSInstrumentHitZone.CLOSE);
    }

    /**
     * The pivot sits above radiusPx/2 at leg height. Example: radius 200 and leg 150 give half 100
     * and drop sqrt(22500 - 10000) ≈ 111.8, so LEFT gives (100, -111.8). If the leg is shorter
     * than half, it is raised to half, and the pivot lies on the axis.
     */
    private PointF pivot(float d) {
        float half = radiusPx * 0.5f;
        float legLength = Math.max(config.getLegLengthPx(), half);
        float drop = (float) Math.sqrt(Math.max(0f, legLength * legLength - half * half));
        return new PointF(half, geometrySideSign() * drop);
    }

    /**
     * -1 for LEFT and +1 for RIGHT; multiplying y offsets by it mirrors the geometry across the x
     * axis.
     */
    private float geometrySideSign() {
        return needleSide == MSCompassNeedleSide.LEFT ? -1f : 1f;
    }


    private void drawDistanceScale(Canvas c, float d, PointF needle, PointF pencil) {
        // One tick per tenth of a centimeter, and the max with d keeps unit at least d/10 so the
        // tick count stays bounded.
        float unit = Math.max(d, config.getPixelsPerCm()) / 10f;
        float y = 0f;
        // Ticks and labels point away from the pivot.
        float direction = -geometrySideSign();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f * d);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(METAL_EDGE);
        c.drawLine(needle.x, y, pencil.x, y, paint);

        // The 0.001 absorbs float error when the radius is an exact multiple. Example: pixelsPerCm
        // 40 gives unit 4, and radius 100 gives ticks 0..25 with labels 0, 1 and 2.
        int max = Math.max(0, (int) Math.floor(radiusPx / unit + 0.001f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i <= max; i++) {
            float x = i * unit;
            boolean cm = i % 10 == 0;
            boolean half = i % 5 == 0;
            float tick = cm ? 10f : (half ? 7f : 4f);
            c.drawLine(x, y, x, y + tick * direction * d, paint);
            if (cm) {
                // Labels need FILL, and the style goes back to STROKE for the remaining ticks.
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(10f * d);
                drawBodyAlignedText(c, String.valueOf(i / 10), x, y + 19f * direction * d);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        // Marks the true pencil position when it falls between ticks. With unit 4 and d 1, radius
        // 102 leaves the last tick at 100, which is 2 away, so an end tick is drawn at 102.
        if (Math.abs(max * unit - radiusPx) > 0.5f * d) {
            c.drawLine(radiusPx, y, radiusPx, y + 10f * direction * d, paint);
        }
        // Resets alignment because the Paint is shared.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * On the RIGHT side, the text is turned 180 degrees about its own anchor, offsetting the 180
     * degree turn swapFeet makes with each side change.
     */
    private void drawBodyAlignedText(Canvas c, String text, float x, float y) {
        if (needleSide == MSCompassNeedleSide.RIGHT) {
            int save = c.save();
            c.rotate(180f, x, y);
            c.drawText(text, x, y, paint);
            c.restoreToCount(save);
        } else {
            c.drawText(text, x, y, paint);
        }
    }

    /**
     * Builds a 12*d wide band around a-b from the unit normal (nx, ny), fills it, outlines it,
     * then draws a center line. A zero-length segment is skipped to avoid dividing by zero.
     */
    private void drawLeg(Canvas c, PointF a, PointF b, float d) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0f) return;
        float nx = -dy / len;
        float ny = dx / len;
        float half = 6f * d;
        Path leg = new Path();
        leg.moveTo(a.x + nx * half, a.y + ny * half);
        leg.lineTo(b.x + nx * half, b.y + ny * half);
        leg.lineTo(b.x - nx * half, b.y - ny * half);
        leg.lineTo(a.x - nx * half, a.y - ny * half);
        leg.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(METAL_FILL);
        c.drawPath(leg, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * d);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(METAL_EDGE);
        c.drawPath(leg, paint);
        paint.setStrokeWidth(1.0f * d);
        paint.setColor(Color.argb(120, 35, 40, 45));
        c.drawLine(a.x, a.y, b.x, b.y, paint);
    }

    /**
     * A triangle from the needle tip to a 10*d wide base 28*d toward the pivot, or at the pivot if
     * that is closer.
     */
    private void drawNeedleBlade(Canvas c, PointF point, PointF pivot, float d) {
        PointF tail = pointAtDistance(point, pivot, 28f * d);
        float dx = tail.x - point.x;
        float dy = tail.y - point.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0f) return;
        float nx = -dy / len;
        float ny = dx / len;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(NEEDLE_BLUE);
        Path blade = new Path();
        blade.moveTo(point.x, point.y);
        blade.lineTo(tail.x + nx * 5f * d, tail.y + ny * 5f * d);
        blade.lineTo(tail.x - nx * 5f * d, tail.y - ny * 5f * d);
        blade.close();
        c.drawPath(blade, paint);
    }

    private void drawPencil(Canvas c, PointF pivot, PointF point, float d) {
        float dx = point.x - pivot.x;
        float dy = point.y - pivot.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0f) return;
        double baseAngle = Math.atan2(dy, dx);
        // The pencil axis is the pivot-to-tip direction turned 18 degrees by side. pencilBodyStart
        // uses the same formula, so the COMPASS_DRAW hit segment follows the drawn body.
        double angle = baseAngle - geometrySideSign() * Math.toRadians(18f);
        float ux = (float) Math.cos(angle);
        float uy = (float) Math.sin(angle);
        float nx = -uy;
        float ny = ux;
        float tipLength = 9f * d;
        float halfWidth = 5f * d;
        int color = penStyle == null ? Color.rgb(35, 132, 244) : penStyle.getStrokeColor();
        PointF back = pencilBodyStart(pivot, point, d);
        PointF base = new PointF(point.x - ux * tipLength, point.y - uy * tipLength);

        Path pencil = new Path();
        pencil.moveTo(back.x + nx * halfWidth, back.y + ny * halfWidth);
        pencil.lineTo(base.x + nx * halfWidth, base.y + ny * halfWidth);
        pencil.lineTo(point.x, point.y);
        pencil.lineTo(base.x - nx * halfWidth, base.y - ny * halfWidth);
        pencil.lineTo(back.x - nx * halfWidth, back.y - ny * halfWidth);
        pencil.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Alpha is applied after setColor, which overwrites it, and is reset to 255 so later
        // shapes on the shared Paint are not faded.
        paint.setAlpha(penStyle == null ? 255 : penStyle.getAlpha());
        c.drawPath(pencil, paint);
        paint.setAlpha(255);
    }

    private void drawHubAndGrip(Canvas c, PointF pivot, float d) {
        float side = geometrySideSign();
        // The grip spans 36*d to 76*d from the pivot on the pivot's own side; min/max order the
        // rectangle edges for either sign.
        float gripTop = pivot.y + side * 76f * d;
        float gripBottom = pivot.y + side * 36f * d;
        RectF grip = new RectF(pivot.x - 9f * d, Math.min(gripTop, gripBottom),
                pivot.x + 9f * d, Math.max(gripTop, gripBottom));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(METAL_FILL);
        c.drawRoundRect(grip, 4f * d, 4f * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * d);
        paint.setColor(METAL_EDGE);
        c.drawRoundRect(grip, 4f * d, 4f * d, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(176, 70, 75, 82));
        c.drawCircle(pivot.x, pivot.y, 33f * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * d);
        paint.setColor(METAL_EDGE);
        c.drawCircle(pivot.x, pivot.y, 33f * d, paint);
    }

    /**
     * The canvas is turned 180 degrees on the RIGHT side so icons stay upright. Without a
     * drawable, a filled circle with a darker pressed color is drawn, and both branches restore
     * the saved canvas state.
     */
    private void drawButton(Canvas c, Drawable image, float x, float y, float radius, MSInstrumentHitZone zone) {
        boolean pressed = pressedZone == zone;
        int save = c.save();
        if (needleSide == MSCompassNeedleSide.RIGHT) c.rotate(180f, x, y);
        if (image != null) {
            image.setBounds((int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius));
            image.setAlpha(pressed ? 255 : 220);
            image.draw(c);
            c.restoreToCount(save);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(pressed ? Color.rgb(16, 102, 196) : Color.rgb(38, 126, 225));
            c.drawCircle(x, y, radius, paint);
            c.restoreToCount(save);
        }
    }

    @Override
    protected MSInstrumentHitZone onHitTest(PointF p) {
        float d = config.getDensity();
        PointF needle = new PointF(0f, 0f);
        PointF pencil = new PointF(radiusPx, 0f);
        PointF pivot = pivot(d);
        PointF swap = between(needle, pivot, 0.25f);
        PointF resize = between(pivot, pencil, 0.78f);
        PointF close = new PointF(
                pivot.x - geometrySideSign() * 43f * d,
                pivot.y + geometrySideSign() * 43f * d);
        if (distance(p, close.x, close.y) <= 20f * d) return MSInstrumentHitZone.CLOSE;
        if (distance(p, swap.x, swap.y) <= 23f * d) return MSInstrumentHitZone.COMPASS_SWAP_FEET;
        if (distance(p, resize.x, resize.y) <= 23f * d) return MSInstrumentHitZone.COMPASS_ADJUST_RADIUS;
        if (distance(p, pivot.x, pivot.y) <= 28f * d) return MSInstrumentHitZone.ROTATE;
        PointF pencilLegEnd = pointAtDistance(pencil, pivot, 20f * d);
        if (distanceToSegment(p, pivot, pencilLegEnd) <= 12f * d) return MSInstrumentHitZone.BODY_MOVE;
        PointF pencilBodyStart = pencilBodyStart(pivot, pencil, d);
        if (distanceToSegment(p, pencilBodyStart, pencil) <= 12f * d) return MSInstrumentHitZone.COMPASS_DRAW;
        boolean onNeedleLeg = distanceToSegment(p, needle, pivot) <= 16f * d;
        boolean onNeedleTip = distance(p, needle.x, needle.y) <= 18f * d;
        if (onNeedleLeg || onNeedleTip) return MSInstrumentHitZone.BODY_MOVE;
        return MSInstrumentHitZone.NONE;
    }

    /**
     * Linear interpolation: t 0 gives a and t 1 gives b.
     */
    private static PointF between(PointF a, PointF b, float t) {
        return new PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
    }

    /**
     * Returns the point at that distance from a toward b, never past b, and a itself when the
     * points coincide. Example: a (0,0), b (30,40), distance 20 gives t 0.4 and (12,16).
     */
    private static PointF pointAtDistance(PointF a, PointF b, float distance) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len = (float) Math.hypot(dx, dy);
        if (len == 0f) return new PointF(a.x, a.y);
        float t = Math.min(1f, distance / len);
        return between(a, b, t);
    }

    /**
     * The back of the pencil body lies 80*d behind the tip along the tilted axis.
     */
    private PointF pencilBodyStart(PointF pivot, PointF point, float d) {
        double baseAngle = Math.atan2(point.y - pivot.y, point.x - pivot.x);
        double angle = baseAngle - geometrySideSign() * Math.toRadians(18f);
        return new PointF(point.x - (float) Math.cos(angle) * 80f * d, point.y - (float) Math.sin(angle) * 80f * d);
    }

    private static float distance(PointF p, float x, float y) {
        return (float) Math.hypot(p.x - x, p.y - y);
    }

    /**
     * Projects p onto the segment and clamps t to [0,1]. Example: a (0,0), b (10,0), p (15,3)
     * gives t 1.5, clamped to 1, so the distance is hypot(5,3) ≈ 5.83.
     */
    private static float distanceToSegment(PointF p, PointF a, PointF b) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float len2 = dx * dx + dy * dy;
        if (len2 == 0f) return distance(p, a.x, a.y);
        float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        t = Math.max(0f, Math.min(1f, t));
        return distance(p, a.x + t * dx, a.y + t * dy);
    }

    /**
     * Saves only radius and side under keys that readState reads back.
     */
    @Override
    protected void writeState(MSInstrumentState state) {
        state.floatValues.put("radiusPx", radiusPx);
        state.stringValues.put("needleSide", needleSide.name());
    }

    @Override
    protected void readState(MSInstrumentState state) {
        // A missing key keeps the current value; the radius is clamped again, and an unknown side
        // name falls back to LEFT.
        Float valueRadius = state.floatValues.get("radiusPx");
        if (valueRadius != null) radiusPx = clamp(valueRadius);
        String side = state.stringValues.get("needleSide");
        if (side != null) {
            try {
                needleSide = MSCompassNeedleSide.valueOf(side);
            } catch (IllegalArgumentException ignored) {
                needleSide = MSCompassNeedleSide.LEFT;
            }
        }
    }

    /**
     * Covers the needle tip at -18*d, the pencil tip or the hub, the pivot ±36*d, the grip end
     * ±4*d, and at least ±24*d around the axis for the scale.
     */
    @Override public RectF getLocalBounds() {
        float d = config.getDensity();
        PointF pivot = pivot(d);
        float left = -18f * d;
        float right = Math.max(radiusPx + 18f * d, pivot.x + 65f * d);
        float handEnd = pivot.y + geometrySideSign() * 80f * d;
        float top = Math.min(Math.min(pivot.y - 36f * d, handEnd - 4f * d), -24f * d);
        float bottom = Math.max(Math.max(pivot.y + 36f * d, handEnd + 4f * d), 24f * d);
        return new RectF(left, top, right, bottom);
    }
    @Override public MSInstrumentType getType() { return MSInstrumentType.COMPASS; }
    public float getRadiusPx() { return radiusPx; }

    public void setRadiusPx(float v) { this.radiusPx = clamp(v); }

    private float clamp(float v) {
        // The 1.98 factor keeps half the radius under the leg length so the pivot stays off the
        // axis, and the minimum wins any conflict. Example: min 50, max 600, leg 150 give a
        // ceiling of 297, so 400 becomes 297 and 10 becomes 50.
        float maxByGeometry = Math.max(config.getMinRadiusPx(), config.getLegLengthPx() * 1.98f);
        float max = Math.min(config.getMaxRadiusPx(), maxByGeometry);
        return Math.max(config.getMinRadiusPx(), Math.min(max, v));
    }

    public MSCompassNeedleSide getNeedleSide() { return needleSide; }

    public void swapFeet() {
        // The position shifts radiusPx along the rotation angle, in degrees, before the 180 degree
        // turn. The flipped side puts the new pivot (half, +drop), turned about (radiusPx, 0),
        // back onto the old pivot (half, -drop).
        double angle = Math.toRadians(getRotation());
        setPosition(getPositionX() + (float) Math.cos(angle) * radiusPx, getPositionY() + (float) Math.sin(angle) * radiusPx);
        setRotation(getRotation() + 180f);
        needleSide = needleSide == MSCompassNeedleSide.LEFT ? MSCompassNeedleSide.RIGHT : MSCompassNeedleSide.LEFT;
    }

    public void setPenStyle(MSLineStyleProfile s) { this.penStyle = s; }
    public float getRenderDensity() { return config.getDensity(); }
    /**
     * Null is mapped to NONE so zone comparisons never see null.
     */
    public void setPressedZone(MSInstrumentHitZone z) { this.pressedZone = z == null ? MSInstrumentHitZone.NONE : z; }
}
