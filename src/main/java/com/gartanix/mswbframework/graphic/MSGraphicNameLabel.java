/*
 * Draws a rounded, filled tag with a truncated user nickname, placed up and to the left of a given
 * point. `initialNameLabel` decides whether a label may exist, builds it through the generator,
 * configures it with `modify` and registers it with the page's graphic manager in an unavailable
 * state. `getBound` anchors the box to `position` and may shift `position` so the box stays inside
 * `screenBounds`. `onDraw` then uses that bound for both the background and the text baseline, so
 * the two methods share the mutable `position`.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.MSSettingManager;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class MSGraphicNameLabel extends MSGraphic {

    private String labelText = "unknown";
    /**
     * These defaults are multiplied by the display scale factor in the constructor.
     */
    private int backgroundColor = Color.BLACK;
    private int textColor = Color.WHITE;
    private float cornerRadius = 4f;
    private float horizontalPadding = 16f;
    private float verticalPadding = 5f;
    private float textSize = 12f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final PointF position = new PointF();
    /**
     * Becomes true on the first `onDraw` call and is never cleared by this class.
     */
    private boolean isDrawed = false;
    private long timestamp = 0;
    /**
     * When null, no on-screen clamping takes place.
     */
    private RectF screenBounds;
    private int alpha = 255;

    public MSGraphicNameLabel() {
        // 调整填充和文字大小，使其适应屏幕
        float density = GlobalDataManager.getInstance().getScaleFactor();
        // `densityScale` is fixed at 1, so the text size is 12 × density. For example, density 3
        // gives text size 36, horizontal padding 48, vertical padding 15 and corner radius 12.
        float densityScale = 1.0f;
        horizontalPadding *= density;
        verticalPadding *= density;
        textSize *= density * Math.max(1.0f, densityScale); // 确保字号足够大
        cornerRadius *= density;

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
    }

    public static MSGraphicNameLabel initialNameLabel(PointF startPointF, MSUserInfo msUserInfo, MSPage currentPage) {
        // Returns null for one specific device model and for any of the disabled conditions below,
        // so callers must handle null. `msUserInfo` and `currentPage` must be non-null.
        if ("huanglong".equalsIgnoreCase(Build.MODEL)) {
            return null;
        }
        if (!GlobalDataManager.getInstance().isNameLabelEnabled() || !MSSettingManager.getInstance().isShowNameLabel() || msUserInfo.isCacheMsg() || GlobalDataManager.getInstance().isLocalMode() || !currentPage.getGraphicManager().canBeCreateNameLabel(msUserInfo)) {
            return null;
        }
        // The cast throws `ClassCastException` if the generator returns a different graphic for
        // this type.
        MSGraphicNameLabel msGraphic = (MSGraphicNameLabel) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_NAME_LABEL);
        msGraphic.setUserInfo(msUserInfo.clone());
        msGraphic.setLayer(3);
        Map<String, Object> params = new HashMap<>();
        params.put("name", msUserInfo.getNickName());
        // The background colour is chosen per user number by the graphic manager, and the
        // timestamp records the creation time.
        params.put("color", currentPage.getGraphicManager().getNextColor(msUserInfo.getMzNumber()));
        params.put("start", startPointF);
        params.put("ts", Utils.getCurrentTS());
        msGraphic.modify(params);
        // Registered as unavailable, so it starts hidden until something marks it available.
        msGraphic.setAvailable(false);
        msGraphic.setScreenBounds(new RectF(0, 0, currentPage.getWidth(), currentPage.getHeight()));
        currentPage.getGraphicManager().addGraphic(msGraphic);
        return msGraphic;
    }

    public void setLabelText(String text) {
        this.labelText = text;
    }

    public void setPosition(float x, float y) {
        position.set(x, y);
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public RectF getBound() {
        // Uses the same truncation to 16 as `onDraw`, so the box measures exactly the text that
        // gets drawn.
        String truncateText = Utils.truncateText(labelText, 16);
        Rect textBounds = new Rect();
        paint.getTextBounds(truncateText, 0, truncateText.length(), textBounds);

        float textWidth = textBounds.width();
        float textHeight = textBounds.height();

        // 计算标签的包围盒
        RectF labelBounds = new RectF();

        // 位置锚定在右下角
        labelBounds.right = position.x - horizontalPadding;
        labelBounds.bottom = position.y - verticalPadding;
        labelBounds.left = labelBounds.right - textWidth - horizontalPadding * 2;
        labelBounds.top = labelBounds.bottom - textHeight - verticalPadding * 2;

        // 确保标签不会超出屏幕边界
        adjustPositionToFitScreen(labelBounds);

        return labelBounds;
    }

    /**
     * 调整位置以适应屏幕边界
     *
     * @param labelBounds 文字包围框
     */
    private void adjustPositionToFitScreen(RectF labelBounds) {
        if (screenBounds == null) {
            return;
        }

        // 调整x坐标
        if (labelBounds.left < screenBounds.left) {
            // Left is checked before right, so a box wider than the screen is only aligned to the
            // left edge. The same holds for top before bottom.
            position.x += (screenBounds.left - labelBounds.left);
        } else if (labelBounds.right > screenBounds.right) {
            position.x -= (labelBounds.right - screenBounds.right);
        }

        // 调整y坐标
        if (labelBounds.top < screenBounds.top) {
            position.y += (screenBounds.top - labelBounds.top);
        } else if (labelBounds.bottom > screenBounds.bottom) {
            position.y -= (labelBounds.bottom - screenBounds.bottom);
        }
    }

    @Override
    public void modify(Map<String, Object> map) {
        // `Color.parseColor` throws `IllegalArgumentException` for unknown colour strings. "start"
        // must be a `PointF`, "ts" must be a boxed `Long` (an `Integer` fails the cast), and
        // unlisted keys are ignored.
        if (map.containsKey("color")) {
            Object object = map.get("color");
            String colorValue = object.toString();
            backgroundColor = Color.parseColor(colorValue);
        }
        if (map.containsKey("name")) {
            labelText = map.get("name").toString();
        }
        if (map.containsKey("start")) {
            PointF startPoint = (PointF) map.get("start");
            setPosition(startPoint.x, startPoint.y);
        }
        if (map.containsKey("ts")) {
            long ts = (Long) map.get("ts");
            setTimestamp(ts);
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int newCanvasWidth, int newCanvasHeight) {

    }

    public void updateStartTimeStamp(long originStartTimeStamp) {
        this.setTimestamp(originStartTimeStamp);
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_NAME_LABEL;
    }

    @Override
    public boolean intersect(PointF pointFStart, PointF pointFEnd) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set before anything is painted, so a snapshot also marks the label as drawn.
        setDrawed(true);
        String truncateText = Utils.truncateText(labelText, 16);

        // 绘制背景
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        // Alpha is re-applied after each `setColor`, because `setColor` overwrites the paint's
        // alpha with the colour's own.
        paint.setAlpha(alpha);

        // 使用getBound()方法获取包围框
        RectF bounds = getBound();
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // 绘制文字
        paint.setColor(textColor);
        paint.setAlpha(alpha);
        paint.setTextAlign(Paint.Align.LEFT);

        // 计算文字基线位置
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Centres the full font height inside the padded box, then subtracts the negative
        // `fontMetrics.top` to reach the baseline. Example: top 25, height 60, padding 15 and
        // metrics top −33 / bottom 9 give 25 + 15 + (60 − 30 − 42)/2 + 33 = 67.
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        float baseline = bounds.top + verticalPadding +
                (bounds.height() - verticalPadding * 2 - textHeight) / 2 - fontMetrics.top;

        canvas.drawText(truncateText, bounds.left + horizontalPadding, baseline, paint);
    }

    public boolean isDrawed() {
        return isDrawed;
    }

    public void setDrawed(boolean drawed) {
        isDrawed = drawed;
    }

    @Override
    public void reload() {

    }

    @Override
    public void snapShot(Canvas canvas) {
        // Calls `onDraw` directly and does not go through the availability-aware draw path.
        onDraw(canvas);
    }

    @Override
    public void transformEnd() {

    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic child) {

    }

    public RectF getScreenBounds() {
        return screenBounds;
    }

    public void setScreenBounds(RectF screenBounds) {
        // Stored by reference, so later changes to the caller's rect alter the clamping.
        this.screenBounds = screenBounds;
    }
}
