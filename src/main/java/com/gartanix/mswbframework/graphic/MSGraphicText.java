/*
 * Draws a block of multi-line text as a whiteboard graphic and keeps the geometry used to
 * hit-test, erase and resize it. Text comes in through setText, setTextWithBounds or the
 * normalized props in modify. calculateTextBound, setTextWithBounds and the two canvas-size
 * methods then fill textPositions with one baseline per line and derive boundRect and its four
 * corners from the font metrics. transformEnd maps those corners through transformMatrix into
 * transformedCorners, which the intersect and collision tests read. originRect keeps boundRect as
 * fractions of the drawer size, and the resize methods rebuild the box, font size and baselines
 * from it.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.StaticLayout;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hit tests and erasure use the transformed quad in transformedCorners, not boundRect. addChild,
 * reload and unload have empty bodies here, so this graphic ignores children.
 */
public class MSGraphicText extends MSGraphic implements MSErasureIntersectsInterface, MSAutoUpdateColorInterface, MSAutoChangeGraphicFrameInterface {

    protected static final String TAG = "MSGraphicText";

    /**
     * Untransformed box in drawer pixels. Each layout method rewrites it and then copies its
     * corners into corners and transformedCorners, so the three stay in step.
     */
    private RectF boundRect = new RectF();                      //通过boundrect与matrix结合，即可实现图形的绘制缩放,此坐标为左上角标注
    private PointF[] corners = new PointF[4];                    //抽象图形展示位置数据结构，0123分别为左上右上右下和左下角
    private int leftPadding = 10;                               //文字左间隔
    private float protocolTextTopY;
    private StaticLayout layout;
    private int lineHeight = 0;
    /**
     * Added between lines but not after the last one. No method in this class assigns it, so every
     * spacing term in the height formulas is currently zero.
     */
    private int lineSpace = 0;                                //行间距
    /**
     * Written only by makeOriginRect4Async, and only while it is empty; both canvas-size methods
     * read it back.
     */
    private RectF originRect = new RectF();                      //相对于绘制区域宽高的边框比例
    protected PointF size = new PointF();
    /**
     * One entry per drawn line. onDraw needs textPositions to hold at least as many baselines as
     * this list has entries.
     */
    private List<String> targetText = new ArrayList<>();
    private String text = "";
    private List<Integer> textHeight = new ArrayList<>();
    /**
     * Holds the color and font size. setTextWithBounds and both canvas-size methods overwrite the
     * size with a fitted value.
     */
    private Paint textPaint = new Paint();
    private PointF textPosition = new PointF();                 //文字位置（相对于绘制区域）
    private List<Float> textPositions = new ArrayList<>();      //每行文字的绘制位置(baseline)
    /**
     * Kept only as an integer through modify and getProps. modify takes intValue, so an incoming
     * 0.5 becomes 0.
     */
    private int alpha = 0xFF;                                   //文本透明
    private PointF[] transformedCorners = new PointF[4];        //左上角，右上，右下，左下


    /**
     * Allocates every corner point once. All later layout code writes into these objects in place,
     * and transformedCorners never shares point objects with corners.
     */
    public MSGraphicText() {
        textPaint = new Paint();
        // With left alignment the x passed to drawText is the left edge of each line, which
        // matches boundRect.left being textPosition.x.
        textPaint.setTextAlign(Paint.Align.LEFT);

        for (int i = 0; i < corners.length; i++) {
            corners[i] = new PointF();
            transformedCorners[i] = new PointF();
        }

        size.x = 100;
        size.y = 50;
    }

