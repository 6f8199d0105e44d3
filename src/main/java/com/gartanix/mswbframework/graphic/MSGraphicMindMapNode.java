/*
 * Lays out, draws and hit-tests a tree of mind-map nodes. Each node is a container box with a text
 * label, and its children form a column to its right, joined to it by curved connectors. Any
 * structural or size change calls relayoutChild, which climbs to the root and then runs four
 * passes over the whole tree in fixed order: calculateSize bottom-up, calculatePosition top-down
 * from those sizes, constructBezierLine, then constructControlPoints. Layout and connectors are in
 * model coordinates, while the add-button geometry is stored already mapped to screen coordinates
 * through the root's matrix, which every node reads via getTransformMatrix. Touch tests take
 * screen coordinates; checkClickMindMap and checkClickShowOrHideChild test children first so the
 * deepest hit wins, while checkClickState tests a node's own buttons before its children.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One node of the tree; the node with no parent acts as root and drives layout, selection and the
 * transform for the whole tree.
 */
public class MSGraphicMindMapNode extends MSGraphicContainer {

    /**
     * List order is the top-to-bottom order of the child column built by calculatePosition;
     * addNode and addNodeAtIndex refuse a node already in the list.
     */
    protected List<MSGraphicMindMapNode> childNodeList = new ArrayList<>();
    /**
     * Static, so shared by every node: gap between a node's box and its child column; the
     * show/hide button and the start of each connector sit at half of it, 115 units right of the
     * box.
     */
    protected static float childHorizonalMargin = 230;
    /**
     * Vertical gap between consecutive child subtrees in the column, and part of the parent's
     * totalSize height.
     */
    protected static float childVertialMargin = 20;
    /**
     * Gap between the node box and both the border outline and the four add buttons.
     */
    protected static float borderMargin = 10;
    protected MSGraphicMindMapNode mParentNode;
    /**
     * Radius passed to drawCircle for the show/hide button; the hit box in
     * checkClickShowOrHideChild uses its integer half, 12.
     */
    private static int CONTRO_BUTTON_SIZE = 25;
    /**
     * Intended screen-pixel side of each square add button; constructControlPoints converts it to
     * model units through the inverse transform, so after mapping it measures this size at any
     * uniform zoom.
     */
    private static int BOARDER_CONTROL_BUTTON_SIZE = 40;
    private static int BOARDER_CONTROL_INNER_ICON_SIZE = 20;

    /**
     * Screen-space geometry: indices 0 to 7 are the four square corners, 8 to 11 the horizontal
     * icon stroke and 12 to 15 the vertical stroke; the left and right arrays use the same layout.
     */
    private float[] controlButtonBottomPoint = new float[4 * 4];
    private float[] controlButtonLeftPoint = new float[4 * 4];
    private float[] controlButtonRightPoint = new float[4 * 4];
    /**
     * Holds only the four corners and one horizontal stroke, so the top button's icon is a minus.
     */
    private float[] controlButtonTopPoint = new float[4 * 3];

    private boolean isShowBoarder = false;
    /**
     * When false, children are neither drawn nor reached by checkClickMindMap and
     * checkClickShowOrHideChild, and calculateSize reserves only room for the collapsed button.
     */
    private boolean isShowChildNode = true;
    /**
     * Turns on drawing and hit-testing of this node's own add buttons; checkClickState still
     * searches the children when it is off.
     */
    private boolean isShowControlButton = false;

    private Paint mControlButtonPaint;
    private Paint mControlIconPaint;
    private Paint mControlBorderPaint;
    private Paint mLinePaint;
    private Paint boarderControlPaint;
    private Paint mDashLinePaint;

    protected Paint linePaint = new Paint();
    /**
     * One cubic connector per child in model coordinates, replaced as a whole by
     * constructBezierLine.
     */
    protected List<Path> mBesierLinePath = new ArrayList<>();
    protected String text = "";
    /**
     * Padding on each side of the text; calculateTextPosition sets the box width to the text width
     * plus twice this value, 120 in total.
     */
    protected float textLeftAndRightAlign = 60;
    protected Paint textPaint = new Paint();
    /**
     * Baseline offset of the text relative to position, set by calculateTextPosition and added to
     * position when drawing.
     */
    protected PointF textPosition = new PointF();
    protected float textTopAndBottomAlign = 10;
    /**
     * Footprint of this node together with its visible subtree, written by calculateSize and read
     * by calculatePosition of the parent and by getBound.
     */
    protected PointF totalSize = new PointF();

    /**
     * Only configures paints; a new node has no text, children or parent, so it is its own root
     * until added to another node.
     */
    public MSGraphicMindMapNode() {
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Style.STROKE);
        linePaint.setColor(Color.RED);

        mControlButtonPaint = new Paint();
        mControlButtonPaint.setColor(Color.BLACK);
        mControlButtonPaint.setStyle(Style.FILL);

        mControlIconPaint = new Paint();
        mControlIconPaint.setColor(Color.WHITE);
        mControlIconPaint.setStrokeWidth(5);
        mControlIconPaint.setStyle(Style.STROKE);

        mControlBorderPaint = new Paint();
        mControlBorderPaint.setColor(Color.WHITE);
        mControlBorderPaint.setStrokeWidth(2);
        mControlBorderPaint.setStyle(Style.STROKE);

