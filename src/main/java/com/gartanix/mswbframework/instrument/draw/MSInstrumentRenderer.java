/*
 * Draws the instrument scene onto the overlay, with an optional compass arc preview underneath it.
 * The preview's state is set only through the preview-controller methods. beginCompassPreview
 * captures the compass centre, scaled radius and density in overlay coordinates once, so the
 * preview does not follow later compass moves during the gesture. updateCompassPreview only stores
 * sweep angles while the preview is active, and clearCompassPreview drops the active flag and the
 * style. Each draw paints the preview first, then pushes the small pen style to every compass in
 * the scene, then lets the scene draw itself.
 */
package com.gartanix.mswbframework.instrument.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile;
import com.gartanix.mswbframework.instrument.compass.MSCompassAngleMath;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.scene.MSInstrumentScene;

/**
 * 将 scene 内实例渲染到独立 Overlay，并绘制圆规画弧预览。
 */
public class MSInstrumentRenderer implements MSInstrumentPreviewController {
    /**
     * 圆规预览态使用的半透明灰色引导线色。
     */
    private static final int GUIDE_GRAY = Color.argb(150, 184, 189, 195);

    /**
     * The scene's instruments are read again on every draw, so additions and removals show up on
     * the next frame.
     */
    private final MSInstrumentScene scene;
    /**
     * 传给圆规图形的小笔样式 {@link MSLineStyleProfile} 。
     */
    private MSLineStyleProfile smallPenStyle;

    /**
     * The preview fields below are meaningful only while this flag is true; begin sets them and
     * clear resets the flag, style and sweeps.
     */
    private boolean compassPreviewActive;
    private float previewCenterX;
    private float previewCenterY;
    private float previewRadius;
    private float previewStartRotation;
    private float clockwisePreviewSweep;
    private float counterClockwisePreviewSweep;
    private float currentPreviewSweep;
    private MSLineStyleProfile previewStyle;
    private float previewDensity;
    /**
     * One Paint is reused for every part of the preview, so each part sets style, width, colour,
     * alpha and path effect again before drawing.
     */
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MSInstrumentRenderer(MSInstrumentScene scene) {
        this.scene = scene;
    }

    public void setSmallPenStyle(MSLineStyleProfile smallPenStyle) {
        this.smallPenStyle = smallPenStyle;
    }
    /**
     * 绘制圆规预览和场景内所有仪器
     *
     * @param canvas 画布
     */
    public void draw(Canvas canvas) {
        // 先绘制圆规画弧预览，位于仪器下方
        drawCompassPreview(canvas);
        // 为场景中的圆规设置小笔样式
        for (MSInstrumentGraphic instrument : scene.getInstruments()) {
            // The style is reapplied on every frame, so a value passed to setSmallPenStyle,
            // including null, reaches every compass on the next draw.
            if (instrument instanceof MSCompassGraphic) {
                ((MSCompassGraphic) instrument).setPenStyle(smallPenStyle);
            }
        }
        // 调用场景的绘制方法，绘制实际的图形元素
        scene.draw(canvas);
    }

    /**
     * 开始圆规画弧预览
     *
     * @param compass 指向圆规对象，用于获取圆规半径、密度、坐标系等绘图信息
     * @param penStyle 传入细笔描述（MSLineStyleProfile），用于配置预览弧线的绘制样式
     * @param initialRotationDegrees 初始圆规角度
     */
    @Override
    public void beginCompassPreview(MSCompassGraphic compass,
                                    MSLineStyleProfile penStyle,
                                    float initialRotationDegrees) {
        // A null compass behaves exactly like clearCompassPreview.
        if (compass == null) {
            clearCompassPreview();
            return;
        }
        // The compass's local origin, mapped into overlay coordinates, becomes the circle centre.
        PointF center = compass.localToOverlay(new PointF(0, 0));
        compassPreviewActive = true;
        previewCenterX = center.x;
        previewCenterY = center.y;
        // Radius and density are both multiplied by the compass scale; for example, a 200 px
        // radius at scale 1.5 gives a 300 px preview circle.
        previewRadius = compass.getRadiusPx() * compass.getScale();
        previewDensity = compass.getRenderDensity() * compass.getScale();
        previewStartRotation = initialRotationDegrees;
        previewStyle = penStyle;
        // Sweeps start at zero, so no arc is drawn until the first update.
        clockwisePreviewSweep = 0;
        counterClockwisePreviewSweep = 0;
        currentPreviewSweep = 0;
    }