    /**
     * Lays out targetText at the current font size, starting from textPosition. It writes one
     * baseline per line into textPositions and sizes boundRect to the widest line and the stacked
     * line heights. It resets both corner arrays to boundRect without any transform. With no lines
     * it returns early and the previous layout stays in place.
     */
    public void calculateTextBound() {

        if (targetText == null || targetText.isEmpty()) return;

        // 1. 获取文字绘制参数
        textPositions.clear();
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Baseline step per line. ascent is negative, so descent minus ascent is the full line
        // height. For example, ascent −46, descent 12 and lineSpace 0 give 58.
        float totalLineHeight = fm.descent - fm.ascent + lineSpace;
        float maxLineWidth = 0;

        // 2. 计算最大行宽
        for (String line : targetText) {
            if (line == null) continue;
            float lineWidth = textPaint.measureText(line);
            if (lineWidth > maxLineWidth) {
                maxLineWidth = lineWidth;
            }
        }

        // 3. 计算 Baseline Y 坐标（按字号的 0.22 倍做偏移补偿）
        float mFontOffset = textPaint.getTextSize() * 0.22f;
        // textPosition.y is read as box top plus the 0.22 offset, so the first baseline lands one
        // ascent below the box top. For example, size 50 and y 100 give offset 11 and box top 89;
        // with ascent −46 the baseline is 100 + 46 − 11 = 135.
        float currentBaseline = textPosition.y - fm.ascent - mFontOffset;

        for (int i = 0; i < targetText.size(); i++) {
            textPositions.add(currentBaseline);
            currentBaseline += totalLineHeight;
        }

        // 4. boundRect 以 textPosition 为起始原点计算
        float left = textPosition.x;
        float top = textPosition.y - mFontOffset;

        // 宽度计算：基于最大行宽；高度计算：基于行数 × 行高
        float width = maxLineWidth;
        float height = targetText.size() * (fm.descent - fm.ascent) + Math.max(0, targetText.size() - 1) * lineSpace;

        float right = left + width;
        float bottom = top + height;

        boundRect.set(left, top, right, bottom);

        // 5. 初始化四个角点 (corners/transformedCorners)
        float[] pts = {
                boundRect.left, boundRect.top, boundRect.right, boundRect.top,
                boundRect.right, boundRect.bottom, boundRect.left, boundRect.bottom
        };
        // Both arrays get the untransformed box here. transformEnd must run afterwards so that
        // transformedCorners reflects transformMatrix.
        for (int i = 0; i < 4; i++) {
            corners[i].x = pts[i * 2];
            corners[i].y = pts[i * 2 + 1];
            transformedCorners[i].set(corners[i]);
        }
    }

    @Override
    public String toString() {
        // mParent is printed by its id only, not through its own toString.
        return "MSGraphicText{" + "graphicId='" + graphicId + '\'' + ", parentGraphicId='" + parentGraphicId + '\'' + ", index=" + index + ", isAvailable=" + isAvailable + ", isReleased=" + isReleased + ", isSelected=" + isSelected + ", isOperationRunning=" + isOperationRunning + ", layer=" + layer + ", childList=" + childList + ", mParent=" + (mParent != null ? mParent.getId() : null) + ", offsetMatrix=" + offsetMatrix + ", originParentOffSetX=" + originParentOffSetX + ", originParentOffSetY=" + originParentOffSetY + ", originLayerSize=" + originLayerSize + ", originDrawerSize=" + originDrawerSize + ", totalMatrix=" + totalMatrix + ", transformMatrix=" + transformMatrix + ", relativeMatrix=" + relativeMatrix + ", boundRect=" + boundRect + ", corners=" + Arrays.toString(corners) + ", layout=" + layout + ", leftPadding=" + leftPadding + ", lineHeight=" + lineHeight + ", lineSpace=" + lineSpace + ", originRect=" + originRect + ", size=" + size + ", targetText=" + targetText + ", text='" + text + '\'' + ", textHeight=" + textHeight + ", textPaint=" + textPaint + ", textPosition=" + textPosition + ", textPositions=" + textPositions + ", alpha=" + alpha + ", transformedCorners=" + Arrays.toString(transformedCorners) + ", protocolTextTopY=" + protocolTextTopY + '}';
    }