        // Paint for connectors, the stub to the toggle button and the border; setFillColor
        // recolours it to the fill colour.
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.RED);
        mLinePaint.setStrokeWidth(2);
        mLinePaint.setStyle(Style.STROKE);


        textPaint.setTextSize(80);
        textPaint.setColor(Color.BLACK);

        boarderControlPaint = new Paint();
        boarderControlPaint.setColor(Color.BLUE);
        boarderControlPaint.setStyle(Style.FILL);

        mDashLinePaint = new Paint();
        mDashLinePaint = new Paint();
        mDashLinePaint.setColor(Color.WHITE);
        mDashLinePaint.setStrokeWidth(5);
        mDashLinePaint.setStyle(Style.STROKE);
        mDashLinePaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5}, 0));
    }

    /**
     * Draws the horizontal stub from the middle of the box's right edge to the toggle button
     * centre, half the child margin to the right.
     */
    private void drawChildNodeShowAndHideLine(Canvas canvas) {
        float left = getPosition().x;
        float right = getInnerSize().x;
        float top = getPosition().y;
        float bottom = getInnerSize().y;
        canvas.drawLine(left + right, top + bottom / 2, left + right + childHorizonalMargin / 2, top + bottom / 2, mLinePaint);
    }

    /**
     * Collapse button: a black disc with a white ring and a minus; the stroke stops 8 units inside
     * the radius of 25, so each arm is 17 long.
     */
    private void drawHideChildNodeButton(Canvas canvas) {
        float left = getPosition().x;
        float right = getInnerSize().x;
        float top = getPosition().y;
        float bottom = getInnerSize().y;
        canvas.drawCircle(left + right + childHorizonalMargin / 2, top + bottom / 2, CONTRO_BUTTON_SIZE, mControlButtonPaint);
        canvas.drawCircle(left + right + childHorizonalMargin / 2, top + bottom / 2, CONTRO_BUTTON_SIZE, mControlBorderPaint);
        canvas.drawLine(left + right + childHorizonalMargin / 2 - CONTRO_BUTTON_SIZE + 8, top + bottom / 2, left + right + CONTRO_BUTTON_SIZE - 8 + childHorizonalMargin / 2, top + bottom / 2, mControlIconPaint);
    }

    /**
     * Same disc and horizontal stroke as drawHideChildNodeButton plus a vertical stroke, giving a
     * plus that marks hidden children.
     */
    private void drawShowChildNodeButton(Canvas canvas) {
        float left = getPosition().x;
        float right = getInnerSize().x;
        float top = getPosition().y;
        float bottom = getInnerSize().y;
        canvas.drawCircle(left + right + childHorizonalMargin / 2, top + bottom / 2, CONTRO_BUTTON_SIZE, mControlButtonPaint);
        canvas.drawCircle(left + right + childHorizonalMargin / 2, top + bottom / 2, CONTRO_BUTTON_SIZE, mControlBorderPaint);
        canvas.drawLine(left + right + childHorizonalMargin / 2 - CONTRO_BUTTON_SIZE + 8, top + bottom / 2, left + right + CONTRO_BUTTON_SIZE - 8 + childHorizonalMargin / 2, top + bottom / 2, mControlIconPaint);
        canvas.drawLine(left + right + childHorizonalMargin / 2, top + bottom / 2 - CONTRO_BUTTON_SIZE + 8, left + right + childHorizonalMargin / 2, top + bottom / 2 + CONTRO_BUTTON_SIZE - 8, mControlIconPaint);
    }

    /**
     * A node already in the list is ignored; otherwise it is linked in both directions, its own
     * subtree moves with it, and the whole tree is relaid out from the root.
     */
    public void addNode(MSGraphicMindMapNode treeNode) {
        if (childNodeList.contains(treeNode)) {
            return;
        } else {
            childNodeList.add(treeNode);
            treeNode.setParent(this);
            relayoutChild();
        }
    }

    /**
     * Same as addNode at a list position; an index outside 0 to size makes ArrayList throw before
     * the parent link is set.
     */
    public void addNodeAtIndex(MSGraphicMindMapNode treeNode, int index) {
        if (childNodeList.contains(treeNode)) {
            return;
        } else {
            childNodeList.add(index, treeNode);
            treeNode.setParent(this);
            relayoutChild();
        }
    }

    // direction 0: insert as this node's parent, 1: insert as child taking over this node's children,
    // 2: insert as the next sibling
    public void addNodeWithDirection(int direction, MSGraphicMindMapNode treeNode) {
        // Direction 0 on a node with a parent: the slot holding this node, found by identity, is
        // given to treeNode, and this node then becomes a child of treeNode; on the root nothing
        // happens.
        if (direction == 0) {
            if (mParentNode != null) {
                int position = -1;
                for (int i = 0; i < mParentNode.getChildNodeList().size(); i++) {
                    if (mParentNode.getChildNodeList().get(i) == this) {
                        position = i;
                        break;
                    }
                }
                if (position != -1) {
                    // Removing straight from the list skips a relayout; the two following calls
                    // each relayout the tree once the links are consistent.
                    mParentNode.getChildNodeList().remove(this);
                    mParentNode.addNodeAtIndex(treeNode, position);
                    treeNode.addNode(this);
                }
            }
        } else {
            // Direction 1 moves each child under treeNode with addNode, which resets its parent;
            // while treeNode is still unattached its relayout covers only its own subtree, and
            // attaching it afterwards relayouts the whole tree.
            if (direction == 1) {
                for (int i = 0; i < childNodeList.size(); i++) {
                    treeNode.addNode(childNodeList.get(i));
                }
                childNodeList.clear();
                addNode(treeNode);
            } else {
                // Direction 2 inserts treeNode right after this node among its siblings; on the
                // root, or for any direction other than 0, 1 or 2, nothing changes.
                if (direction == 2) {
                    if (mParentNode != null) {
                        int position = -1;
                        for (int i = 0; i < mParentNode.getChildNodeList().size(); i++) {
                            if (mParentNode.getChildNodeList().get(i) == this) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            mParentNode.addNodeAtIndex(treeNode, position + 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Places each child and then, recursively, its subtree, stacking slots as tall as each child's
     * totalSize and centring the column on this box's vertical centre; it relies on calculateSize
     * having run first. Example: box at (0,0) of 200x100 with two leaf children of totalSize
     * 285x185 gives totalSize.y 390, originTop 50-195=-145 and x 430; child boxes land at y -102.5
     * and 102.5, whose centres -52.5 and 152.5 average to 50.
     */
    public void calculatePosition() {
        if (childNodeList.size() == 0) {
            return;
        } else {
            float originTop = position.y + innerSize.y / 2 - totalSize.y / 2;
            float originLet = position.x + innerSize.x + childHorizonalMargin;
            for (int i = 0; i < childNodeList.size(); i++) {
                MSGraphicMindMapNode childNode = childNodeList.get(i);
                PointF childSize = childNode.getSize();
                PointF childInnerSize = childNode.getInnerSize();
                PointF pos = childNode.getPosition();
                // Distance the child moves, in model units, computed before setPosition overwrites
                // its old position.
                float[] off = new float[]{originLet - pos.x, originTop + childSize.y / 2 - childInnerSize.y / 2 - pos.y};
                childNode.setPosition(originLet, originTop + childSize.y / 2 - childInnerSize.y / 2);
                boolean isNegative = false;
                // mapRadius returns a non-negative length, so the vertical sign is recorded before
                // scaling and put back afterwards.
                if (off[1] < 0) {
                    isNegative = true;
                }
                if (getTransformMatrix() != null) {
                    off[0] = getTransformMatrix().mapRadius(off[0]);
                    off[1] = getTransformMatrix().mapRadius(off[1]);
                    if (isNegative) {
                        off[1] = -off[1];
                    }
                }
                Matrix addtionMatrix = new Matrix();
                addtionMatrix.postTranslate(off[0], off[1]);
                // The offset, scaled to screen units, is handed to justTransformChild, whose body
                // is empty in this class.
                childNode.justTransformChild(addtionMatrix);
                // Next slot starts below this child's whole subtree plus the vertical gap.
                originTop = originTop + childSize.y + childVertialMargin;
                childNode.calculatePosition();
            }
        }
    }

    /**
     * Computes totalSize bottom-up, recursing only when children are shown. A leaf adds 85 to each
     * box dimension (two 40 buttons plus 5). A collapsed node adds 115+20+5 to the width, where
     * 40/2 is integer division, and 85 to the height. An expanded node's width is widest child
     * plus 230 plus box width, and its height is the children's heights plus 20 per gap, e.g.
     * three children of 185 give 3*185+2*20=595.
     */
    public void calculateSize() {
        float innerWidth = innerSize.x;
        float innerHeight = innerSize.y;
        if (childNodeList.size() == 0) {
            totalSize.x = innerWidth + BOARDER_CONTROL_BUTTON_SIZE * 2 + 5;
            totalSize.y = innerHeight + BOARDER_CONTROL_BUTTON_SIZE * 2 + 5;
            return;
        } else if (!isShowChildNode) {
            totalSize.x = innerWidth + (childHorizonalMargin / 2) + (BOARDER_CONTROL_BUTTON_SIZE / 2) + 5;
            totalSize.y = innerHeight + BOARDER_CONTROL_BUTTON_SIZE * 2 + 5;
            return;
        } else {
            float padding = childVertialMargin;
            float lastXSize = 0;
            float sizeY = 0;
            for (int i = 0; i < childNodeList.size(); i++) {
                MSGraphicMindMapNode childNode = childNodeList.get(i);
                childNode.calculateSize();
                float nowXSize = lastXSize;
                if (lastXSize < childNode.getSize().x) {
                    nowXSize = childNode.getSize().x;
                }
                lastXSize = nowXSize;
                sizeY += childNode.getSize().y;
            }
            sizeY += (childNodeList.size() - 1) * padding;
            float sizeX = lastXSize + childHorizonalMargin + innerSize.x;
            totalSize.x = sizeX;
            totalSize.y = sizeY;
        }
    }

    /**
     * Measures the text and sizes the box horizontally. textRect.bottom works out to the font's
     * bottom, so the height spans the font's top to bottom regardless of the glyphs. Both branches
     * set the width to text width plus 120. The baseline centres that band: with top -80, bottom
     * 20 and box height 200, height is 100 and y=(200-100)/2+80=130, putting the band at 50 to
     * 150.
     */
    protected void calculateTextPosition() {
        FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        Rect textRect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textRect);
        int textTop = fontMetricsInt.top;
        int textBottom = fontMetricsInt.bottom;
        int textbaseline = fontMetricsInt.top;
        textRect.top = textTop;
        textRect.bottom = (textTop + textBottom) - textbaseline;
        if (textRect.width() > (innerSize.x - (textLeftAndRightAlign * 2))) {
            // 文本宽度大于内部宽度
            innerSize.x = textRect.width() + (textLeftAndRightAlign * 2);
        } else {
            innerSize.x = textRect.width() + (textLeftAndRightAlign * 2);
        }
        textPosition.x = textLeftAndRightAlign;
        textPosition.y = (innerSize.y - textRect.height()) / 2 - textRect.top;
    }

    /**
     * Returns the deepest node whose box contains the touch, or null when none does or the node is
     * unavailable. Every level maps the raw screen point through the inverse of the root matrix
     * itself, so children receive the untouched screen coordinates.
     */
    public MSGraphicMindMapNode checkClickMindMap(float touchx, float touchy) {
        MSGraphicMindMapNode selectSourceNode = null;
        float p_left = getPosition().x;
        float p_width = getInnerSize().x;
        float p_top = getPosition().y;
        float p_height = getInnerSize().y;
        if (isAvailable()) {
            float[] realPostition = new float[]{touchx, touchy};
            if (getTransformMatrix() != null) {
                Matrix inverseMatrix = MathUtils.getReverseMatrix(getTransformMatrix());
                inverseMatrix.mapPoints(realPostition);
            }
            for (int i = 0; isShowChildNode && i < childNodeList.size(); i++) {
                MSGraphicMindMapNode child_sourceShape = childNodeList.get(i).checkClickMindMap(touchx, touchy);
                if (child_sourceShape != null) {
                    return child_sourceShape;
                }
            }
            // The box is in model coordinates, so it is compared with the inverse-mapped point,
            // not the raw touch.
            RectF hitTestRectF = new RectF(p_left, p_top, p_left + p_width, p_top + p_height);
            if (hitTestRectF.contains(realPostition[0], realPostition[1])) {
                selectSourceNode = this;
            }
            return selectSourceNode;
        }
        return selectSourceNode;
    }

    /**
     * Same children-first traversal as checkClickMindMap, but tests the area of the show/hide
     * button instead of the box.
     */
    public MSGraphicMindMapNode checkClickShowOrHideChild(float touchx, float touchy) {
        MSGraphicMindMapNode selectSourceNode = null;
        float p_left = getPosition().x;
        float p_width = getInnerSize().x;
        float p_top = getPosition().y;
        float p_height = getInnerSize().y;
        if (isAvailable()) {
            float[] realPostition = new float[]{touchx, touchy};
            if (getTransformMatrix() != null) {
                Matrix inverseMatrix = MathUtils.getReverseMatrix(getTransformMatrix());
                inverseMatrix.mapPoints(realPostition);
            }
            for (int i = 0; isShowChildNode && i < childNodeList.size(); i++) {
                MSGraphicMindMapNode chilSelect = childNodeList.get(i).checkClickShowOrHideChild(touchx, touchy);
                if (chilSelect != null) {
                    return chilSelect;
                }
            }
            float locationX = getInnerSize().x + p_left + (childHorizonalMargin / 2);
            float locationY = p_top + getInnerSize().y / 2;
            // Square of half side 12+10=22 around the button centre, 115 right of the box's right
            // edge at its vertical middle; 25/2 is integer division, so the 44-wide square is
            // smaller than the drawn circle of radius 25.
            RectF hitTestRectF = new RectF(locationX - CONTRO_BUTTON_SIZE / 2 - 10, locationY - CONTRO_BUTTON_SIZE / 2 - 10, p_left + p_width + (childHorizonalMargin / 2) + CONTRO_BUTTON_SIZE / 2 + 10, p_top + p_height / 2 + CONTRO_BUTTON_SIZE / 2 + 10);
            if (hitTestRectF.contains(realPostition[0], realPostition[1])) {
                selectSourceNode = this;
            }
            return selectSourceNode;
        }
        return selectSourceNode;
    }

    /**
     * Tests the add buttons in screen space against the geometry from constructControlPoints, in
     * order left, right, bottom, top, and returns this node with codes 0 to 3 matching
     * drawAddButton's type numbers. Left and bottom count only when the node has a parent,
     * matching onEndDraw, which draws them only then. On no hit it searches the children, without
     * checking isShowChildNode.
     */
    public MSGraphicMindMapClickState checkClickState(float touchX, float touchY) {
        MSGraphicMindMapClickState selectSourceNodeMindMap = null;
        if (!isAvailable()) {
            return selectSourceNodeMindMap;
        } else if (!isShowControlButton) {
            for (int i = 0; i < childNodeList.size(); i++) {
                selectSourceNodeMindMap = childNodeList.get(i).checkClickState(touchX, touchY);
                if (selectSourceNodeMindMap != null) {
                    return selectSourceNodeMindMap;
                }
            }
            return selectSourceNodeMindMap;
        } else {
            float p_left = getPosition().x - borderMargin;
            float p_width = getInnerSize().x;
            float p_top = getPosition().y;
            float p_height = getInnerSize().y;
            Matrix inverseMatrix = new Matrix();
            if (getTransformMatrix() != null) {
                inverseMatrix = MathUtils.getReverseMatrix(getTransformMatrix());
            }
            // Button size in model units, so the clip rectangle built around the box in model
            // space maps back to about 40 screen pixels.
            float buttonSize = inverseMatrix.mapRadius(BOARDER_CONTROL_BUTTON_SIZE);
            RectF leftRectF = new RectF(p_left - buttonSize, p_top + p_height / 2 - buttonSize / 2, p_left, p_top + p_height / 2 + buttonSize / 2);
            if (getTransformMatrix() != null) {
                getTransformMatrix().mapRect(leftRectF);
            }
            Path leftPath = new Path();
            leftPath.moveTo(controlButtonLeftPoint[0], controlButtonLeftPoint[1]);
            leftPath.lineTo(controlButtonLeftPoint[2], controlButtonLeftPoint[3]);
            leftPath.lineTo(controlButtonLeftPoint[4], controlButtonLeftPoint[5]);
            leftPath.lineTo(controlButtonLeftPoint[6], controlButtonLeftPoint[7]);
            leftPath.close();
            Region leftRegion = new Region();
            // Region.setPath clips the button outline to the rectangle; both the rectangle and the
            // touch point are truncated to ints for the region test.
            leftRegion.setPath(leftPath, new Region((int) leftRectF.left, (int) leftRectF.top, (int) leftRectF.right, (int) leftRectF.bottom));
            if (leftRegion.contains((int) touchX, (int) touchY) && mParentNode != null) {
                MSGraphicMindMapClickState selectSourceNodeMindMapClickState = new MSGraphicMindMapClickState();
                selectSourceNodeMindMapClickState.node = this;
                selectSourceNodeMindMapClickState.state = 0;
                return selectSourceNodeMindMapClickState;
            } else {
                // Right button starts the border gap past the box's right edge, mirroring the left
                // one.
                p_left = getPosition().x + borderMargin + p_width;
                p_top = getPosition().y;
                RectF rightRectF = new RectF(p_left, p_top + p_height / 2 - buttonSize / 2, p_left + buttonSize, p_top + p_height / 2 + buttonSize / 2);
                if (getTransformMatrix() != null) {
                    getTransformMatrix().mapRect(rightRectF);
                }
                Path rightPath = new Path();
                rightPath.moveTo(controlButtonRightPoint[0], controlButtonRightPoint[1]);
                rightPath.lineTo(controlButtonRightPoint[2], controlButtonRightPoint[3]);
                rightPath.lineTo(controlButtonRightPoint[4], controlButtonRightPoint[5]);
                rightPath.lineTo(controlButtonRightPoint[6], controlButtonRightPoint[7]);
                rightPath.close();
                Region rightRegion = new Region();
                rightRegion.setPath(rightPath, new Region((int) rightRectF.left, (int) rightRectF.top, (int) rightRectF.right, (int) rightRectF.bottom));
                if (rightRegion.contains((int) touchX, (int) touchY)) {
                    MSGraphicMindMapClickState selectSourceNodeMindMapClickState = new MSGraphicMindMapClickState();
                    selectSourceNodeMindMapClickState.node = this;
                    selectSourceNodeMindMapClickState.state = 1;
                    return selectSourceNodeMindMapClickState;
                } else {
                    // Bottom button is centred horizontally and sits the border gap below the box.
                    p_left = getPosition().x + innerSize.x / 2;
                    p_top = getPosition().y + innerSize.y + borderMargin;
                    RectF bottomRectF = new RectF(p_left - buttonSize / 2, p_top, p_left + buttonSize / 2, p_top + buttonSize);
                    if (getTransformMatrix() != null) {
                        getTransformMatrix().mapRect(bottomRectF);
                    }
                    Path bottomPath = new Path();
                    bottomPath.moveTo(controlButtonBottomPoint[0], controlButtonBottomPoint[1]);
                    bottomPath.lineTo(controlButtonBottomPoint[2], controlButtonBottomPoint[3]);
                    bottomPath.lineTo(controlButtonBottomPoint[4], controlButtonBottomPoint[5]);
                    bottomPath.lineTo(controlButtonBottomPoint[6], controlButtonBottomPoint[7]);
                    bottomPath.close();
                    Region bottomRegion = new Region();
                    bottomRegion.setPath(bottomPath, new Region((int) bottomRectF.left, (int) bottomRectF.top, (int) bottomRectF.right, (int) bottomRectF.bottom));
                    if (bottomRegion.contains((int) touchX, (int) touchY) && mParentNode != null) {
                        MSGraphicMindMapClickState selectSourceNodeMindMapClickState = new MSGraphicMindMapClickState();
                        selectSourceNodeMindMapClickState.node = this;
                        selectSourceNodeMindMapClickState.state = 2;
                        return selectSourceNodeMindMapClickState;
                    } else {
                        p_left = getPosition().x + innerSize.x / 2;
                        p_top = getPosition().y - borderMargin;
                        RectF topRectF = new RectF(p_left - buttonSize / 2, p_top - buttonSize, p_left + buttonSize / 2, p_top);
                        if (getTransformMatrix() != null) {
                            getTransformMatrix().mapRect(topRectF);
                        }
                        // Only corners 0 to 7 are read, which the 12-value top array holds.
                        Path topPath = new Path();
                        topPath.moveTo(controlButtonTopPoint[0], controlButtonTopPoint[1]);
                        topPath.lineTo(controlButtonTopPoint[2], controlButtonTopPoint[3]);
                        topPath.lineTo(controlButtonTopPoint[4], controlButtonTopPoint[5]);
                        topPath.lineTo(controlButtonTopPoint[6], controlButtonTopPoint[7]);
                        topPath.close();
                        Region topRegion = new Region();
                        topRegion.setPath(topPath, new Region((int) topRectF.left, (int) topRectF.top, (int) topRectF.right, (int) topRectF.bottom));
                        if (topRegion.contains((int) touchX, (int) touchY)) {
                            MSGraphicMindMapClickState selectSourceNodeMindMapClickState = new MSGraphicMindMapClickState();
                            selectSourceNodeMindMapClickState.node = this;
                            selectSourceNodeMindMapClickState.state = 3;
                            return selectSourceNodeMindMapClickState;
                        } else {
                            // No button of this node was hit, so the first child subtree reporting
                            // a hit wins, in list order.
                            for (int i = 0; i < childNodeList.size(); i++) {
                                selectSourceNodeMindMap = childNodeList.get(i).checkClickState(touchX, touchY);
                                if (selectSourceNodeMindMap != null) {
                                    return selectSourceNodeMindMap;
                                }
                            }
                            return selectSourceNodeMindMap;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deep copy: copies fill, box size, text colour and position, clones each child recursively
     * and attaches it with addNode, then passes the matrix to all copies via setTransformMatrix.
     * Setting the text measures and relayouts, and transformEnd rebuilds the screen-space buttons.
     * The id joins the source id, "_c_", a generated id and the clock's milliseconds modulo 100.
     */
    public MSGraphic clone() {
        MSGraphicMindMapNode newShape = new MSGraphicMindMapNode();
        newShape.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        newShape.setFillColor(getFillColor());
        newShape.setInnerSize(getInnerSize().x, getInnerSize().y);
        newShape.setTextColor(getTextColor());
        newShape.setPosition(getPosition().x, getPosition().y);
        for (int i = 0; i < childNodeList.size(); i++) {
            MSGraphicMindMapNode cloneChild = (MSGraphicMindMapNode) childNodeList.get(i).clone();
            newShape.addNode(cloneChild);
        }
        newShape.setTransformMatrix(getTransformMatrix());
        newShape.setText(getText());
        newShape.transformEnd();
        return newShape;
    }

    /**
     * Builds one cubic curve per child from the toggle button centre to the middle of the child's
     * left edge. Both control points sit 57.5 (230/4) right of the start, one at the start height
     * and one at the child's centre height, so the curve leaves and arrives horizontally. It then
     * recurses.
     */
    public void constructBezierLine() {
        mBesierLinePath.clear();
        for (int i = 0; i < childNodeList.size(); i++) {
            Path singleLinePath = new Path();
            MSGraphicMindMapNode targetGraphic = childNodeList.get(i);
            float p1X = position.x + getInnerSize().x + (childHorizonalMargin / 2);
            float p1Y = position.y + getInnerSize().y / 2;
            float p2X = p1X + childHorizonalMargin / 4;
            float p2Y = p1Y;
            float p3X = p1X + childHorizonalMargin / 4;
            float p3Y = targetGraphic.getPosition().y + targetGraphic.getInnerSize().y / 2;
            float target_X = targetGraphic.getPosition().x;
            float target_Y = targetGraphic.getPosition().y + targetGraphic.getInnerSize().y / 2;
            singleLinePath.moveTo(p1X, p1Y);
            singleLinePath.cubicTo(p2X, p2Y, p3X, p3Y, target_X, target_Y);
            mBesierLinePath.add(singleLinePath);
            targetGraphic.constructBezierLine();
        }
    }

    /**
     * Rebuilds the add-button geometry for this node and all descendants: shapes are laid out in
     * model space around the box, sized through the inverse matrix, and then mapped to screen.
     * Example: under a uniform scale of 2 the button side is 20 model units and 40 on screen, and
     * the icon 10 and 20.
     */
    public void constructControlPoints() {
        float p_left = getPosition().x - borderMargin;
        float p_width = getInnerSize().x;
        float p_top = getPosition().y;
        float p_height = getInnerSize().y;
        Matrix inverseMatrix = new Matrix();
        if (getTransformMatrix() != null) {
            inverseMatrix = MathUtils.getReverseMatrix(getTransformMatrix());
        }
        float buttonSize = inverseMatrix.mapRadius(BOARDER_CONTROL_BUTTON_SIZE);
        float iconButtonSize = inverseMatrix.mapRadius(BOARDER_CONTROL_INNER_ICON_SIZE);
        // Left button: the square ends the border gap left of the box, vertically centred, and the
        // plus is centred in the square.
        controlButtonLeftPoint = new float[]{
                p_left - buttonSize, p_top + p_height / 2 - buttonSize / 2,
                p_left, p_top + p_height / 2 - buttonSize / 2,
                p_left, p_top + p_height / 2 + buttonSize / 2,
                p_left - buttonSize, p_top + p_height / 2 + buttonSize / 2,
                p_left - buttonSize / 2 - iconButtonSize / 2, p_top + p_height / 2,
                p_left - buttonSize / 2 + iconButtonSize / 2, p_top + p_height / 2,
                p_left - buttonSize / 2, p_top + p_height / 2 - iconButtonSize / 2,
                p_left - buttonSize / 2, p_top + p_height / 2 + iconButtonSize / 2
        };
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(controlButtonLeftPoint);
        }
        p_left = getPosition().x + borderMargin + p_width;
        p_top = getPosition().y;
        controlButtonRightPoint = new float[]{
                p_left, p_top + p_height / 2 - buttonSize / 2,
                p_left + buttonSize, p_top + p_height / 2 - buttonSize / 2,
                p_left + buttonSize, p_top + p_height / 2 + buttonSize / 2,
                p_left, p_top + p_height / 2 + buttonSize / 2,
                p_left + buttonSize / 2 - iconButtonSize / 2, p_top + p_height / 2,
                p_left + buttonSize / 2 + iconButtonSize / 2, p_top + p_height / 2,
                p_left + buttonSize / 2, p_top + p_height / 2 - iconButtonSize / 2,
                p_left + buttonSize / 2, p_top + p_height / 2 + iconButtonSize / 2
        };
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(controlButtonRightPoint);
        }
        p_left = getPosition().x + innerSize.x / 2;
        p_top = getPosition().y + innerSize.y + borderMargin;
        controlButtonBottomPoint = new float[]{
                p_left - buttonSize / 2, p_top,
                p_left + buttonSize / 2, p_top,
                p_left + buttonSize / 2, p_top + buttonSize,
                p_left - buttonSize / 2, p_top + buttonSize,
                p_left - iconButtonSize / 2, p_top + buttonSize / 2,
                p_left + iconButtonSize / 2, p_top + buttonSize / 2,
                p_left, p_top + buttonSize / 2 - iconButtonSize / 2,
                p_left, p_top + buttonSize / 2 + iconButtonSize / 2
        };
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(controlButtonBottomPoint);
        }
        p_left = getPosition().x + innerSize.x / 2;
        p_top = getPosition().y - borderMargin;
        controlButtonTopPoint = new float[]{
                p_left - buttonSize / 2, p_top - buttonSize,
                p_left + buttonSize / 2, p_top - buttonSize,
                p_left + buttonSize / 2, p_top,
                p_left - buttonSize / 2, p_top,
                p_left - iconButtonSize / 2, p_top - buttonSize / 2,
                p_left + iconButtonSize / 2, p_top - buttonSize / 2
        };
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(controlButtonTopPoint);
        }
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).constructControlPoints();
        }
    }

    /**
     * Draws from the screen-space arrays, with type 0 left, 1 right, 2 bottom and 3 top; the
     * square path is left open but is filled because the paint uses FILL. Type 3 draws one stroke,
     * and any other type draws nothing.
     */
    public void drawAddButton(int type, Canvas canvas) {
        if (type == 0) {
            Path leftControlPointPath = new Path();
            leftControlPointPath.moveTo(controlButtonLeftPoint[0], controlButtonLeftPoint[1]);
            leftControlPointPath.lineTo(controlButtonLeftPoint[2], controlButtonLeftPoint[3]);
            leftControlPointPath.lineTo(controlButtonLeftPoint[4], controlButtonLeftPoint[5]);
            leftControlPointPath.lineTo(controlButtonLeftPoint[6], controlButtonLeftPoint[7]);
            canvas.drawPath(leftControlPointPath, boarderControlPaint);
            canvas.drawLine(controlButtonLeftPoint[8], controlButtonLeftPoint[9], controlButtonLeftPoint[10], controlButtonLeftPoint[11], mControlIconPaint);
            canvas.drawLine(controlButtonLeftPoint[12], controlButtonLeftPoint[13], controlButtonLeftPoint[14], controlButtonLeftPoint[15], mControlIconPaint);
        }
        if (type == 1) {
            Path rightControlPointPath = new Path();
            rightControlPointPath.moveTo(controlButtonRightPoint[0], controlButtonRightPoint[1]);
            rightControlPointPath.lineTo(controlButtonRightPoint[2], controlButtonRightPoint[3]);
            rightControlPointPath.lineTo(controlButtonRightPoint[4], controlButtonRightPoint[5]);
            rightControlPointPath.lineTo(controlButtonRightPoint[6], controlButtonRightPoint[7]);
            canvas.drawPath(rightControlPointPath, boarderControlPaint);
            canvas.drawLine(controlButtonRightPoint[8], controlButtonRightPoint[9], controlButtonRightPoint[10], controlButtonRightPoint[11], mControlIconPaint);
            canvas.drawLine(controlButtonRightPoint[12], controlButtonRightPoint[13], controlButtonRightPoint[14], controlButtonRightPoint[15], mControlIconPaint);
        }
        if (type == 2) {
            Path bottomControlPointPath = new Path();
            bottomControlPointPath.moveTo(controlButtonBottomPoint[0], controlButtonBottomPoint[1]);
            bottomControlPointPath.lineTo(controlButtonBottomPoint[2], controlButtonBottomPoint[3]);
            bottomControlPointPath.lineTo(controlButtonBottomPoint[4], controlButtonBottomPoint[5]);
            bottomControlPointPath.lineTo(controlButtonBottomPoint[6], controlButtonBottomPoint[7]);
            canvas.drawPath(bottomControlPointPath, boarderControlPaint);
            canvas.drawLine(controlButtonBottomPoint[8], controlButtonBottomPoint[9], controlButtonBottomPoint[10], controlButtonBottomPoint[11], mControlIconPaint);
            canvas.drawLine(controlButtonBottomPoint[12], controlButtonBottomPoint[13], controlButtonBottomPoint[14], controlButtonBottomPoint[15], mControlIconPaint);
        }
        if (type == 3) {
            Path topControlPointPath = new Path();
            topControlPointPath.moveTo(controlButtonTopPoint[0], controlButtonTopPoint[1]);
            topControlPointPath.lineTo(controlButtonTopPoint[2], controlButtonTopPoint[3]);
            topControlPointPath.lineTo(controlButtonTopPoint[4], controlButtonTopPoint[5]);
            topControlPointPath.lineTo(controlButtonTopPoint[6], controlButtonTopPoint[7]);
            canvas.drawPath(topControlPointPath, boarderControlPaint);
            canvas.drawLine(controlButtonTopPoint[8], controlButtonTopPoint[9], controlButtonTopPoint[10], controlButtonTopPoint[11], mControlIconPaint);
        }
    }

    /**
     * Depth-first pre-order search returning the first node with the id, this node included.
     */
    public MSGraphicMindMapNode findMindMapNoteById(String id) {
        if (getId().equals(id)) {
            return this;
        }
        for (int i = 0; i < childNodeList.size(); i++) {
            if (childNodeList.get(i).getId().equals(id)) {
                return childNodeList.get(i);
            }
            MSGraphicMindMapNode selectSourceNode = childNodeList.get(i).findMindMapNoteById(id);
            if (selectSourceNode != null) {
                return selectSourceNode;
            }
        }
        return null;
    }

    @Override
    public RectF getBound() {
        // Spans totalSize horizontally from position.x and vertically around the box centre. It is
        // widened by 60 (2*25+10) on each side and by 35 (5+10+20) on top and bottom, then mapped
        // to screen.
        RectF boxRectF = new RectF(position.x, position.y - totalSize.y / 2 + getInnerSize().y / 2, position.x + totalSize.x, position.y + totalSize.y / 2 + getInnerSize().y / 2);
        boxRectF.left -= (CONTRO_BUTTON_SIZE * 2 + borderMargin);
        boxRectF.right += (CONTRO_BUTTON_SIZE * 2 + borderMargin);
        boxRectF.top -= (5 + borderMargin + BOARDER_CONTROL_INNER_ICON_SIZE);
        boxRectF.bottom += (5 + borderMargin + BOARDER_CONTROL_INNER_ICON_SIZE);
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapRect(boxRectF);
        }
        return boxRectF;
    }

    public List<MSGraphicMindMapNode> getChildNodeList() {
        return childNodeList;
    }

    /**
     * mapRadius yields one scale factor, so both axes are scaled by the same amount.
     */
    public PointF getInnerScreenSize() {
        PointF shapeScreenSize = new PointF();
        shapeScreenSize.x = innerSize.x;
        shapeScreenSize.y = innerSize.y;
        if (getTransformMatrix() != null) {
            shapeScreenSize.x = getTransformMatrix().mapRadius(shapeScreenSize.x);
            shapeScreenSize.y = getTransformMatrix().mapRadius(shapeScreenSize.y);
        }
        return shapeScreenSize;
    }

    /**
     * Climbs to the root first, so the search covers the whole tree, not only this subtree.
     */
    public MSGraphicMindMapNode getMindMapNodeById(String id) {
        if (mParentNode != null) {
            return mParentNode.getMindMapNodeById(id);
        }
        return findMindMapNoteById(id);
    }

    /**
     * Returns the bound of the root, which spans the whole tree.
     */
    public RectF getParentBound() {
        if (mParentNode != null) {
            return mParentNode.getParentBound();
        }
        return getBound();
    }

    public MSGraphicMindMapNode getParentNode() {
        return mParentNode;
    }

    public MSGraphicMindMapNode getRootGraphic() {
        if (mParentNode != null) {
            return mParentNode.getRootGraphic();
        }
        return this;
    }

    public PointF getScreenPos() {
        float[] points = new float[]{position.x, position.y};
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(points);
        }
        return new PointF(points[0], points[1]);
    }

    public PointF getSize() {
        return totalSize;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textPaint.getColor();
    }

    /**
     * Gathers getChilds of every descendant node, deeper levels listed before each child's own
     * items; this node's own getChilds are not included.
     */
    public List<MSGraphic> getTotalChild() {
        List<MSGraphic> shapeList = new ArrayList<>();
        for (int i = 0; i < childNodeList.size(); i++) {
            shapeList.addAll(childNodeList.get(i).getTotalChild());
            shapeList.addAll(childNodeList.get(i).getChilds());
        }
        return shapeList;
    }

    /**
     * Every node answers with the root's matrix; values stored on descendants by
     * setTransformMatrix are not read here.
     */
    public Matrix getTransformMatrix() {
        if (mParentNode != null) {
            return mParentNode.getTransformMatrix();
        } else {
            return super.getTransformMatrix();
        }
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_MINDMAP_NODE;
    }

    public boolean isShowChildNode() {
        return isShowChildNode;
    }

    /**
     * Receives each child's layout offset from calculatePosition; empty in this class.
     */
    public void justTransformChild(Matrix matrix) {
    }

    /**
     * "text" sets this node's label, and "color" recolours the whole tree from the root. "gid"
     * selects any node of the tree by id for "ccolor" and "ctextcolor", which are cast to int, and
     * "ctextsize", cast to float. A value of another boxed type makes the cast throw, and an
     * unknown gid is ignored.
     */
    public void modify(Map<String, Object> attributes) {
        super.modify(attributes);
        if (attributes.containsKey("text")) {
            setText((String) attributes.get("text"));
        }
        if (attributes.containsKey("color")) {
            int newFillColor = Utils.parseColor(attributes.get("color"), Color.WHITE);
            getRootGraphic().setAllColor(newFillColor);
        }
        if (attributes.containsKey("gid")) {
            MSGraphicMindMapNode subNode = getMindMapNodeById((String) attributes.get("gid"));
            if (subNode != null) {
                if (attributes.containsKey("ccolor")) {
                    subNode.setFillColor((int) attributes.get("ccolor"));
                }
                if (attributes.containsKey("ctextcolor")) {
                    subNode.setTextColor((int) attributes.get("ctextcolor"));
                }
                if (attributes.containsKey("ctextsize")) {
                    subNode.setTextSize((float) attributes.get("ctextsize"));
                }
            }
        }
    }

    /**
     * Order matters: connectors and the toggle button are drawn first, then the subtrees when
     * expanded, the border and the text, so the text stays above the lines of this node. The float
     * drawRoundRect overload needs API 21, so older systems skip the border. The text y value is a
     * baseline.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (childNodeList.size() != 0) {
            drawChildNodeShowAndHideLine(canvas);
            if (isShowChildNode) {
                for (int i = 0; i < mBesierLinePath.size(); i++) {
                    canvas.drawPath(mBesierLinePath.get(i), mLinePaint);
                }
                drawHideChildNodeButton(canvas);
            } else {
                drawShowChildNodeButton(canvas);
            }
        }
        if (isShowChildNode) {
            for (int i = 0; i < childNodeList.size(); i++) {
                MSGraphicMindMapNode shapeChildNode = childNodeList.get(i);
                shapeChildNode.onDraw(canvas);
            }
        }
        if (isShowBoarder && Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(getPosition().x - borderMargin, getPosition().y - borderMargin, getInnerSize().x + borderMargin + getPosition().x, getInnerSize().y + borderMargin + getPosition().y, 5, 5, mLinePaint);
        }
        if (text != null && !text.equals("")) {
            canvas.drawText(text, textPosition.x + position.x, textPosition.y + position.y, textPaint);
        }
    }

    /**
     * Runs after the main pass, so the add buttons appear above every node's content; children's
     * end pass runs only when they are shown.
     */
    @Override
    protected void onEndDraw(Canvas canvas) {
        super.onEndDraw(canvas);
        if (isShowChildNode) {
            for (int i = 0; i < childNodeList.size(); i++) {
                MSGraphicMindMapNode shapeChildNode = childNodeList.get(i);
                shapeChildNode.onEndDraw(canvas);
            }
        }
        if (isShowControlButton) {
            if (mParentNode != null) {
                drawAddButton(0, canvas);
                drawAddButton(2, canvas);
            }
            drawAddButton(3, canvas);
            drawAddButton(1, canvas);
        }
    }

    @Override
    protected void onPreDraw(Canvas canvas) {
        super.onPreDraw(canvas);
    }

    /**
     * Any node forwards to the root, so the passes always cover the whole tree; calculatePosition
     * needs totalSize from calculateSize, and connectors and buttons need the new positions.
     */
    public void relayoutChild() {
        if (mParentNode != null) {
            mParentNode.relayoutChild();
        } else {
            calculateSize();
            calculatePosition();
            constructBezierLine();
            constructControlPoints();
        }
    }


    /**
     * An unknown node is ignored without a relayout.
     */
    public void removeNode(MSGraphicMindMapNode treeNode) {
        if (!childNodeList.contains(treeNode)) {
            return;
        }
        childNodeList.remove(treeNode);
        relayoutChild();
    }

    /**
     * Converts the screen width to model units for the box width, e.g. 1080 pixels under a scale
     * of 2 gives 540, then relayouts.
     */
    public void resizeWithScreenSize(float screenWidth, float screenHeight) {
        float newWidth = screenWidth;
        float originWidth = getInnerScreenSize().x;
        Matrix autoMatrix = new Matrix();
        autoMatrix.postTranslate(newWidth - originWidth, 0);

        if (getTransformMatrix() != null) {
            Matrix realTransformMatrix = MathUtils.getReverseMatrix(getTransformMatrix());
            newWidth = realTransformMatrix.mapRadius(newWidth);
        }
        innerSize.x = newWidth;
        relayoutChild();
    }

    /**
     * Children first, then this node; setFillColor also recolours the connector paint.
     */
    public void setAllColor(int newFillColor) {
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).setAllColor(newFillColor);
        }
        this.setFillColor(newFillColor);
    }

    /**
     * Applies the selection state to this whole subtree through the superclass setter.
     */
    public void setChildNodeSelected(boolean selected) {
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).setChildNodeSelected(selected);
        }
        super.setSelected(selected);
    }

    /**
     * Keeps connectors, stub and border the same colour as the fill.
     */
    public void setFillColor(int fillColor) {
        super.setFillColor(fillColor);
        mLinePaint.setColor(fillColor);
    }

    public void setParent(MSGraphicMindMapNode parent) {
        mParentNode = parent;
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
    }

    /**
     * From any node, selection goes to the root, which then marks the whole tree.
     */
    public void setSelected(boolean selected) {
        if (mParentNode != null) {
            mParentNode.setSelected(selected);
        } else {
            setChildNodeSelected(selected);
        }
    }

    public void setShowBoarder(boolean showBoarder) {
        this.isShowBoarder = showBoarder;
    }

    /**
     * An unchanged value returns at once; otherwise the tree is relaid out because calculateSize
     * reserves different space.
     */
    public void setShowChildNode(boolean showNode) {
        if (isShowChildNode == showNode) {
            return;
        }
        isShowChildNode = showNode;
        relayoutChild();
    }

    public void setShowControlButton(boolean showControlButton) {
        this.isShowControlButton = showControlButton;
    }

    /**
     * Null or empty text skips measuring, so the box keeps its previous width; either way the tree
     * is relaid out.
     */
    public void setText(String text) {
        this.text = text;
        if (this.text != null && !text.equals("")) {
            calculateTextPosition();
            relayoutChild();
        } else {
            relayoutChild();
        }
    }

    public void setTextColor(int fileColor) {
        textPaint.setColor(fileColor);
    }

    /**
     * A new size changes the measured width, so the box is resized and the tree relaid out.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(size);
        calculateTextPosition();
        relayoutChild();
    }

    /**
     * Stores the matrix on this node and every descendant, although only the root's copy is read
     * by getTransformMatrix.
     */
    public void setTransformMatrix(Matrix transformMatrix) {
        super.setTransformMatrix(transformMatrix);
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).setTransformMatrix(transformMatrix);
        }
    }

    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    /**
     * After the superclass transform, the root's transformChild only recurses in this class; the
     * screen-space buttons of this subtree are rebuilt because their mapped positions depend on
     * the matrix.
     */
    public void transform(Matrix deltaMatrix) {
        super.transform(deltaMatrix);
        getRootGraphic().transformChild(deltaMatrix);
        constructControlPoints();
    }

    public void transformChild(Matrix deltaMatrix) {
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).transformChild(deltaMatrix);
        }
    }

    public void transformChildEnd() {
        for (int i = 0; i < childNodeList.size(); i++) {
            childNodeList.get(i).transformChildEnd();
        }
    }

    /**
     * Ends the transform, walks the tree from the root, and rebuilds this subtree's screen-space
     * buttons for the final matrix.
     */
    public void transformEnd() {
        super.transformEnd();
        getRootGraphic().transformChildEnd();
        constructControlPoints();
    }
}
