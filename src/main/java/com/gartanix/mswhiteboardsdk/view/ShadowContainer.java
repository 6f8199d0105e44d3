/*
 * Wraps exactly one child view and draws a rounded-rectangle drop shadow behind it. The
 * constructor reads shadow color, blur radius, x/y offsets, extra spacing, corner radius and an
 * enable flag from XML attributes, and the setters change the same fields later. Blur radius and
 * offsets feed both the paint's shadow layer and the container's padding, so the shadow has room
 * inside the container's bounds. dispatchDraw paints the shadow at the child's laid-out rectangle
 * before the child itself is drawn. onMeasure and onLayout size the container around the child and
 * center it.
 */
package com.gartanix.mswhiteboardsdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.gartanix.mswhiteboardsdk.R;

public class ShadowContainer extends ViewGroup {

    /**
     * Fill paint with a transparent color, so the round rect adds no color of its own and only its
     * shadow layer shows.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * When false, no shadow layer is set and dispatchDraw draws nothing extra, but padding is
     * still reserved.
     */
    private boolean drawShadow;
    private int shadowColor = Color.BLACK;
    private float shadowRadius;
    /**
     * A positive offset grows the right or bottom inset, a negative one the left or top inset.
     */
    private float dx;
    private float dy;
    private float extraDelta;
    private float cornerRadius;

    /**
     * Rounded-up pixel insets last applied as padding.
     */
    private int insetLeft, insetRight, insetTop, insetBottom;

    public ShadowContainer(@NonNull Context context) {
        this(context, null);
    }