    /**
     * Builds a copy with text, color, size and position, then applies the source's props, drawer
     * sizes and matrix. The order matters. modify can overwrite the position and size from
     * normalized props, calculateTextBound then lays out with those final values, and transformEnd
     * maps the fresh corners through the copied matrix. The copy's id is the source id, "_c_",
     * generateCloneGraphicId() and the current milliseconds modulo 100.
     */
    @Override
    public MSGraphic clone() {
        MSGraphicText r = new MSGraphicText();
        String cloneGraphicId = MSGraphicText.this.getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100;
        r.setId(cloneGraphicId);
        r.setText(MSGraphicText.this.text);
        r.setLayer(1);
        r.setTextColor(MSGraphicText.this.textPaint.getColor());
        r.setTextSize(MSGraphicText.this.textPaint.getTextSize());
        r.setTextPosition(MSGraphicText.this.textPosition.x, MSGraphicText.this.textPosition.y);
        // getProps divides position and size by the drawer size, and modify multiplies them back,
        // so with the same drawer size the values pass through unchanged.
        r.modify(MSGraphicText.this.getProps());
        r.setOriginLayerSize(MSGraphicText.this.getOriginLayerSize());
        r.setOriginDrawerSize(MSGraphicText.this.getOriginDrawerSize());
        r.calculateTextBound();
        r.setTransformMatrix(MSGraphicText.this.getTransformMatrix());
        r.transformEnd();
        return r;
    }

