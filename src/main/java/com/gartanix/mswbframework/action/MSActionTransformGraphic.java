/*
 * Records one move, scale or rotate of the selected whiteboard graphics as an undoable action and
 * computes the regions the drawer must repaint. Each onDoing call adds an incremental Matrix to
 * transformMatrix, the gesture's running total, and to lastTransformMatrix, the part not yet
 * applied. The update methods apply that pending part to the graphics and the selection frame
 * under a lock on lastTransformMatrix, then reset it. The on* callbacks only post a drawer message
 * carrying this action. Undo and invalidate apply the inverse of transformMatrix, redo reapplies
 * it, and relativeTransformMatrix rebuilds the total for another canvas size.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSAutoChangeGraphicFrameInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The selection must be supplied through setSelectedGraphics and setSelectedUI before the update
 * methods run, because updateStart, updateDoing and updateEnd iterate selectedGraphics without a
 * null check.
 */
public class MSActionTransformGraphic extends MSAction implements MSAutoChangeGraphicFrameInterface {
    private static final String TAG = "MSActionTransformGraphic";

    private MSGraphicSelected selectedUI; // 选择框对应的UI
    private List<MSGraphic> selectedGraphics; // 被选中的Graphic对象
    private RectF firstBound; // 选择后，被选中对象最外围rect集合
    private RectF lastBound;
    /**
     * Padded area of the last repaint. updateStart seeds it only while it is null, so a later
     * updateStart keeps the previous area and only unions the frame's bound into it.
     */
    private RectF lastDirtyRect;
    private Matrix lastTransformMatrix; // 最后一个变换矩阵，用于计算每次变换后的最外围rect集合

    private Matrix transformMatrix; // 最终变换矩阵
    private Matrix relativeTransformMatrix; // 变换矩阵转为为相对矩阵

    /**
     * Every skip check for text graphics reads this value. It is held in an AtomicReference, so
     * set and get are visible across threads without the lock on lastTransformMatrix.
     */
    private final AtomicReference<TransformType> currentTransformType;

    public enum TransformType {
        TRANSLATE(0), SCALE(1), ROTATE(2), NONE(3);

        private final int code;

        TransformType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the four constants. A code with no match, such as 7, falls back to
         * NONE rather than failing.
         */
        public static TransformType fromCode(int code) {
            for (TransformType type : TransformType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return TransformType.NONE;
        }
    }

    // 远端在绘制时，原始的wb窗口尺寸
    protected Size originDrawerSize;

    /**
     * The origin drawer size is read once here from GlobalDataManager, and setOriginDrawerSize can
     * replace it later. updateFrame4CanvasSizeChanged divides it by the new canvas size.
     */
    public MSActionTransformGraphic(final MSPage page) {
        super(page);

        selectedGraphics = new ArrayList<>();
        lastBound = null;
        lastDirtyRect = null;
        firstBound = null;
        lastTransformMatrix = new Matrix();
        transformMatrix = null;
        relativeTransformMatrix = new Matrix();
        currentTransformType = new AtomicReference<>(TransformType.NONE);
        originDrawerSize = new Size(0, 0);

        int drawerWidth = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(drawerWidth, drawerHeight));
    }


    /**
     * selectedUI must have been set through setSelectedUI. While it is null, this call throws
     * NullPointerException.
     */
    public PointF getCenter() {
        // 8：选择框的中心点
        return selectedUI.getCornerPoint(8);
    }

    public RectF getFirstBound() {
        return firstBound;
    }

    public List<MSGraphic> getSelectedGraphics() {
        return selectedGraphics;
    }

    public MSGraphic getSelectedUI() {
        return selectedUI;
    }

    public Size getOriginDrawerSize() {
        return originDrawerSize;
    }

    public void setOriginDrawerSize(Size originDrawerSize) {
        this.originDrawerSize = originDrawerSize;
    }

