/*
 * Moves each graphic whose isAvailable() is true as one undoable action. The onX hooks only post
 * drawer messages; each paired updateX method does the geometry and returns the rectangle to
 * repaint, padded by 5 on every side. Matrices passed to onDoing build up twice: transformMatrix
 * keeps the whole move for undo and redo, while lastTransformMatrix keeps only the part not yet
 * applied and is cleared by updateDoing and updateEnd. Accumulating and applying-then-clearing
 * both run under transformLock so they cannot interleave.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionTranslateAll extends MSAction {

    private static final String TAG = "MSActionTranslateAll";

    /**
     * Union of every area touched during the gesture. It only grows, so each repaint covers the
     * graphics' old and new positions.
     */
    private RectF lastBound = null;

    /**
     * Delta received but not yet applied to the graphics; reset to identity after each apply.
     */
    private final Matrix lastTransformMatrix = new Matrix();

    private List<MSGraphic> transformGraphics = new ArrayList<MSGraphic>();

    /**
     * Whole move since the gesture began; updateRedo applies it and updateUndo applies the matrix
     * derived from it.
     */
    private Matrix transformMatrix = new Matrix();

    private final Object transformLock = new Object();

    public MSActionTranslateAll(MSPage page) {
        super(page);
    }


    public List<MSGraphic> getTransformGraphics() {
        return transformGraphics;
    }

    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_TRANSLATEALL;
    }

    @Override
    protected void onDoing(Object data) {
        // Data of any other type is ignored.
        if (data instanceof Matrix) {
            Matrix delta = (Matrix) data;
            synchronized (transformLock) {
                // postConcat applies the new delta after the earlier ones, so translations (10,0)
                // then (5,3) add up to (15,3).
                transformMatrix.postConcat(delta);
                lastTransformMatrix.postConcat(delta);
            }
            // Without a drawer no repaint is requested, but the deltas still accumulate and are
            // applied by the next update.
            if (page.getDrawer() != null) {
                MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.TRANSLATEALL_DOING, this);
                page.getDrawer().requestDraw(msg);
            }
        }
    }

    @Override
    protected void onEnd(Object data) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.TRANSLATEALL_END, this);
            page.getDrawer().requestDraw(msg);
        }

    }

    @Override
    protected void onRedo(Object data) {
        // With no graphics captured there is nothing to move back, so no message is sent; onUndo
        // does the same.
        if (transformGraphics.size() <= 0) {
            return;
        }

        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.TRANSLATEALL_REDO, this);
            page.getDrawer().requestDraw(msg);
        }

    }

    @Override
    protected void onStart(Object data) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.TRANSLATEALL_START, this);
            page.getDrawer().requestDraw(msg);
        }

    }

    @Override
    protected void onUndo(Object data) {
        if (transformGraphics.size() <= 0) {
            return;
        }

        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.TRANSLATEALL_UNDO, this);
            page.getDrawer().requestDraw(msg);
        }

    }

    /**
     * Replaces the list that every update method iterates.
     */
    public void setTransformGraphics(List<MSGraphic> transformGraphics) {
        this.transformGraphics = transformGraphics;
    }

    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    @Override
    protected void onAsync(Object data) {

    }

    /**
     * Applies only the pending delta to each graphic, unions their new bounds and adds them to
     * lastBound.
     */
    @Override
    public RectF updateDoing() {
        if (transformGraphics.size() <= 0) {
            return null;
        }

        RectF uniBounds = null;

        synchronized (transformLock) {
            for (int i = 0; i < transformGraphics.size(); i++) {
                MSGraphic g = transformGraphics.get(i);
                g.transform(lastTransformMatrix);
                RectF b = g.getBound();
                if (uniBounds == null) {
                    if (b != null) {
                        uniBounds = b;
                    }
                } else if (b != null) {
                    uniBounds.union(b);
                }
            }

            // Clearing here keeps the same delta from being applied twice on the next call.
            lastTransformMatrix.reset();
        }

        if (uniBounds == null) {
            return null;
        }

        // The first rectangle is copied, so later unions and padding change lastBound only.
        if (lastBound == null) {
            lastBound = new RectF(uniBounds);
        } else {
            lastBound.union(uniBounds);
        }
        expandBound(lastBound);
        page.getPageThumbnail().dirtyThumbnail();
        return lastBound;
    }

    @Override
    public RectF updateEnd() {
        // With nothing moved, the action removes itself from the page's action manager and reports
        // no area.
        if (transformGraphics.size() <= 0) {
            page.getActionManager().removeAction(this);
            return null;
        }

        RectF uniBounds = null;

        synchronized (transformLock) {
            for (int i = 0; i < transformGraphics.size(); i++) {
                MSGraphic g = transformGraphics.get(i);
                g.transform(lastTransformMatrix);
                // Unlike updateDoing, each graphic also gets transformEnd once the last pending
                // delta is applied.
                g.transformEnd();
                RectF b = g.getBound();
                if (uniBounds == null) {
                    if (b != null) {
                        uniBounds = b;
                    }
                } else if (b != null) {
                    uniBounds.union(b);
                }
            }

            lastTransformMatrix.reset();
        }

        if (uniBounds == null) {
            return null;
        }

        if (lastBound == null) {
            lastBound = new RectF(uniBounds);
        } else {
            lastBound.union(uniBounds);
        }
        expandBound(lastBound);
        page.getPageThumbnail().dirtyThumbnail();
        return lastBound;
    }

    /**
     * Reapplies the whole move to every graphic, collecting bounds before and after, and returns
     * their union so both positions are repainted.
     */
    @Override
    public RectF updateRedo() {

        if (transformGraphics.size() <= 0) {
            return null;
        }

        RectF beforeBounds = null;
        RectF afterBounds = null;

        for (int i = 0; i < transformGraphics.size(); i++) {
            MSGraphic g = transformGraphics.get(i);
            RectF r = g.getBound();
            if (beforeBounds == null) {
                if (r != null) {
                    beforeBounds = r;
                }
            } else if (r != null) {
                beforeBounds.union(r);
            }

            g.transform(transformMatrix);
            g.transformEnd();

            r = g.getBound();

            if (afterBounds == null) {
                if (r != null) {
                    afterBounds = r;
                }
            } else if (r != null) {
                afterBounds.union(r);
            }
        }

        // The page viewport is concatenated with the same matrix, even when no bounds were found.
        page.concatViewportTransform(transformMatrix);

        // A rectangle is returned only if bounds were found both before and after the move.
        if (beforeBounds == null || afterBounds == null) {
            return null;
        }

        beforeBounds.union(afterBounds);

        expandBound(beforeBounds);

        page.getPageThumbnail().dirtyThumbnail();

        return beforeBounds;
    }

    /**
     * Appends the available graphics to transformGraphics without clearing it first, then unions
     * their bounds into lastBound.
     */
    @Override
    public RectF updateStart() {
        List<MSGraphic> gs = page.getGraphicManager().getGraphics();
        for (MSGraphic g : gs) {
            if (g.isAvailable()) {
                transformGraphics.add(g);
            }
        }

        for (MSGraphic g : transformGraphics) {
            RectF r = g.getBound();
            if (lastBound == null) {
                // A null first bound leaves lastBound null, so the next graphic's bound is taken
                // as the start.
                lastBound = r;
            } else if (r != null) {
                lastBound.union(r);
            }
        }

        // Null when no graphic has bounds.
        if (lastBound == null) {
            return null;
        }
        expandBound(lastBound);
        page.getPageThumbnail().dirtyThumbnail();
        return lastBound;
    }

    /**
     * Same as updateRedo, but with the matrix MathUtils.getReverseMatrix derives from
     * transformMatrix.
     */
    @Override
    public RectF updateUndo() {
        if (transformGraphics.size() <= 0) {
            return null;
        }

        RectF beforeBounds = null;
        RectF afterBounds = null;
        Matrix reverseMatrix = MathUtils.getReverseMatrix(transformMatrix);
        for (int i = 0; i < transformGraphics.size(); i++) {
            MSGraphic g = transformGraphics.get(i);
            RectF r = g.getBound();
            if (beforeBounds == null) {
                if (r != null) {
                    beforeBounds = r;
                }
            } else if (r != null) {
                beforeBounds.union(r);
            }

            g.transform(reverseMatrix);
            g.transformEnd();

            r = g.getBound();

            if (afterBounds == null) {
                if (r != null) {
                    afterBounds = r;
                }
            } else if (r != null) {
                afterBounds.union(r);
            }
        }

        // The viewport gets the same derived matrix as the graphics.
        page.concatViewportTransform(reverseMatrix);

        if (beforeBounds == null || afterBounds == null) {
            return null;
        }

        beforeBounds.union(afterBounds);

        expandBound(beforeBounds);
        page.getPageThumbnail().dirtyThumbnail();
        return beforeBounds;
    }

    /**
     * Pads the rectangle in place by 5 on each side, so (10,10,20,20) becomes (5,5,25,25); null is
     * left alone.
     */
    private void expandBound(RectF bound) {
        if (bound != null) {
            bound.left = bound.left - 5f;
            bound.right = bound.right + 5f;
            bound.top = bound.top - 5f;
            bound.bottom = bound.bottom + 5f;
        }
    }

}