    /**
     * Returns a new rect each time, and an empty rect for empty text. mapRect yields the
     * axis-aligned box around the transformed rectangle, so rotated text gives a box larger than
     * boundRect.
     */
    @Override
    public RectF getBound() {
        if (this.text == null || this.text.equals("")) {
            return new RectF();
        }
        RectF ret = new RectF(boundRect);
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapRect(ret);
        }
        return ret;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_TEXT;
    }

    /**
     * Tests a stroke segment against the transformed quad. The result is true when either end lies
     * inside the filled region, otherwise when the segment crosses one of the four edges.
     */
    @Override
    public boolean intersect(PointF origin, PointF destination) {
        if (transformedCorners == null || transformedCorners.length < 4) return false;

        // 1. 多边形区域判定
        Path borderPath = new Path();
        borderPath.moveTo(transformedCorners[0].x, transformedCorners[0].y);
        for (int i = 1; i < 4; i++) {
            borderPath.lineTo(transformedCorners[i].x, transformedCorners[i].y);
        }
        borderPath.close();
        Region region = new Region();
        RectF bounds = new RectF();
        borderPath.computeBounds(bounds, true);
        // Region.setPath needs a clip region; the path's own bounds, cast to int, keep the whole
        // quad. The containment checks below also cast the point coordinates to int.
        region.setPath(borderPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

        // 如果起点或终点在区域内，直接判定为相交
        if (region.contains((int) origin.x, (int) origin.y) || region.contains((int) destination.x, (int) destination.y)) {
            return true;
        }

        // 2. 线段相交判定：遍历四条边，检查线段是否与多边形任一边相交
        for (int i = 0; i < transformedCorners.length; i++) {
            PointF p1 = transformedCorners[i];
            PointF p2 = transformedCorners[(i + 1) % transformedCorners.length];

            if (MathUtils.isLineCross(origin, destination, p1, p2)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only whether a corner of the transformed quad lies inside the region. A region that
     * covers part of an edge without holding a corner gives false.
     */
    @Override
    public boolean intersect(Region region) {
        for (PointF point : transformedCorners) {
            if (region.contains((int) point.x, (int) point.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws each line at the same x with its stored baseline. textPositions.get(i) throws
     * IndexOutOfBoundsException if no layout has produced a baseline for that line.
     */
    @Override
    public void onDraw(Canvas canvas) {
        for (int i = 0; i < targetText.size(); i++) {
            canvas.drawText(targetText.get(i), textPosition.x, textPositions.get(i), textPaint);
        }
    }

    @Override
    public void reload() {

    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void transform(Matrix transformMatrix) {
        super.transform(transformMatrix);
    }

    /**
     * Maps the untransformed corners through transformMatrix into transformedCorners. With a null
     * matrix the previous transformed corners are kept. It has to run after any call that rewrites
     * corners if hit tests are to see the transform.
     */
    @Override
    public void transformEnd() {
        if (transformMatrix == null) return;
        // Flattened as x,y pairs in corner order: top-left, top-right, bottom-right, bottom-left.
        float[] transformedPoints = new float[]{corners[0].x, corners[0].y, corners[1].x, corners[1].y, corners[2].x, corners[2].y, corners[3].x, corners[3].y};

        transformMatrix.mapPoints(transformedPoints);
        for (int i = 0; i < 4; i++) {
            transformedCorners[i].x = transformedPoints[i * 2];
            transformedCorners[i].y = transformedPoints[i * 2 + 1];
        }
    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic child) {

    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    public PointF getTextPosition() {
        return textPosition;
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }

    /**
     * Stores the raw text and splits it on "\n" into targetText; font size and layout are not
     * touched. String.split drops trailing empty strings, so "a\n\n" gives one line while "a\n\nb"
     * gives three, with an empty middle one.
     */
    public void setText(String text) {
        this.text = text;
        targetText.clear();
        // For null or empty text, targetText is left empty. textPositions is not
        // refilled here, so calculateTextBound or setTextWithBounds must run before onDraw, which
        // reads one baseline per line.
        if (text == null || text.equals("")) return;

        String[] targetTextArr = text.split("\n");
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC, TAG, "text_lines_parsed", "got arrays size: " + targetTextArr.length);
        for (String txt : targetTextArr) {
            targetText.add(txt);
        }
    }

    public float getProtocolTextTopY() {
        return protocolTextTopY;
    }

    /***
     * 根据手写内容的边框设置文本，并按边框大小计算字号和位置
     *
     * @param text 创建的文本内容
     * @param rectF 手写内容的边框
     */
    public void setTextWithBounds(String text, RectF rectF) {
        // On null or empty text or a null rect the method returns, leaving the previous text and
        // layout untouched.
        if (text == null || text.isEmpty() || rectF == null) return;

        this.text = text;
        targetText.clear();

        // 1. 解析多行文本并存储
        for (String txt : text.split("\n")) {
            targetText.add(txt);
        }

        // 2. 初始字号和 FontMetrics 获取
        float testTextSize = 50f;
        textPaint.setTextSize(testTextSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float totalLineHeight = fm.descent - fm.ascent + lineSpace;

        // 3. 计算最大行宽
        float maxLineWidth = 0;
        for (String line : targetText) {
            float w = textPaint.measureText(line);
            if (w > maxLineWidth) maxLineWidth = w;
        }

        // 4. 计算缩放比例 (Scale)
        float totalHeight = targetText.size() * (fm.descent - fm.ascent) + Math.max(0, targetText.size() - 1) * lineSpace;
        float availW = Math.max(1, rectF.width());
        float availH = Math.max(1, rectF.height());
        float scale = 1f;

        if (maxLineWidth > 0 && totalHeight > 0) {
            float scaleW = availW / maxLineWidth;
            float scaleH = availH / totalHeight;
            scale = Math.min(scaleW, scaleH) * 0.95f; // 留出 5% 余量
        }
        if (scale <= 0) scale = 1f;
        // Caps growth at ten times the trial size, a 500 px font.
        if (scale > 10f) scale = 10f; // 安全上限

        // 5. 设置最终字号和 FontMetrics
        float estimatedTextSize = testTextSize * scale;
        textPaint.setTextSize(estimatedTextSize);
        fm = textPaint.getFontMetrics();
        float finalLineHeight = fm.descent - fm.ascent + lineSpace;

        // 6. 定位 textPosition 落点，相对边框左上角偏移 2
        this.textPosition.x = rectF.left + 2;

        this.textPosition.y = rectF.top + 2;

        // 7. 补齐 textPositions (每行的绘制 Baseline 坐标)
        textPositions.clear();
        float endPointY = this.textPosition.y;
        float baselineY = endPointY - fm.ascent;
        for (int i = 0; i < targetText.size(); i++) {
            textPositions.add(baselineY);
            baselineY += finalLineHeight;
        }

        // 取所有非空行字形边界的最小 top，用于修正 textPosition.y
        Rect bounds = new Rect();
        // Stays 0 when every line is empty; textPosition.y then ends one ascent below rectF.top +
        // 2.
        int mFontOffset = 0;
        boolean first = true;
        for (String s : targetText) {
            if (s == null || s.isEmpty()) continue;
            textPaint.getTextBounds(s, 0, s.length(), bounds);
            if (first) {
                mFontOffset = bounds.top;
                first = false;
            } else {
                mFontOffset = Math.min(mFontOffset, bounds.top);
            }
        }

        // mFontOffset is the highest ink top among the lines, negative and relative to the
        // baseline, so textPosition.y moves to where the first line's ink starts. Example: top
        // 100, ascent −22, ink top −17 give 102 + 22 − 17 = 107.
        textPosition.y = textPosition.y - fm.ascent + mFontOffset;

        // 8. 计算文字按当前字号排版后的实际边界
        float actualMaxWidth = 0;
        for (String line : targetText) {
            float w = textPaint.measureText(line);
            if (w > actualMaxWidth) actualMaxWidth = w;
        }

        // The two ascent terms cancel, so the box top is the adjusted textPosition.y.
        float usedTop = textPosition.y + fm.ascent - fm.ascent;
        float usedHeight = targetText.size() * (fm.descent - fm.ascent)
                + Math.max(0, targetText.size() - 1) * lineSpace;
        
        float usedLeft = textPosition.x;
        float usedRight = usedLeft + actualMaxWidth;
        float usedBottom = usedTop + usedHeight;

        boundRect.set(usedLeft, usedTop, usedRight, usedBottom);

        // 基于 boundRect 生成 corners
        float[] usedPts = new float[]{boundRect.left, boundRect.top, boundRect.right, boundRect.top, boundRect.right, boundRect.bottom, boundRect.left, boundRect.bottom};

        // Corners are set without transformMatrix; transformEnd applies it.
        for (int i = 0; i < 4; i++) {
            corners[i].x = usedPts[i * 2];
            corners[i].y = usedPts[i * 2 + 1];
            transformedCorners[i].x = corners[i].x;
            transformedCorners[i].y = corners[i].y;
        }
    }

    /**
     * Records boundRect as fractions of the drawer size, but only while originRect is empty (no
     * positive width and height); after that, later calls keep the first value. It is skipped
     * while the drawer size is still zero. Example: left 270 in a 1080 px wide drawer gives 0.25.
     */
    public void makeOriginRect4Async() {
        if (originRect == null || originRect.isEmpty()) {
            int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
            int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
            if (drawerWidth == 0 || drawerHeight == 0) return;

            originRect.left = this.boundRect.left / drawerWidth;
            originRect.top = this.boundRect.top / drawerHeight;
            originRect.right = this.boundRect.right / drawerWidth;
            originRect.bottom = this.boundRect.bottom / drawerHeight;
        }
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextPosition(float x, float y) {
        textPosition.x = x;
        textPosition.y = y;
    }

    /**
     * Changes only the paint. Stored baselines and bounds stay as they were until a layout method
     * runs.
     */
    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
    }

    /**
     * Applies normalized props. Position and size are fractions multiplied by the current drawer
     * width or height, so size 0.1 on a 720 px high drawer gives a 72 px font. A key is applied
     * only when it is present and of the expected type. The position changes only when both
     * coordinates are numbers. No layout is recomputed here.
     */
    @Override
    public void modify(Map<String, Object> props) {
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (props == null) return;

        // 按键是否存在决定是否更新对应属性
        if (props.containsKey("textPositionX") && props.containsKey("textPositionY")) {
            Object textPositionXObj = props.get("textPositionX");
            Object textPositionYObj = props.get("textPositionY");

            if (textPositionXObj instanceof Number && textPositionYObj instanceof Number) {
                float textPositionX = ((Number) textPositionXObj).floatValue() * drawerWidth;
                float textPositionY = ((Number) textPositionYObj).floatValue() * drawerHeight;
                this.textPosition.x = textPositionX;
                this.textPosition.y = textPositionY;
            }
        }

        if (props.containsKey("color")) {
            // Color.WHITE is passed to parseColor as its default.
            int parsedColor = Utils.parseColor(props.get("color"), Color.WHITE);
            textPaint.setColor(parsedColor);
        }

        if (props.containsKey("text")) {
            Object textObj = props.get("text");

            if (textObj instanceof String) {
                // Replaces all lines; baselines are not refreshed here.
                setText((String) textObj);
            }
        }

        if (props.containsKey("size")) {
            Object sizeObj = props.get("size");

            if (sizeObj instanceof Number) {
                float newTextSize = ((Number) sizeObj).floatValue() * drawerHeight;
                setTextSize(newTextSize);
            }
        }

        if (props.containsKey("alpha")) {
            Object alphaObj = props.get("alpha");

            if (alphaObj instanceof Number) {
                alpha = ((Number) alphaObj).intValue();
            }
        }
    }

    /**
     * Works as the inverse of modify by dividing pixel values by the current drawer size. The
     * position keys are left out while either drawer dimension is zero, but size is always
     * written.
     */
    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> ret = new HashMap<>();

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        ret.put("color", Utils.toHexWithAlpha(textPaint.getColor()));
        ret.put("text", text == null ? "" : text);
        ret.put("size", textPaint.getTextSize() / drawerHeight);
        ret.put("alpha", alpha);

        if (drawerWidth > 0 && drawerHeight > 0 && textPosition != null) {
            ret.put("textPositionX", this.textPosition.x / drawerWidth);
            ret.put("textPositionY", this.textPosition.y / drawerHeight);
        }

        // Base-class props are added last and replace any key of the same name set above.
        Map<String, Object> superProps = super.getProps();
        if (superProps != null) {
            ret.putAll(superProps);
        }

        MSWBLogger.d(MSWBLogType.WB_GRAPHIC, "RECT_MUTATION", "text_props_build", "getprops -> " + ret);

        return ret;
    }

    /**
     * 画布尺寸变化后，根据 originRect 重新计算边框、字号和文字位置
     *
     * @param canvasWidth  真实的画布宽度
     * @param canvasHeight 真实的画布高度
     */
    @Override
    public void updateSizeAfterCanvasSizeChanged(int canvasWidth, int canvasHeight) {
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (drawerWidth == 0 || drawerHeight == 0) return;
        if (canvasWidth == 0 || canvasHeight == 0) return;

        // 原始绘制区域相对于远端原始绘制区域的缩放
        float scaleX = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float scaleY = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        // A zero ratio on either axis sets both to 1, so the box can't collapse to a line; so does
        // a NaN or infinite one from a remote origin drawer size that is still zero.
        if (scaleX == 0 || scaleY == 0 || Float.isNaN(scaleX) || Float.isNaN(scaleY)
                || Float.isInfinite(scaleX) || Float.isInfinite(scaleY)) {
            scaleX = scaleY = 1f;
        }

        // originRect fractions times canvas size and ratio. Left 0.25 on a 1600 px canvas with
        // ratio 0.5 gives 200.
        float left = originRect.left * canvasWidth * scaleX;
        float top = originRect.top * canvasHeight * scaleY;
        float right = originRect.right * canvasWidth * scaleX;
        float bottom = originRect.bottom * canvasHeight * scaleY;
        MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "text_resize_canvas", "打印 updateSizeAfterCanvasSizeChanged -> " + originRect + " id -> " + graphicId);
        boundRect.set(left, top, right, bottom);

        // 重新定位文字位置
        if (targetText.size() > 0) {
            float testTextSize = 50f;
            textPaint.setTextSize(testTextSize);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float maxLineWidth = 0;
            Rect bounds = new Rect();
            for (String text : targetText) {
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                maxLineWidth = Math.max(maxLineWidth, bounds.width());
            }

            float totalHeight = targetText.size() * (fm.descent - fm.ascent) + (targetText.size() - 1) * lineSpace;

            float availableWidth = Math.max(1, boundRect.width());
            float availableHeight = Math.max(1, boundRect.height());

            float scale = 1f;
            if (maxLineWidth > 0 && totalHeight > 0) {
                float scaleX1 = availableWidth / maxLineWidth;
                float scaleY1 = availableHeight / totalHeight;
                scale = Math.min(scaleX1, scaleY1) * 0.95f;
            }

            float scaledTextSize = testTextSize * scale;
            setTextSize(scaledTextSize);

            fm = textPaint.getFontMetrics();
            // x is indented by leftPadding from the box edge, unlike setTextWithBounds, which
            // places it at the rect left plus 2.
            textPosition.x = boundRect.left + leftPadding;
            // textPosition.y is kept in the form calculateTextBound reads (box top plus
            // 0.22 × the text size); the first baseline sits one ascent below the box top.
            textPosition.y = boundRect.top + textPaint.getTextSize() * 0.22f;

            textPositions.clear();
            float lineH = fm.descent - fm.ascent + lineSpace;
            float y = boundRect.top - fm.ascent;
            for (int i = 0; i < targetText.size(); i++) {
                textPositions.add(y);
                y += lineH;
            }
        }

        // Corners are reset from the new box without the transform.
        float[] newPoints = new float[]{boundRect.left, boundRect.top, boundRect.right, boundRect.top, boundRect.right, boundRect.bottom, boundRect.left, boundRect.bottom};

        for (int i = 0; i < 4; i++) {
            corners[i].x = newPoints[i * 2];
            corners[i].y = newPoints[i * 2 + 1];
            transformedCorners[i].x = corners[i].x;
            transformedCorners[i].y = corners[i].y;
        }

    }

    /**
     * @param realWidth  真实View的宽
     * @param realHeight 真实View的高
     */
    @Override
    public void updateFrame4CanvasSizeChanged(int realWidth, int realHeight) {
        MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "text_frame_resize_start", "updateFrame4CanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        if (realWidth == 0 || realHeight == 0) {
            return;
        }

        // Both return early above, so these divisors are never zero.
        float percentW = (float) getOriginDrawerSize().getWidth() / realWidth;
        float percentH = (float) getOriginDrawerSize().getHeight() / realHeight;

        float orgLeft = getOriginRectLeft();
        float orgTop = getOriginRectTop();
        float orgRight = getOriginRectRight();
        float orgBottom = getOriginRectBottom();
        float left = drawerWidth * orgLeft * percentW;
        float top = drawerHeight * orgTop * percentH;
        float right = drawerWidth * orgRight * percentW;
        float bottom = drawerHeight * orgBottom * percentH;
        boundRect.set(left, top, right, bottom);

        // 重新定位文字位置
        if (targetText.size() > 0) {
            float testTextSize = 50f;
            textPaint.setTextSize(testTextSize);

            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float maxLineWidth = 0;
            Rect bounds = new Rect();
            for (String text : targetText) {
                textPaint.getTextBounds(text, 0, text.length(), bounds);
                maxLineWidth = Math.max(maxLineWidth, bounds.width());
            }

            float totalHeight = targetText.size() * (fm.descent - fm.ascent) + (targetText.size() - 1) * lineSpace;

            float availableWidth = Math.max(1, boundRect.width());
            float availableHeight = Math.max(1, boundRect.height());

            float scale = 1f;
            if (maxLineWidth > 0 && totalHeight > 0) {
                float scaleX1 = availableWidth / maxLineWidth;
                float scaleY1 = availableHeight / totalHeight;
                scale = Math.min(scaleX1, scaleY1) * 0.95f;
            }

            float scaledTextSize = testTextSize * scale;
            setTextSize(scaledTextSize);

            fm = textPaint.getFontMetrics();
            textPosition.x = boundRect.left + leftPadding;
            textPosition.y = boundRect.top + textPaint.getTextSize() * 0.22f;

            textPositions.clear();
            float lineH = fm.descent - fm.ascent + lineSpace;
            float y = boundRect.top - fm.ascent;
            for (int i = 0; i < targetText.size(); i++) {
                textPositions.add(y);
                y += lineH;
            }
        }

        // As in the other resize path, the transform is not reapplied to transformedCorners here.
        float[] newPoints = new float[]{boundRect.left, boundRect.top, boundRect.right, boundRect.top, boundRect.right, boundRect.bottom, boundRect.left, boundRect.bottom};

        for (int i = 0; i < 4; i++) {
            corners[i].x = newPoints[i * 2];
            corners[i].y = newPoints[i * 2 + 1];
            transformedCorners[i].x = corners[i].x;
            transformedCorners[i].y = corners[i].y;
        }
        MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "text_frame_resize_done", "打印 updateFrame4CanvasSizeChanged -> " + this);

    }

    /**
     * 使用百分比信息能清晰的知道获取的布局信息
     */
    private float getOriginRectLeft() {
        return originRect.left;
    }


    private float getOriginRectTop() {
        return originRect.top;
    }


    private float getOriginRectRight() {
        return originRect.right;
    }


    private float getOriginRectBottom() {
        return originRect.bottom;
    }

    @Override
    public boolean isCollidingWith(RectF rectF) {
        return isTouchRectIntersectWithText(rectF);
    }

    /**
     * 触摸框与收缩后的文本绘制范围是否相交
     */
    public boolean isTouchRectIntersectWithText(RectF touchRect) {
        if (this.text == null || this.text.isEmpty() || this.transformedCorners == null || this.transformedCorners.length < 4) {
            return false;
        }
        // Pulls each transformed corner to 73% of its distance from the centre, so touches near
        // the box edge don't count. A 100×40 box becomes 73×29.2 around the same centre.
        PointF[] scaledCorners = shrinkPolygon(this.transformedCorners, 0.73f);
        // 构建触摸框的四个点
        PointF[] rect1 = {new PointF(touchRect.left, touchRect.top), new PointF(touchRect.right, touchRect.top), new PointF(touchRect.right, touchRect.bottom), new PointF(touchRect.left, touchRect.bottom)};
        // 检查任一顶点是否在多边形内，或任一边相交
        return isPolygonIntersectOrInside(rect1, scaledCorners);
    }

    /**
     * 多边形相交检测：边相交或一方的首个顶点在另一方内部
     */
    private boolean isPolygonIntersectOrInside(PointF[] poly1, PointF[] poly2) {
        // 检查边相交
        for (int i = 0; i < poly1.length; i++) {
            PointF p1 = poly1[i];
            PointF p2 = poly1[(i + 1) % poly1.length];
            for (int j = 0; j < poly2.length; j++) {
                PointF p3 = poly2[j];
                PointF p4 = poly2[(j + 1) % poly2.length];
                if (com.gartanix.mswbframework.utils.MathUtils.isLineCross(p1, p2, p3, p4)) {
                    return true;
                }
            }
        }
        // 检查点在多边形内
        if (isPointInPolygon(poly1[0], poly2)) return true;
        if (isPointInPolygon(poly2[0], poly1)) return true;
        return false;
    }

    /**
     * 判断点是否在多边形内（射线法）
     */
    private boolean isPointInPolygon(PointF point, PointF[] polygon) {
        int intersectCount = 0;
        for (int i = 0; i < polygon.length; i++) {
            PointF a = polygon[i];
            PointF b = polygon[(i + 1) % polygon.length];
            // The half-open test (a.y > y) != (b.y > y) counts a vertex shared by two edges once
            // and skips horizontal edges. Short-circuiting therefore never divides by a zero b.y −
            // a.y.
            if (((a.y > point.y) != (b.y > point.y)) && (point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x)) {
                intersectCount++;
            }
        }
        return (intersectCount % 2 == 1);
    }

    /**
     * 收缩四边形，scale<1为缩小，scale>1为放大
     * <p>
     * 通过计算中心点，向中心点逼近的方式收缩多边形
     *
     * @param polygon
     * @param scale
     * @return
     */
    private PointF[] shrinkPolygon(PointF[] polygon, float scale) {
        // Anything other than four points comes back as the same array, unscaled.
        if (polygon == null || polygon.length != 4) return polygon;
        float cx = 0, cy = 0;
        for (PointF p : polygon) {
            cx += p.x;
            cy += p.y;
        }
        cx /= polygon.length;
        cy /= polygon.length;
        PointF[] result = new PointF[polygon.length];
        for (int i = 0; i < polygon.length; i++) {
            float dx = polygon[i].x - cx;
            float dy = polygon[i].y - cy;
            // Example: corner (0,0), centre (50,20), scale 0.73 gives (50 − 36.5, 20 − 14.6) =
            // (13.5, 5.4).
            result[i] = new PointF(cx + dx * scale, cy + dy * scale);
        }
        return result;
    }

    /**
     * 获取文本的颜色
     *
     * @return
     */
    @Override
    public int getGraphicColor() {
        if (textPaint == null) {
            return Color.WHITE;
        }
        return textPaint.getColor();
    }

    /**
     * 修改文本的颜色
     *
     * @param color
     */
    @Override
    public void setGraphicColor(int color) {
        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    @Override
    public void resetTransformState() {
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
