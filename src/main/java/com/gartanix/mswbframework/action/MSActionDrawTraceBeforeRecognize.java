/*
 * Undoable action that keeps the graphics that were selected before a stroke was recognised: undo
 * hides each of them and redo shows them again. onUndo and onRedo only send a drawer message.
 * updateUndo and updateRedo change visibility and return the union of the graphics' bounds as the
 * area to repaint. The start, doing, end and async steps do nothing.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawTraceBeforeRecognize extends MSAction {

    /**
     * The action's own list, so later changes to the caller's list don't alter it.
     */
    private List<MSGraphic> selectedGraphic = new ArrayList<>();

    public MSActionDrawTraceBeforeRecognize(MSPage page) {
        super(page);
    }

    /**
     * Replaces any earlier selection rather than appending to it.
     */
    public void addSelectedGraphic(List<MSGraphic> selectGraphics) {
        selectedGraphic.clear();
        this.selectedGraphic.addAll(selectGraphics);
    }

    public List<MSGraphic> getSelectedGraphic() {
        return selectedGraphic;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWTRACE_BEFORERECOGNIZE;
    }

    @Override
    protected void onDoing(Object arg) {

    }

    @Override
    protected void onEnd(Object arg) {

    }

    @Override
    protected void onStart(Object arg) {
    }

    @Override
    protected void onUndo(Object arg) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_UNDO);
    }

    @Override
    protected void onRedo(Object arg) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_BEFORERECOGNIZE_REDO);
    }

    @Override
    protected void onAsync(Object arg) {

    }

    /**
     * 广播绘图消息
     *
     * @param type 消息类型
     */
    private void sendDrawerMessage(int type) {

        // Nothing is sent when the page has no drawer; the message is flagged remote for remote or
        // cached modes.
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(type, this);
            if (getUserInfo() != null) {
                msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
            }
            page.getDrawer().requestDraw(msg);
        }
    }

    /**
     * 实时画笔更新区域
     */
    @Override
    public RectF updateDoing() {
        return null;
    }

    /**
     * 结束后更新区域
     */
    @Override
    public RectF updateEnd() {
        return null;
    }

    /**
     * 重做后更新的区域
     */
    @Override
    public RectF updateRedo() {

        page.getPageThumbnail().dirtyThumbnail();

        // Starts empty, so the first union takes that graphic's bound. With no graphics, the
        // result after the widening below is left 0, top 0, right 10, bottom 0.
        RectF rectF = new RectF();
        if (selectedGraphic != null) {
            for (MSGraphic g : selectedGraphic) {
                g.setAvailable(true);
                rectF.union(g.getBound());
            }
        }
        // Widened by 10 px on the right side only.
        rectF.right += 10;
        return rectF;
    }

    /**
     * 撤销后更新区域
     */
    @Override
    public RectF updateUndo() {

        page.getPageThumbnail().dirtyThumbnail();

        // Same union and widening as updateRedo, but each graphic is hidden.
        RectF rectF = new RectF();
        if (selectedGraphic != null) {
            for (MSGraphic g : selectedGraphic) {
                g.setAvailable(false);
                rectF.union(g.getBound());
            }
        }
        rectF.right += 10;
        return rectF;
    }

    /**
     * 添加后更新区域
     */
    @Override
    public RectF updateStart() {
        return null;
    }

}
