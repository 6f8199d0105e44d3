/*
 * Abstract base for whiteboard drawables. It holds a graphic's ids, owner info, status flags,
 * layer and the matrices that place it, and leaves drawing, bounds, hit tests and reload/unload to
 * subclasses. Drawing runs draw → drawForOverlay → onPreDraw, then onDraw under transformMatrix,
 * then onEndDraw. Placement is kept twice: relativeMatrix is in drawer-relative terms and
 * transformMatrix is in absolute pixels. transform and updateTransformMatrix convert between the
 * two using the drawer width and height that GlobalDataManager reports at call time. Most flags
 * are volatile, so a read on another thread sees the latest write.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.utils.MathUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ms 可绘制图片基类
 */

public abstract class MSGraphic implements Serializable {

    protected static final String TAG = "MSGraphic";
    // 父对象
    protected MSGraphic mParent;
    //图元id
    protected String graphicId = "";
    //父图元id
    protected String parentGraphicId = "";
    //用户信息
    private MSUserInfo msUserInfo;
    //图元属性：标识
    protected volatile int index = -1;
    // 图元属性：是否可用
    protected volatile boolean isAvailable = true;
    // 图元属性：是否已经释放
    protected AtomicBoolean isReleased = new AtomicBoolean(false);
    //是否被选中
    protected volatile boolean isSelected = false;
    //图元是否正在操作中
    protected volatile boolean isOperationRunning = false;
    //是否固定保持
    protected volatile boolean isOverlayResident = false;
    //相对位置矩阵 注意不能直接操作，应该使用transform(Matrix)
    protected Matrix relativeMatrix;
    //标准变换矩阵 每次图元操作完成后，重新计算此矩阵
    protected Matrix transformMatrix;
    //偏移矩阵
    protected Matrix offsetMatrix = new Matrix();
    //图元层级
    protected volatile int layer;
    //父图元原始偏移量
    protected float originParentOffSetX = 0, originParentOffSetY = 0;
    //画板原始尺寸, 主要给大小画板切换提供
    protected Size originLayerSize = new Size(0, 0);
    //绘制板原始尺寸, 主要给本地与远程广播画板切换提供
    protected Size originDrawerSize = new Size(0, 0);
    //子图元列表
    protected List<MSGraphic> childList = new ArrayList<>();
    //姓名角标绘制左上角坐标
    private PointF nameLabelStartPointF = new PointF();
    /**
     * Only generateCloneGraphicId draws from it. As a field it is serialized with the graphic and
     * shown in toString.
     */
    private Random random = new Random();
    //总的全局坐标变换矩阵
    protected Matrix totalMatrix = new Matrix();

    public abstract void addChild(MSGraphic child);
    /**
     * 修改变换过程之后，重新计算其他参数。注意：除了相对的变换矩阵，其他都是依赖数据，需要重新计算。
     */
    public abstract void transformEnd();
    public abstract int getType();
    /**
     * Only sets the back-reference. It does not add this graphic to the parent's childList.
     */
    public void attachParent(MSGraphic attachGraphic) {
        mParent = attachGraphic;
    }
    public boolean canBeRecterasure() { return false; }
    public void dettachParent() {
        if (mParent != null) {
            mParent = null;
        }
    }

    @Override
    public MSGraphic clone(){
        return null;
    };

    /**
     * Overlay-resident graphics draw nothing here, so they appear only where a caller invokes
     * drawForOverlay directly. Unavailable graphics are skipped in both cases.
     */
    public void draw(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }

