/*
 * Implements lasso selection on a page. onStart gathers the available graphics as candidates,
 * starts a dash-line trail and a Path at the touch point, and hit-tests that point. Each onDoing
 * extends the path, selects candidates crossed by the new segment, and queues the point.
 * updateDoing moves queued points into the dash line under syncLock. onEnd selects every candidate
 * inside the area the path encloses. Graphics move from unselectedList to selectedList as they are
 * hit. Grids bring their available children along. Name labels whose parent is selected by the
 * segment and point tests are hidden.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicDashLine;
import com.gartanix.mswbframework.graphic.MSGraphicGrid;
import com.gartanix.mswbframework.graphic.MSGraphicMindMapNode;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.graphic.SelectType;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.BitmapConstants;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Function: 选择Action类
 */
public class MSActionSelect extends MSAction {
    private static final String TAG = "MSActionSelect";
    /**
     * Visible trail of the gesture, returned by getGraphic and grown in updateDoing.
     */
    private MSGraphicDashLine dashLine;
    /**
     * Candidates filled in onStart. Each selection test replaces it with a copy that no longer
     * holds the graphics it selected.
     */
    private List<MSGraphic> unselectedList = new ArrayList<>();
    private List<MSGraphic> selectedList = new ArrayList<>();
    /**
     * Same points as the dash line, kept to build the lasso region in finalizeSelection.
     */
    private Path path = new Path();
    /**
     * Points queued by onDoing and not yet added to the dash line. Guarded by syncLock.
     */
    private List<PointF> tempPoints = new ArrayList<>();
    /**
     * End of the previous segment. Each onDoing tests the segment from here to the new point.
     */
    private PointF lastPoint = null;
    private MSGraphicSelected selectUI = null;
    protected final Object syncLock = new Object();


    public MSActionSelect(MSPage page) {
        super(page);
    }


    /**
     * 选中选择路径所围区域内的图形
     */
    private void finalizeSelection(){
        // Clip rectangle from the path bounds, cut to ints: a left of 10.7 becomes 10.
        RectF bound = new RectF();
        path.computeBounds(bound,true);
        Region region = new Region();
        // Filling the open path treats it as closed by a straight edge back to the start, so the
        // region is the area the lasso encloses.
        region.setPath(path,new Region((int)bound.left,(int)bound.top,(int)bound.right,(int) bound.bottom));
        // Removals go to this copy while the loop walks the original list, then the copy replaces
        // it.
        List<MSGraphic> unselected = new ArrayList<>(unselectedList); // 创建新列表以避免ConcurrentModificationException


        Iterator<MSGraphic> iterator = unselectedList.iterator();
        while (iterator.hasNext()) { // 遍历未选中的列表
            boolean intersection = false;
            MSGraphic msgraphic = iterator.next();
            // Null or unavailable graphics count as not hit.
            if (msgraphic != null && msgraphic.isAvailable()) {
                intersection = msgraphic.intersect(region); // 判断是否与区域相交
            }

            if (!intersection) {
                continue;
            }
            // A hit grid is selected together with its available children that are not already
            // selected.
            if (msgraphic instanceof MSGraphicGrid) { // 判断是否是格子
                ((MSGraphicGrid) msgraphic).setSelected(true); // 设置格子选中状态
                selectedList.add(msgraphic); // 将当前格子添加到选中列表中
                unselected.remove(msgraphic); // 将当前格子从未选中列表中删除
                List<MSGraphic> childGrapics = ((MSGraphicGrid) msgraphic).getChildGrapic(); // 获取格子的子图片

                for (MSGraphic child : childGrapics) { // 遍历格子的子图片
                    if (child.isAvailable() && !selectedList.contains(child)) {
                        child.setSelected(true);
                        selectedList.add(child); // 将当前子图片添加到选中列表中
                        unselected.remove(child); // 将当前子图片从未选中列表中删除
                    }
                }
            } else if (!selectedList.contains(msgraphic)) {
                msgraphic.setSelected(true);
                selectedList.add(msgraphic); // 将当前图形添加到选中列表中
                unselected.remove(msgraphic); // 将当前图形从未选中列表中删除
            }
        }

        unselectedList = unselected; // 更新未选中列表
    }