    public ShadowContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ShadowContainer);
        shadowColor = ta.getColor(R.styleable.ShadowContainer_containerShadowColor, Color.BLACK);
        shadowRadius = ta.getDimension(R.styleable.ShadowContainer_containerShadowRadius, 0f);
        extraDelta = ta.getDimension(R.styleable.ShadowContainer_containerDeltaLength, 0f);
        cornerRadius = ta.getDimension(R.styleable.ShadowContainer_containerCornerRadius, 0f);
        dx = ta.getDimension(R.styleable.ShadowContainer_deltaX, 0f);
        dy = ta.getDimension(R.styleable.ShadowContainer_deltaY, 0f);
        drawShadow = ta.getBoolean(R.styleable.ShadowContainer_enable, true);
        ta.recycle();

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.TRANSPARENT);
        // The paint and padding are set from the attribute values before the first measure pass.
        updateShadowLayer();
        updateInsetsAndPadding();
        setWillNotDraw(false);
    }

    public void setDrawShadow(boolean rdrawShadow) {
        // Each setter returns early on an unchanged value, so no layout or redraw is triggered.
        if (drawShadow == rdrawShadow) return;
        drawShadow = rdrawShadow;
        updateShadowLayer();
        invalidate();
    }


    public void setCornerRadius(float px) {
        // Corner radius shapes only the drawn rectangle, not the padding, so a redraw is enough.
        if (cornerRadius == px) return;
        cornerRadius = px;
        invalidate();
    }

    /**
     * Blur radius changes both the shadow and the reserved padding, so the paint, insets, layout
     * and drawing all need updating.
     */
    public void setShadowRadius(float px) {
        if (shadowRadius == px) return;
        shadowRadius = px;
        updateShadowLayer();
        updateInsetsAndPadding();
        requestLayout();
        invalidate();
    }

    public void setDeltaX(float px) {
        if (dx == px) return;
        dx = px;
        updateShadowLayer();
        updateInsetsAndPadding();
        requestLayout();
        invalidate();
    }

    public void setDeltaY(float px) {
        if (dy == px) return;
        dy = px;
        updateShadowLayer();
        updateInsetsAndPadding();
        requestLayout();
        invalidate();
    }

    public void setShadowColorInt(@ColorInt int color) {
        if (shadowColor == color) return;
        shadowColor = color;
        updateShadowLayer();
        invalidate();
    }

    /**
     * Resolves the resource through the context, then delegates, so an equal resolved color is
     * also skipped.
     */
    public void setShadowColorRes(@ColorRes int colorRes) {
        setShadowColorInt(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * Extra spacing affects only the padding, so the shadow layer is left unchanged.
     */
    public void setExtraDelta(float px) {
        if (extraDelta == px) return;
        extraDelta = px;
        updateInsetsAndPadding();
        requestLayout();
    }

    private void updateShadowLayer() {
        // Clearing first means a disabled shadow or a radius of zero or less leaves the paint with
        // no shadow.
        shadowPaint.clearShadowLayer();
        if (drawShadow && shadowRadius > 0f) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor);
        }
    }

    private void updateInsetsAndPadding() {
        // Each side gets the blur radius, the part of the offset pointing that way, and the extra
        // spacing; radius 10, dx 4, dy -6, extraDelta 2 give left 12, right 16, top 18, bottom 12.
        float r = Math.max(0f, shadowRadius);
        float left = r + Math.max(0f, -dx) + extraDelta;
        float right = r + Math.max(0f, dx) + extraDelta;
        float top = r + Math.max(0f, -dy) + extraDelta;
        float bottom = r + Math.max(0f, dy) + extraDelta;

        // Rounding up makes a fractional inset such as 12.3 reserve 13 pixels, so the shadow edge
        // is not cut off.
        insetLeft = (int) Math.ceil(left);
        insetRight = (int) Math.ceil(right);
        insetTop = (int) Math.ceil(top);
        insetBottom = (int) Math.ceil(bottom);

        // Replaces any padding set earlier, including padding from XML.
        setPadding(insetLeft, insetTop, insetRight, insetBottom);
        setClipToPadding(false);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        if (drawShadow && shadowRadius > 0f) {
            // Below API level 28, hardware-accelerated canvases do not render shadow layers on
            // shapes, so the view switches once to a software layer.
            if (getLayerType() != LAYER_TYPE_SOFTWARE && Build.VERSION.SDK_INT < 28) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
            View child = getChildAt(0);
            if (child != null) {
                float l = child.getLeft();
                float t = child.getTop();
                float r = child.getRight();
                float b = child.getBottom();
                // Drawn at the child's laid-out bounds before super.dispatchDraw, so the child
                // paints over the shape and only the blurred spread stays visible.
                canvas.drawRoundRect(l, t, r, b, cornerRadius, cornerRadius, shadowPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero or several children throw here; onLayout relies on this check having passed.
        if (getChildCount() != 1) {
            throw new IllegalStateException("ShadowContainer 必须且只能有一个子 View");
        }
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        // Available space excludes the container's padding and the child's margins; the cast
        // relies on the layout-params overrides below.
        int childWidthMeasureSpec = getChildMeasureSpec(
                widthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                lp.width
        );
        int childHeightMeasureSpec = getChildMeasureSpec(
                heightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                lp.height
        );
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

        int desiredWidth = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + child.getMeasuredWidth();
        int desiredHeight = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + child.getMeasuredHeight();

        // resolveSize uses the parent's exact size if fixed, caps the desired size under AT_MOST,
        // and otherwise keeps it.
        int measuredWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

        int paddingLeft = getPaddingLeft() + lp.leftMargin;
        int paddingTop = getPaddingTop() + lp.topMargin;
        int paddingRight = getPaddingRight() + lp.rightMargin;
        int paddingBottom = getPaddingBottom() + lp.bottomMargin;

        int childLeft = paddingLeft; // 等价于 padding + 子view的margin
        int childTop = paddingTop;

        int availW = (r - l) - paddingLeft - paddingRight;
        int availH = (b - t) - paddingTop - paddingBottom;

        // These locals hide the offset fields. Half the leftover space centers the child; availW
        // 101 and width 90 give offset 5, leaving the odd pixel on the right.
        int dx = (availW - child.getMeasuredWidth()) / 2;
        int dy = (availH - child.getMeasuredHeight()) / 2;

        child.layout(childLeft + dx,
                childTop + dy,
                childLeft + dx + child.getMeasuredWidth(),
                childTop + dy + child.getMeasuredHeight());
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params get margin params, so the casts in onMeasure and onLayout
        // succeed.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other types makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams).
        return p instanceof MarginLayoutParams;
    }

}