        if(!isOverlayResident()){
            drawForOverlay(canvas);
            return;
        }
    }


    /**
     * 供画笔叠加层调用
     * @param canvas
     */
    public void drawForOverlay(Canvas canvas) {
        if (!this.isAvailable()) {
            return;
        }
        // onPreDraw and onEndDraw run outside the concat, in the canvas's own coordinates, while
        // onDraw sees the graphic's transform.
        this.onPreDraw(canvas);
        if (this.getTransformMatrix() != null) {
            int save = canvas.save();
            canvas.concat(this.getTransformMatrix());
            this.onDraw(canvas);
            // restoreToCount undoes the concat, so the transform does not carry over to graphics
            // drawn later on the same canvas.
            canvas.restoreToCount(save);
        } else {
            // With no transform matrix yet, onDraw draws in the canvas's current coordinates.
            this.onDraw(canvas);
        }
        this.onEndDraw(canvas);
    }

    protected abstract void onDraw(Canvas canvas);

    protected String generateCloneGraphicId() {
        // Each letter is random.nextInt(25)+65, which is A through Y; for example, draws of 0, 7
        // and 24 give "AHY". Nothing here checks the result against existing ids.
        char char1 = (char) (random.nextInt(25) + 65);
        char char2 = (char) (random.nextInt(25) + 65);
        char char3 = (char) (random.nextInt(25) + 65);
        String randomId = "";
        randomId += char1;
        randomId += char2;
        randomId += char3;
        return randomId;
    }

    public boolean isGrapicOK() {
        return true;
    };

    public boolean isGraphicOK() {
        return true;
    }

    public boolean isClearAllEnable() {
        return true;
    }

    public int checkGraphicButtonTouch(PointF point) {
        return -1;
    }

    public String getId() {
        return graphicId;
    }

    public String getParentGraphicId() {
        return parentGraphicId;
    }

    public void setParentGraphicId(String parentGraphicId) {
        this.parentGraphicId = parentGraphicId;
    }

    public int getIndex() {
        return index;
    }

    public int getLayer() {
        return layer;
    }

    public MSGraphic getParent() {
        return mParent;
    }

    public Map<String, Object> getProps() {
        // A fresh map on each call, holding index as an Integer, which is the form modify reads
        // back.
        Map<String, Object> map = new HashMap<>();
        map.put("index", index);
        return map;
    }

    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    public boolean iSelectAble() {
        return true;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isReleased() {
        return isReleased.get();
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isTopGraphic() {
        return false;
    }

    public boolean isOperationRunning() { return isOperationRunning; }

    public boolean isOverlayResident() {
        return isOverlayResident;
    }

    public void setOperationRunning(boolean operationRunning) { isOperationRunning = operationRunning;}

    public void setOverlayResident(boolean overlayResident) {
        this.isOverlayResident = overlayResident;
    }

    public void justDraw(Canvas drawCanvas){
        // Unlike drawForOverlay, this skips the availability check, onPreDraw and the transform
        // matrix, so the output lands in the canvas's current coordinates.
        onDraw(drawCanvas);
        onEndDraw(drawCanvas);
    };

    public void modify(Map<String, Object> paramMap) {
        // Only the "index" key is read and other keys are ignored. Its value must be an Integer:
        // any other type fails the cast, and a null value fails on unboxing.
        if (paramMap.containsKey("index")) {
            index = (((Integer) paramMap.get("index")).intValue());
        }
    }

    protected void onEndDraw(Canvas drawCanvs) { }

    protected void onPreDraw(Canvas drawCanvs) { }

    public void release() {
        // Only raises the flag. AtomicBoolean makes the change visible to other threads reading
        // isReleased.
        isReleased.set(true);
    }

    public abstract void reload();

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setId(String graphicId) {
        this.graphicId = graphicId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }


    public void setSelected(boolean paramBoolean) {
        this.isSelected = paramBoolean;
    }


    public void setTransformMatrix(Matrix transformMatrix) {
        // A null argument is ignored and the current matrix is kept. Otherwise the values are
        // copied into a new Matrix, so later changes to the argument do not move the graphic.
        if(transformMatrix == null) return;
        this.transformMatrix = new Matrix();
        this.transformMatrix.set(transformMatrix);
    }

    public Matrix getRelativeMatrix() {
        return relativeMatrix;
    }

    public void setRelativeMatrix(Matrix relativeMatrix) {
        // Stores a copy, so the caller's matrix stays independent of this graphic.
        this.relativeMatrix = new Matrix();
        this.relativeMatrix.set(relativeMatrix);
    }

    public void updateTransformMatrix() {
        if (relativeMatrix == null) {
            relativeMatrix = new Matrix();
        }
        if(transformMatrix == null){
            transformMatrix = new Matrix();
        }else{
            transformMatrix.reset();
        }
        // Rebuilds the absolute matrix from relativeMatrix at the current drawer size, so the same
        // relative placement gives new pixel values after the drawer is resized. A missing
        // relativeMatrix starts as identity, and setTransformMatrix then replaces transformMatrix
        // with a fresh copy of the result.
        int width = GlobalDataManager.getInstance().getDrawerWidth();
        int height = GlobalDataManager.getInstance().getDrawerHeight();
        Matrix absoluteMatrix = MathUtils.relativeToAbsoluteMatrix(relativeMatrix,width,height);
        setTransformMatrix(absoluteMatrix);
    }

    /**
     * 在已存在的变换矩阵之后叠加矩阵，并同步更新相对矩阵
     */
    public void transform(Matrix matrix){
        if(matrix == null) return;
        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }
        // postConcat applies the new matrix after the existing one. For example, an existing 2x
        // scale followed by translate(10,0) scales first and then shifts by 10 pixels.
        transformMatrix.postConcat(matrix);
        //更新相对拉升比例矩阵
        if (relativeMatrix == null) {
            relativeMatrix = new Matrix();
        }
        int width = GlobalDataManager.getInstance().getDrawerWidth();
        int height = GlobalDataManager.getInstance().getDrawerHeight();
        // relativeMatrix is recomputed from the whole updated transformMatrix, not from the delta,
        // so this must come after the postConcat. The reset plus postConcat leaves it equal to the
        // converted matrix.
        Matrix absoluteMatrix_TransformOver = MathUtils.absoluteToRelativeMatrix( transformMatrix,width,height);
        relativeMatrix.reset();
        relativeMatrix.postConcat(absoluteMatrix_TransformOver);
    }

    public abstract RectF getBound();

    public abstract void snapShot(Canvas canvas);

    public abstract void unload();

    /**
     * 外部矫正图形大小与位置
     * @param parentOffSetX
     * @param parentOffSetY
     */
    public void updateParentOffSetMatrix(float parentOffSetX, float parentOffSetY) {
        //将矩阵归零
        RectF rectF = this.getBound();
        // Moves the bound's top-left corner to the origin, then out to the stored offset plus the
        // given one. For example, a bound at (50,20), a stored offset of (10,10) and arguments
        // (5,0) post a net shift of (-35,-10). The shifts are added onto whatever offsetMatrix
        // already holds, and getBound must not return null.
        offsetMatrix.postTranslate( -rectF.left,  -rectF.top);
        offsetMatrix.postTranslate( originParentOffSetX + parentOffSetX, originParentOffSetY + parentOffSetY);
        // Lets the subclass recompute its derived data now that offsetMatrix has changed.
        this.transformEnd();
    }

    public void updateParentOffset(float parentOffSetX, float parentOffSetY){
        // Only stores the base offset, which takes effect at the next updateParentOffSetMatrix
        // call.
        this.originParentOffSetX = parentOffSetX;
        this.originParentOffSetY = parentOffSetY;
    }

    public abstract void updateSizeAfterCanvasSizeChanged(int width, int height);

    public MSUserInfo getUserInfo() {
        return msUserInfo;
    }

    public void setUserInfo(MSUserInfo msUserInfo) {
        this.msUserInfo = msUserInfo;
    }

    public PointF getNameLabelStartPointF() {
        // Returns the live PointF, so changes made by a caller alter the stored label position.
        return nameLabelStartPointF;
    }

    public void setNameLabelStartPointF(float x, float y) {
        nameLabelStartPointF.set(x, y);
    }

    public Size getOriginLayerSize() {
        return originLayerSize;
    }

    public void setOriginLayerSize(Size originLayerSize) {
        this.originLayerSize = originLayerSize;
    }

    public Size getOriginDrawerSize() {
        return originDrawerSize;
    }

    public void setOriginDrawerSize(Size originDrawerSize) {
        this.originDrawerSize = originDrawerSize;
    }

    @Override
    public String toString() {
        // The parent appears by id only, not through its own toString, while each child in
        // childList is printed in full.
        return "MSGraphic{" +
                "graphicId='" + graphicId + '\'' +
                ", parentGraphicId='" + parentGraphicId + '\'' +
                ", msUserInfo=" + msUserInfo +
                ", index=" + index +
                ", isAvailable=" + isAvailable +
                ", isReleased=" + isReleased +
                ", isSelected=" + isSelected +
                ", isOperationRunning=" + isOperationRunning +
                ", layer=" + layer +
                ", childList=" + childList +
                ", mParent=" + (mParent != null ? mParent.getId() : null) +
                ", offsetMatrix=" + offsetMatrix +
                ", originParentOffSetX=" + originParentOffSetX +
                ", originParentOffSetY=" + originParentOffSetY +
                ", originLayerSize=" + originLayerSize +
                ", nameLabelStartPointF=" + nameLabelStartPointF +
                ", random=" + random +
                ", totalMatrix=" + totalMatrix +
                ", transformMatrix=" + transformMatrix +
                '}';
    }

    /**
     * 比较图元与给定的区域是否相交
     */
    public abstract boolean intersect(Region region);
    public abstract boolean intersect(PointF last, PointF cur);
}