    /**
     * 选中与线段相交的图形
     *
     * @param startPoint
     * @param endPoint
     * @return
     */
    public boolean checkLineSelected(PointF startPoint, PointF endPoint) {

        // With no candidates left there is nothing to test.
        if (unselectedList.isEmpty()) {
            return false;
        }
        List<MSGraphic> unselected = new ArrayList<>(unselectedList);

        Iterator<MSGraphic> iterator = unselectedList.iterator();
        while (iterator.hasNext()) {
            MSGraphic graphic = iterator.next();
            // Segment test against each candidate. Every graphic the segment crosses is taken, not
            // just the first.
            if (graphic.isAvailable() && graphic.intersect(startPoint, endPoint)) {


                if (graphic instanceof MSGraphicGrid) { // 如果是格子图片
                    MSGraphicGrid grid = (MSGraphicGrid) graphic;
                    grid.setSelected(true);
                    selectedList.add(grid);
                    unselected.remove(grid);


                    // Available children are added without checking for earlier entries.
                    List<MSGraphic> childGrapics = grid.getChildGrapic();
                    for (MSGraphic item : childGrapics) {
                        if (item.isAvailable()) {
                            selectedList.add(item);
                            unselected.remove(item);
                            item.setSelected(true);
                        }
                    }
                } else if (graphic instanceof MSGraphicMindMapNode) {
                    MSGraphicMindMapNode node = (MSGraphicMindMapNode) graphic;
                    this.selectedList.add(node);
                    unselected.remove(node);
                    node.setSelected(true);
                } else {//其他的图形，正常处理
                    graphic.setSelected(true);
                    if (!selectedList.contains(graphic)) {//避免重复添加
                        selectedList.add(graphic);
                        unselected.remove(graphic);
                    }
                    //隐藏其对应的namelabel
                    Iterator<MSGraphic> nameLabelIterator = page.getGraphicManager().getNameLabelLayerGraphics().iterator();
                    while (nameLabelIterator.hasNext()) {
                        MSGraphic msGraphic = nameLabelIterator.next();
                        if (msGraphic.getParentGraphicId().equals(graphic.getId())) {
                            msGraphic.setAvailable(false);
                            MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "移除了 " + graphic.getId() + " 的namelabel");
                        }
                    }
                }
            }
        }
        unselectedList = unselected;