    /**
     * 按照圆规旋转更新预览角度条画线
     *
     * @param clockwiseSweepDegrees 顺时针角度
     * @param counterClockwiseSweepDegrees 逆时针角度
     * @param displaySweepDegrees 当前扫过角度
     */
    @Override
    public void updateCompassPreview(float clockwiseSweepDegrees,
                                     float counterClockwiseSweepDegrees,
                                     float displaySweepDegrees) {
        // Updates that arrive before begin or after clear are ignored.
        if (!compassPreviewActive) {
            return;
        }
        clockwisePreviewSweep = clockwiseSweepDegrees;
        counterClockwisePreviewSweep = counterClockwiseSweepDegrees;
        currentPreviewSweep = displaySweepDegrees;
    }

    /**
     * 清除圆规画弧预览
     */
    @Override
    public void clearCompassPreview() {
        compassPreviewActive = false;
        previewStyle = null;
        clockwisePreviewSweep = 0;
        counterClockwisePreviewSweep = 0;
        currentPreviewSweep = 0;
    }

    private void drawCompassPreview(Canvas canvas) {
        if (!compassPreviewActive) {
            return;
        }
        float density = previewDensity;
        float startX;
        float startY;
        // The start angle is in degrees from the +x axis, and canvas y grows downward, so with
        // rotation 90 and radius 300 the start point is at (cx, cy + 300).
        double radian = Math.toRadians(previewStartRotation);
        // 起始半径线在圆周上的端点
        startX = previewCenterX + (float) Math.cos(radian) * previewRadius;
        startY = previewCenterY + (float) Math.sin(radian) * previewRadius;
        previewPaint.setStyle(Paint.Style.STROKE);
        // Widths and dashes scale with density; at density 2, the guide circle is 6 px wide with
        // 16 px dashes and 16 px gaps.
        previewPaint.setStrokeWidth(3f * density);
        previewPaint.setColor(GUIDE_GRAY);
        previewPaint.setAlpha(255);
        previewPaint.setStrokeCap(Paint.Cap.BUTT);
        previewPaint.setPathEffect(new DashPathEffect(new float[]{8f * density, 8f * density}, 0f));
        canvas.drawCircle(previewCenterX, previewCenterY, previewRadius, previewPaint);

        previewPaint.setPathEffect(null);
        previewPaint.setStrokeWidth(1.5f * density);
        previewPaint.setPathEffect(new DashPathEffect(new float[]{5f * density, 5f * density}, 0f));
        canvas.drawLine(previewCenterX, previewCenterY, startX, startY, previewPaint);
        previewPaint.setPathEffect(null);

        // Without a pen style, the arc falls back to a fixed blue 5·density wide; with a style,
        // its width is never thinner than 2·density.
        previewPaint.setColor(previewStyle == null ? Color.rgb(35, 132, 244)
                : previewStyle.getStrokeColor());
        previewPaint.setStrokeWidth(previewStyle == null ? 5f * density
                : Math.max(2f * density, previewStyle.getStrokeWidthPx()));
        previewPaint.setStrokeCap(Paint.Cap.ROUND);
        previewPaint.setAlpha(previewStyle == null ? 255 : previewStyle.getAlpha());
        RectF oval = new RectF(
                previewCenterX - previewRadius,
                previewCenterY - previewRadius,
                previewCenterX + previewRadius,
                previewCenterY + previewRadius
        );
        // Both arcs start at the start angle: a positive sweep runs clockwise on screen and the
        // negated sweep runs counter-clockwise, so the furthest reach in each direction is shown
        // together.
        if (clockwisePreviewSweep > 0f) {
            canvas.drawArc(oval, previewStartRotation, clockwisePreviewSweep, false, previewPaint);
        }
        if (counterClockwisePreviewSweep > 0f) {
            canvas.drawArc(oval, previewStartRotation, -counterClockwisePreviewSweep, false, previewPaint);
        }

        previewPaint.setAlpha(255);
        previewPaint.setStyle(Paint.Style.FILL);
        previewPaint.setColor(Color.WHITE);
        previewPaint.setTextSize(13f * density);
        // The label shows currentPreviewSweep passed through MSCompassAngleMath.singleTurnDegrees,
        // formatted with no decimals and a degree sign.
        float textSweep = MSCompassAngleMath.singleTurnDegrees(currentPreviewSweep);
        // The label sits 72% along the start radius and is pushed 7·density along (sin, −cos);
        // with rotation 0, radius 300 and density 1, it lands at (cx + 216, cy − 7), just above
        // the start line.
        float textDistance = previewRadius * 0.72f;
        double textRadian = Math.toRadians(previewStartRotation);
        float tangentOffset = 7f * density;
        float textX = previewCenterX
                + (float) Math.cos(textRadian) * textDistance
                + (float) Math.sin(textRadian) * tangentOffset;
        float textY = previewCenterY
                + (float) Math.sin(textRadian) * textDistance
                - (float) Math.cos(textRadian) * tangentOffset;
        canvas.drawText(String.format("%.0f°", textSweep), textX, textY, previewPaint);
    }
}