    /**
     * Stays null until the first onDoing or setTransformMatrix call. A null is logged as an error
     * but is still returned, so callers must check it.
     */
    public Matrix getTransformMatrix() {
        if (transformMatrix == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "transform_matrix_null", "transformMatrix is null", null, null);
        }
        return transformMatrix;
    }

    /**
     * Starts as an identity Matrix, so the logged branch is reached only after
     * setRelativeTransformMatrix(null).
     */
    public Matrix getRelativeTransformMatrix() {
        if (relativeTransformMatrix == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "relative_transform_matrix_null", "relativeTransformMatrix is null", null, null);
        }
        return relativeTransformMatrix;
    }

    /**
     * Takes effect on the next update call, because each text skip check reads the current value
     * rather than a copy taken at start.
     */
    public void setTransformType(TransformType type) {
        currentTransformType.set(type);
    }

    public TransformType getTransformType() {
        return currentTransformType.get();
    }

    /**
     * Converts the accumulated absolute matrix to relative form using the current drawer size.
     * With no transform yet, relativeTransformMatrix keeps its previous value, which is identity
     * after construction.
     */
    public void makeRelativeTransformMatrix() {
        if (transformMatrix == null) {
            return;
        }

        int width = GlobalDataManager.getInstance().getDrawerWidth();
        int height = GlobalDataManager.getInstance().getDrawerHeight();
        Matrix relativeTransformMatrix = MathUtils.absoluteToRelativeMatrix(transformMatrix, width, height);
        setRelativeTransformMatrix(relativeTransformMatrix);
    }

    /**
     * Inverse of makeRelativeTransformMatrix for the current drawer size. Both setters
     * post-concatenate rather than assign. The rebuilt matrix therefore replaces transformMatrix
     * only while it is null; otherwise it is composed after it. It is also queued as pending work
     * in lastTransformMatrix for the next update call.
     */
    public void makeAbsoluteTransformMatrix() {
        if (relativeTransformMatrix == null) {
            return;
        }

        int width = GlobalDataManager.getInstance().getDrawerWidth();
        int height = GlobalDataManager.getInstance().getDrawerHeight();
        Matrix absoluteTransformMatrix = MathUtils.relativeToAbsoluteMatrix(relativeTransformMatrix, width, height);
        setTransformMatrix(absoluteTransformMatrix);
        setLastTransformMatrix(absoluteTransformMatrix);
    }

    public void setRelativeTransformMatrix(Matrix relativeTransformMatrix) {
        this.relativeTransformMatrix = relativeTransformMatrix;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_TRANSFORMGRAPHIC;
    }

    /**
     * paramObject is the increment since the previous call, not the gesture total. A non-Matrix
     * argument still creates transformMatrix as identity, which keeps onEnd from removing the
     * action, and still posts a DOING message.
     */
    @Override
    protected void onDoing(Object paramObject) {
        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }

        if (paramObject instanceof Matrix) {
            transformMatrix.postConcat((Matrix) paramObject);
        }

        GlobalDataManager.getInstance().getDrawerWidth();
        GlobalDataManager.getInstance().getDrawerHeight();

        // The update methods hold this same lock while applying and resetting the pending delta.
        // Because of that, an increment added here cannot land between their apply and their reset
        // and be lost.
        synchronized (lastTransformMatrix) {
            if (paramObject instanceof Matrix) {
                lastTransformMatrix.postConcat((Matrix) paramObject);

                if (selectedUI != null) {
                    selectedUI.transformPoint((Matrix) paramObject);
                }
            }
        }

        sendFWBDrawerMessage(MSWBDrawerMessageType.TRANSFORMGRAPHIC_DOING);
    }

    /**
     * Before the START message goes out, hides each name label whose parent id equals the id of a
     * selected graphic by marking it unavailable. Every label is compared with every selected
     * graphic, so the cost is label count times selection size.
     */
    @Override
    protected void onStart(Object paramObject) {
        if (selectedGraphics != null) {
            // 处理昵称标签
            List<MSGraphic> nameLabels = page.getGraphicManager().getNameLabelLayerGraphics();
            for (MSGraphic nameLabelGraphic : nameLabels) {
                for (MSGraphic selected : selectedGraphics) {
                    if (nameLabelGraphic.getParentGraphicId().equals(selected.getId())) {
                        nameLabelGraphic.setAvailable(false);
                    }
                }
            }
        }
        sendFWBDrawerMessage(MSWBDrawerMessageType.TRANSFORMGRAPHIC_START);
    }

    /**
     * END is posted before the possible removal, so the drawer receives the message even for an
     * action that is then dropped.
     */
    @Override
    protected void onEnd(Object paramObject) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.TRANSFORMGRAPHIC_END);

        // 没有发生过变换时，移除该action
        if (transformMatrix == null) {
            page.getActionManager().removeAction(this);
        }
    }

    @Override
    protected void onUndo(Object paramObject) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.TRANSFORMGRAPHIC_UNDO);
    }

    @Override
    protected void onAsync(Object paramObject) {
        // 同步时按onEnd处理
        onEnd(paramObject);
    }

    @Override
    protected void onRedo(Object paramObject) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.TRANSFORMGRAPHIC_REDO);
    }

    /**
     * Marks the message for remote drawing when the user is in remote mode or the message is a
     * cached one. Without user info the message keeps its default mode. Without a drawer on the
     * page nothing is sent.
     */
    private void sendFWBDrawerMessage(int msgType) {
        MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(msgType, this);
        if (getUserInfo() != null) {
            msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }
        if (page.getDrawer() != null) {
            page.getDrawer().requestDraw(msg);
        }
    }

    public void setSelectedGraphics(List<MSGraphic> selectedGraphics) {
        this.selectedGraphics = selectedGraphics;
    }

    /**
     * The cast makes any MSGraphic that is not an MSGraphicSelected fail here with
     * ClassCastException; null passes through.
     */
    public void setSelectedUI(MSGraphic selectedUI) {
        this.selectedUI = (MSGraphicSelected) selectedUI;
    }

    /**
     * 将lastTransformMatrix应用到被选中的对象上
     */
    public void transform4Async() {
        // Applies the pending part under the lock used by onDoing. selectedGraphics must
        // not be null here.
        if (lastTransformMatrix != null) {
            synchronized (lastTransformMatrix) {
                // Text graphics are still transformed here when the type is TRANSLATE or NONE.
                for (MSGraphic g : selectedGraphics) {
                    // 针对旋转和缩放的文字框，不应该变换
                    if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                        continue;
                    }

                    // Graphics get transform but not transformEnd here, unlike updateEnd.
                    g.transform(lastTransformMatrix);
                }
                // 清空lastTransformMatrix，确保下次进行绘制时是全新的状态
                lastTransformMatrix.reset();
            }
        }
    }

    /**
     * Post-concatenates instead of assigning. With an existing total T and an argument M, the
     * result is M applied after T, so calling this twice with the same matrix applies it twice.
     */
    public void setTransformMatrix(Matrix matrix) {
        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }
        transformMatrix.postConcat(matrix);
    }

    public Matrix getLastTransformMatrix() {
        if (lastTransformMatrix == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "last_transform_matrix_null", "lastTransformMatrix is null", null, null);
        }
        return lastTransformMatrix;
    }

    /**
     * Queues the argument as pending work by composing it after whatever delta is still unapplied.
     * The next updateDoing, updateEnd or transform4Async consumes it and resets it.
     */
    public void setLastTransformMatrix(Matrix lastTransformMatrix) {
        if (this.lastTransformMatrix == null) {
            this.lastTransformMatrix = new Matrix();
        }
        this.lastTransformMatrix.postConcat(lastTransformMatrix);
    }

    /**
     * Marks every selected graphic as selected and unions their bounds. rect starts as the
     * reference returned by the first getBound, and union writes into it. The frame's bound is
     * added after its matrix is cleared. firstBound and the return value are separate copies of
     * lastDirtyRect, and the page thumbnail is marked dirty.
     */
    @Override
    public RectF updateStart() {
        RectF rect = null;
        for (MSGraphic g : selectedGraphics) {
            g.setSelected(true);
            RectF bound = g.getBound();
            if (rect == null) {
                rect = bound;
            } else if (bound != null) {
                rect.union(bound);
            }
        }

        if (lastDirtyRect == null) {
            lastDirtyRect = new RectF(rect);
        }

        if (selectedUI != null) {
            selectedUI.clearMatrix();
            lastDirtyRect.union(selectedUI.getBound());
        }

        firstBound = new RectF(lastDirtyRect);

        page.getPageThumbnail().dirtyThumbnail();

        return new RectF(lastDirtyRect);
    }

    /**
     * Applies the pending delta to the frame first and then to each graphic, unioning the
     * resulting bounds. The delta is reset in the same critical section, so the next onDoing
     * increment starts from identity. An empty selection returns null even when a frame exists.
     */
    @Override
    public RectF updateDoing() {
        if (selectedGraphics.isEmpty()) {
            return null;
        }

        RectF rect = null;
        synchronized (lastTransformMatrix) {
            if (selectedUI != null) {
                selectedUI.transform(lastTransformMatrix);
                selectedUI.transformEnd();
                RectF bound = selectedUI.getBound();
                if (rect == null) {
                    rect = bound;
                } else if (bound != null) {
                    rect.union(bound);
                }
            }

            for (MSGraphic g : selectedGraphics) {
                // 针对旋转和缩放的文字框，不应该变换
                if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                    continue;
                }

                g.transform(lastTransformMatrix);
                RectF bound = g.getBound();
                if (rect == null) {
                    rect = bound;
                } else if (bound != null) {
                    rect.union(bound);
                }
            }

            // 清空lastTransformMatrix，确保下次进行绘制时是全新的状态
            lastTransformMatrix.reset();
        }

        // The union is widened by 25 on left, right and bottom and by 35 on top, for example
        // bounds (100,100,200,200) become (75,65,225,225). The widened area becomes lastDirtyRect.
        if (rect != null) {
            rect.left -= 25f;
            rect.right += 25f;
            rect.top -= 35f;
            rect.bottom += 25f;

            lastDirtyRect = new RectF(rect);
            page.getPageThumbnail().dirtyThumbnail();

            return rect;
        } else {
            return null;
        }
    }

    /**
     * Clears the selected flag on every graphic, including text graphics that then skip the
     * transform. After that, applies the pending delta followed by transformEnd. Here the graphics
     * are handled before the frame, the reverse of updateDoing.
     */
    @Override
    public RectF updateEnd() {
        RectF rect = null;
        synchronized (lastTransformMatrix) {
            for (MSGraphic g : selectedGraphics) {
                g.setSelected(false);

                // 针对旋转和缩放的文字框，不应该变换
                if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                    continue;
                }

                g.transform(lastTransformMatrix);
                g.transformEnd();
                RectF bound = g.getBound();
                if (rect == null) {
                    rect = bound;
                } else if (bound != null) {
                    rect.union(bound);
                }
            }

            if (selectedUI != null) {
                selectedUI.transform(lastTransformMatrix);
                selectedUI.transformEnd();
                RectF bound = selectedUI.getBound();
                if (rect == null) {
                    rect = bound;
                } else if (bound != null) {
                    rect.union(bound);
                }
            }

            // 清空lastTransformMatrix，确保下次进行绘制时是全新的状态
            lastTransformMatrix.reset();
        }

        // Padding is 15 on each side plus 20 more on top, so (100,100,200,200) becomes
        // (85,65,215,215). When no graphic or frame contributed a bound, null is returned and
        // lastDirtyRect stays unchanged.
        if (rect != null) {
            float borderSize = 15f;
            rect.left -= borderSize;
            rect.right += borderSize;
            rect.top -= borderSize + 20f;
            rect.bottom += borderSize;

            lastDirtyRect = new RectF(rect);
            page.getPageThumbnail().dirtyThumbnail();
        } else {
            return null;
        }
        return rect;
    }

    /**
     * Resizes the selection frame to the union of the selected graphics' current bounds. Unlike
     * the update methods, it copies the first bound before unioning and skips null entries. It
     * leaves the frame untouched when no bound is available.
     */
    public void rebuildSelectedUIFromGraphics() {
        if (selectedUI == null || selectedGraphics == null || selectedGraphics.isEmpty()) {
            return;
        }

        RectF rectF = null;
        for (MSGraphic g : selectedGraphics) {
            if (g == null || g.getBound() == null) {
                continue;
            }
            if (rectF == null) {
                rectF = new RectF(g.getBound());
            } else {
                rectF.union(g.getBound());
            }
        }

        if (rectF != null) {
            selectedUI.setSelectedRect(rectF);
        }
    }

    /**
     * Reverts the gesture by applying the inverse of the whole transformMatrix, so
     * lastTransformMatrix plays no part. Returns null when no transform was recorded, or when
     * every graphic was skipped or had no bound.
     */
    @Override
    public RectF updateUndo() {
        if (transformMatrix == null) {
            return null;
        }

        Matrix trans = MathUtils.getReverseMatrix(transformMatrix);
        RectF rect = null;
        RectF unionRect = null;
        for (MSGraphic g : selectedGraphics) {
            // 针对旋转和缩放的文字框，不应该变换
            if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                continue;
            }

            g.transform(trans);
            g.transformEnd();
            RectF bound = g.getBound();
            if (rect == null) {
                rect = bound;
            } else if (bound != null) {
                rect.union(bound);
            }

            if (unionRect == null) {
                unionRect = g.getBound();
            } else if (g.getBound() != null) {
                unionRect.union(g.getBound());
            }
        }

        if (rect == null || unionRect == null) {
            return null;
        } else {
            rect.union(unionRect);
            // Padding is 10 on left, right and bottom and 35 on top, so (100,100,200,200) becomes
            // (90,65,210,210).
            rect.left -= 10f;
            rect.right += 10f;
            rect.top -= 35f;
            rect.bottom += 10f;
            page.getPageThumbnail().dirtyThumbnail();
            return rect;
        }
    }

    /**
     * Reapplies the recorded total to the graphics that undo reverted, with the same text skip.
     * Undo and redo therefore move the same set of graphics only while the transform type is
     * unchanged between them.
     */
    @Override
    public RectF updateRedo() {
        if (transformMatrix == null) {
            return null;
        }

        RectF rect = null;
        RectF unionRect = null;
        for (MSGraphic g : selectedGraphics) {
            // 针对旋转和缩放的文字框，不应该变换
            if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                continue;
            }

            g.transform(transformMatrix);
            g.transformEnd();
            RectF bound = g.getBound();
            if (rect == null) {
                rect = bound;
            } else if (bound != null) {
                rect.union(bound);
            }

            if (unionRect == null) {
                unionRect = g.getBound();
            } else if (g.getBound() != null) {
                unionRect.union(g.getBound());
            }
        }

        if (rect == null || unionRect == null) {
            return null;
        } else {
            rect.union(unionRect);
            rect.left -= 10f;
            rect.right += 10f;
            rect.top -= 35f;
            rect.bottom += 10f;
            page.getPageThumbnail().dirtyThumbnail();
            return rect;
        }
    }

    /**
     * Applies the same inverse as updateUndo. The frame is not transformed, but its current bound
     * is added to the repaint area before the same padding is applied.
     */
    @Override
    public RectF updateInvalidate() {
        if (transformMatrix == null) {
            return null;
        }

        Matrix trans = MathUtils.getReverseMatrix(transformMatrix);
        RectF rect = null;
        RectF unionRect = null;
        for (MSGraphic g : selectedGraphics) {
            // 针对旋转和缩放的文字框，不应该变换
            if (g.getType() == MSGraphicType.TYPE_TEXT && (getTransformType() == TransformType.SCALE || getTransformType() == TransformType.ROTATE)) {
                continue;
            }

            g.transform(trans);
            g.transformEnd();
            RectF bound = g.getBound();
            if (rect == null) {
                rect = bound;
            } else if (bound != null) {
                rect.union(bound);
            }

            if (unionRect == null) {
                unionRect = g.getBound();
            } else if (g.getBound() != null) {
                unionRect.union(g.getBound());
            }
        }

        if (rect == null || unionRect == null) {
            return null;
        } else {
            if (selectedUI != null) {
                rect.union(selectedUI.getBound());
            }
            rect.union(unionRect);
            rect.left -= 10f;
            rect.right += 10f;
            rect.top -= 35f;
            rect.bottom += 10f;
            page.getPageThumbnail().dirtyThumbnail();
            return rect;
        }
    }

    /**
     * Rebuilds an absolute matrix from relativeTransformMatrix against the drawer size scaled by
     * origin size over the new size. Example: origin width 1920 and width 960 give scaleWidth 2.0,
     * so with a drawer width of 1000 the relative matrix is resolved against 2000.
     */
    @Override
    public void updateFrame4CanvasSizeChanged(int width, int height) {
        // 画布的实际大小
        int finalActualCanvasWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int finalActualCanvasHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // 缩放比例（远端初始绘制时尺寸/当前尺寸）
        float scaleWidth = getOriginDrawerSize().getWidth() / (float) width;
        float scaleHeight = getOriginDrawerSize().getHeight() / (float) height;

        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "transform_matrix_rebuild", "transformMatrix -> " + transformMatrix);
        Matrix finalMatrix = MathUtils.relativeToAbsoluteMatrix(relativeTransformMatrix, finalActualCanvasWidth * scaleWidth, finalActualCanvasHeight * scaleHeight);
        // The result is composed onto transformMatrix, not assigned.
        setTransformMatrix(finalMatrix);

        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "transform_matrix_rebuild", "relativeMatrix -> " + relativeTransformMatrix);
        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "transform_matrix_rebuild", "absoluteMatrix -> " + finalMatrix);

        // transform and transformEnd are applied to every selected graphic, text graphics
        // included, since this loop has no type check.
        for (MSGraphic g : selectedGraphics) {
            g.transform(finalMatrix);
            g.transformEnd();
        }

        MSWBLogger.d(MSWBLogType.WB_ACTION, TAG, "transform_matrix_rebuild",
                "w=" + width + ", h=" + height + ", drawerWidth=" + finalActualCanvasWidth + ", drawerHeight=" + finalActualCanvasHeight + ", scaleX="
                + scaleWidth + ", scaleY=" + scaleHeight + ", originDrawerSize=" + getOriginDrawerSize());
    }

    /**
     * Delegates only to selected graphics that implement the same interface. The action's own
     * matrices and transform type are left as they are.
     */
    @Override
    public void resetTransformState() {
        if (selectedGraphics != null) {
            for (MSGraphic g : selectedGraphics) {
                if (g instanceof MSAutoChangeGraphicFrameInterface) {
                    ((MSAutoChangeGraphicFrameInterface) g).resetTransformState();
                }
            }
        }
    }
}