        // Returns false on every path. The outcome is read through getSelectedGraphics.
        return false;
    }

    /**
     * 检测点是否落在图纸上
     *
     * @param startPoint
     * @param endPoint
     * @return
     */
    public boolean checkPointSelected(PointF startPoint, PointF endPoint) {

        if (unselectedList.isEmpty()) {
            return false;
        }
        List<MSGraphic> unselected = new ArrayList<>(unselectedList); // 创建新列表以避免ConcurrentModificationException


        // Same walk as checkLineSelected, but it stops after the first grid or the first newly
        // added plain graphic. Mind map nodes do not stop it.
        Iterator<MSGraphic> iterator = unselectedList.iterator();
        while (iterator.hasNext()) { // 遍历未选中的列表
            MSGraphic graphic = iterator.next();

            if (graphic.isAvailable() && graphic.intersect(startPoint, endPoint)) { // 判断是否与线段相交
                if (graphic instanceof MSGraphicGrid) { // 判断是否是格子
                    MSGraphicGrid grid = ((MSGraphicGrid) graphic);
                    grid.setSelected(true); // 设置格子选中状态
                    selectedList.add(grid); // 将当前格子添加到选中列表中
                    unselected.remove(grid); // 将当前格子从未选中列表中删除
                    List<MSGraphic> childGrapics = grid.getChildGrapic(); // 获取格子的子图片

                    for (MSGraphic item : childGrapics) { // 遍历格子的子图片
                        if (item.isAvailable()) {
                            selectedList.add(item); // 将当前子图片添加到选中列表中
                            unselected.remove(item); // 将当前子图片从未选中列表中删除
                            item.setSelected(true);
                        }
                    }
                    // One grid with its children ends the search.
                    break;
                } else if (graphic instanceof MSGraphicMindMapNode) {
                    MSGraphicMindMapNode node = (MSGraphicMindMapNode) graphic;
                    this.selectedList.add(node);
                    unselected.remove(node);
                    node.setSelected(true);
                } else { // 其他图形
                    graphic.setSelected(true); // 设置图片选中状态
                    //隐藏其对应的namelabel
                    Iterator<MSGraphic> nameLabelIterator = page.getGraphicManager().getNameLabelLayerGraphics().iterator();
                    while (nameLabelIterator.hasNext()) {
                        MSGraphic msGraphic = nameLabelIterator.next();
                        if (msGraphic.getParentGraphicId().equals(graphic.getId())) {
                            msGraphic.setAvailable(false);
                            MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "移除了 " + graphic.getId() + " 的namelabel");
                        }
                    }
                    if (!selectedList.contains(graphic)) { // 如果选中列表不包含当前图片
                        selectedList.add(graphic); // 将当前图片添加到选中列表中
                        unselected.remove(graphic); // 将当前图片从未选中列表中删除
                        // The loop ends only when the graphic was newly added. An already-selected
                        // hit lets the search go on.
                        break; // 找到相交的图片后退出循环
                    }
                }
            }
        }

        unselectedList = unselected; // 更新未选中列表

        return false; // 返回false
    }


    public int checkButtonClick(PointF downPoint) {

        return -1;
    }

    /**
     * Returns -1 while no selection frame is set. Otherwise the frame decides.
     */
    public int checkTransformState(PointF downPoint) {
        if (selectUI == null) {
            return -1;
        }
        return selectUI.checkTransformState(downPoint);
    }

    public MSGraphic getGraphic() {
        return dashLine;
    }

    public MSGraphic getSelectUI() {
        return selectUI;
    }

    public List<MSGraphic> getSelectedGraphics() {
        return selectedList;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_SELECT;
    }

    /**
     * 检查控制点的类型
     */
    private void checkSelectUIType() {
        // NoPoint unless at least one available selected graphic is not text. Two texts give
        // NoPoint; a text and a line give Normal.
        SelectType selectType = SelectType.NoPoint;
        for (MSGraphic item : selectedList) {
            if (item.isAvailable()) {
                if (item.getType() != MSGraphicType.TYPE_TEXT) {
                    selectType = SelectType.Normal;
                }
            }
        }
        if (null != selectUI) {
            selectUI.setSelectType(selectType);
        }
    }

    @Override
    protected void onAsync(Object object) {

    }

    @Override
    protected void onDoing(Object object) {
        // Only PointF input extends the lasso. Anything else is ignored.
        if(object instanceof PointF){
            PointF point = (PointF) object;
            path.lineTo(point.x,point.y);
            // On the first onDoing, lastPoint is the onStart point, so every stretch of the
            // gesture is tested.
            checkLineSelected(lastPoint,point);
            lastPoint = point;
            synchronized (syncLock){
                tempPoints.add(point);
            }

            if(page.getDrawer() != null){
                MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECTED_DOING,this);
                page.getDrawer().requestDraw(msWBDrawerMessage);
            }
        }
    }

    @Override
    protected void onEnd(Object object) {
        // Lasso selection runs before the END message, so the drawer sees the final list.
        finalizeSelection();
        if (page.getDrawer() != null) {
            MSWBDrawerMessage drawerMessage =  new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECTED_END,this);
            page.getDrawer().requestDraw(drawerMessage);
        }
    }

    @Override
    protected void onRedo(Object object) {

    }

    @Override
    protected void onStart(Object object) {
        List<MSGraphic> graphics = page.getGraphicManager().getGraphics();
        for(MSGraphic graphic : graphics){
            if(graphic.isAvailable()){
                if(graphic instanceof MSGraphicPic){

                    MSGraphicPic msGraphicPic = (MSGraphicPic)graphic;
                    // Compatible pictures are logged and never become candidates.
                    if(msGraphicPic.getPicCategory()==MSPicCategory.COMPATIBLE){
                        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i","是本地带入的兼容图片");
                    }else{
                        unselectedList.add(graphic);
                    }

                }else {
                    unselectedList.add(graphic);

                }
            }
        }
        dashLine = new MSGraphicDashLine();
        dashLine.setLayer(2);

        PointF startPoint = (PointF) object;
        dashLine.moveTo(startPoint);

        path.moveTo(startPoint.x,startPoint.y);
        lastPoint = startPoint;
        // A segment of zero length acts as a hit test at the touch point.
        checkPointSelected(startPoint,startPoint);

        if (page.getDrawer() != null) {
            MSWBDrawerMessage drawerMessage =  new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECTED_START,this);
            page.getDrawer().requestDraw(drawerMessage);
        }
    }

    @Override
    protected void onUndo(Object object) {
        if(page.getDrawer() != null){
            MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECT_UNDO,this);
            page.getDrawer().requestDraw(msWBDrawerMessage);
        }
    }

    @Override
    public RectF updateDoing() {

        synchronized (syncLock){
            // Null tells the caller there is nothing new to redraw.
            if(tempPoints.isEmpty()){
                return null;
            }
            for(PointF point : tempPoints){
                if(dashLine != null){
                    // An empty dash line starts at the point; later points are joined as lines.
                    if(dashLine.isEmpty()){
                        dashLine.moveTo(point);
                    }else{
                        dashLine.line2(point);
                    }
                }

            }
            // Cleared so the same points are not added to the dash line again.
            tempPoints.clear();
            return dashLine.getBound();
        }
    }

    @Override
    public RectF updateEnd() {

        RectF rect1 = null, rect2=null;
        if(selectUI != null){
            rect2 = selectUI.getBound();
        }

        if(dashLine != null){
            rect1 = dashLine.getBound();
        }
        // Result is the union of the selection frame bound and the trail bound, or whichever one
        // exists. It is null when there is neither.
        if(rect1 != null){
            if(rect2 == null ){
                rect2 = new RectF(rect1);
            }else{
                rect2.union(rect1);
            }

        }

        return rect2;
    }

    @Override
    public RectF updateRedo() {
        return null;
    }

    @Override
    public RectF updateStart() {
        return null;
    }

    @Override
    public RectF updateUndo() {
        return null;
    }

    public void reset() {

    }


    public void selected(){
        if(page.getDrawer()!=null){
            // Selected graphics are raised only while a drawer exists. unSelect puts them back
            // under the same condition.
            page.getGraphicManager().bringToFrontTemporary(selectedList);
            MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECTED_SELECTED,this);
            page.getDrawer().requestDraw(msWBDrawerMessage);
        }
    }


    public void setSelectedUI(MSGraphicSelected selectUI) {
        this.selectUI = selectUI; //设置选中的框框
        // The control type is worked out from the current selection each time a frame is set.
        checkSelectUIType();
        // The rotation handle bitmap is set only when it loads and a frame is given.
        Bitmap bitmap = BitmapConstants.getBitmap(1);
        if (bitmap != null && selectUI != null) {
            selectUI.setRotationHandleBitmap(bitmap, (int) BitmapConstants.rotateH);
        }
    }

    public void setSelectedGraphics(List<MSGraphic> selectedGraphics) {
        // Stores the caller's list itself. Later selections add to that same list.
        selectedList = selectedGraphics;
    }

    public void unSelect(){
        if(page.getDrawer()!=null){
            page.getGraphicManager().restoreFromFront(selectedList);
            MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.SELECTED_UNSELECT,this);
            page.getDrawer().requestDraw(msWBDrawerMessage);
        }
    }
}
