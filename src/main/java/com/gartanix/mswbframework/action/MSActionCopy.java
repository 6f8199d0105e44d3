/*
 * Records a copy on a whiteboard page as an undoable action. Copies come from one of two paths.
 * setCopyList clones the selected graphics, and justSetCopyList takes ready-made graphics and
 * shifts them by the stored offset ratios; both add them to the page's graphic manager. The
 * lifecycle hooks send COPY_END, COPY_REDO and COPY_UNDO messages to the page drawer. The update
 * methods show or hide the copies, union their bounds and dirty the page thumbnail. The offset
 * ratios and the origin drawer size are shared state that updateFrame4CanvasSizeChanged uses to
 * place the copies again after a canvas resize, and picture copies reloaded in onStart report back
 * through the load-listener callbacks.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSAutoChangeGraphicFrameInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.graphic.PicLoadListener;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBCopyMsg;

import java.util.ArrayList;
import java.util.List;

public class MSActionCopy
    extends MSAction
    implements MSAutoChangeGraphicFrameInterface, PicLoadListener {
    /**
     * Copies this action works on. Both setters clear the list before filling it, and release()
     * releases and empties it.
     */
    private List<MSGraphic> copiedGraphics = new ArrayList<>();
    //copy之后，一般都有偏移，保存偏移的比例，在分辩率改变的时候有用
    private float offsetRatioX = -1;
    /**
     * Both ratios are fractions of the drawer size, not pixels: a ratio of 0.05 on a drawer 1000
     * wide moves a copy by 50. They hold -1 until their setters run, so set them before
     * justSetCopyList or a canvas resize.
     */
    private float offsetRatioY = -1;

    /**
     * Drawer size the copy was made against; it is the numerator of the resize scale in
     * updateFrame4CanvasSizeChanged.
     */
    protected Size originDrawerSize = new Size(0, 0);


    public MSActionCopy(MSPage page) {
        super(page);
        // Starts from the global remote origin drawer size; setOriginDrawerSize can replace it
        // afterwards.
        int drawerWidth = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(drawerWidth, drawerHeight));
    }

    public List<MSGraphic> getCopiedGraphics() {
        return copiedGraphics;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_COPY;
    }

    public Size getOriginDrawerSize() {
        return originDrawerSize;
    }

    public void setOriginDrawerSize(Size originDrawerSize) {
        this.originDrawerSize = originDrawerSize;
    }

    /**
     * Uses the given graphics as the copies without cloning them. Each one gets this action's user
     * info, is translated by the ratios times the current drawer size and committed with
     * transformEnd, then added to the list and to the graphic manager. Example: ratios 0.02 and
     * 0.03 on a 1000x800 drawer move each graphic by (20, 24).
     */
    public void justSetCopyList(List<MSGraphic> deleteGraphics) {
        //当前加载完之后，在copy要执行偏移。
        copiedGraphics.clear();
        for (MSGraphic graphic : deleteGraphics) {
            graphic.setUserInfo(getUserInfo());
            //执行移动变化
            int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
            int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
            Matrix transform = new Matrix();
            transform.postTranslate(offsetRatioX * drawerWidth, offsetRatioY * drawerHeight);
            graphic.transform(transform);
            graphic.transformEnd();

            copiedGraphics.add(graphic);
            page.getGraphicManager().addGraphic(graphic);
        }
    }

    public float getOffsetRatioX() {
        return offsetRatioX;
    }

    public void setOffsetRatioX(float offsetRatioX) {
        this.offsetRatioX = offsetRatioX;
    }

    public float getOffsetRatioY() {
        return offsetRatioY;
    }

    public void setOffsetRatioY(float offsetRatioY) {
        this.offsetRatioY = offsetRatioY;
    }

    /**
     * Doing, end and async all go through onEnd, so each phase sends the same COPY_END message.
     */
    @Override
    protected void onDoing(Object extraArgs) {
        onEnd(extraArgs);
    }

    @Override
    protected void onEnd(Object extraArgs) {
        // MSWBCopyMsg carries a list of copy actions, so this action is wrapped in a one-element
        // list. Nothing is sent when the page has no drawer.
        if (page.getDrawer() != null) {
            List<MSActionCopy> actionCopyList = new ArrayList<>();
            actionCopyList.add(this);
            MSWBCopyMsg msWBCopyMsg = new MSWBCopyMsg(MSWBDrawerMessageType.COPY_END, actionCopyList);
            page.getDrawer().requestDraw(msWBCopyMsg);
        }
    }

    @Override
    protected void onRedo(Object extraArgs) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.COPY_REDO);
    }

    @Override
    protected void onStart(Object extraArgs) {
        // Each picture copy is reloaded with this action listening for the result, and its memory
        // size is added to the page's bitmap total. Every copy, picture or not, is then added to
        // the graphic manager.
        for (MSGraphic graphic : copiedGraphics) {
            if (graphic instanceof MSGraphicPic) {
                ((MSGraphicPic) graphic).addPicLoadListener(this);
                graphic.reload();
                page.addBitmapMemory(((MSGraphicPic) graphic).getMemSize());
            }
            page.getGraphicManager().addGraphic(graphic);
        }
    }

    @Override
    protected void onUndo(Object extraArgs) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.COPY_UNDO);
    }

    @Override
    protected void onAsync(Object extraArgs) {
        onEnd(extraArgs);
    }

    /**
     * Sets remote drawer mode when the user info is in remote mode or is a cached message. With no
     * user info the flag keeps its default, and with no drawer nothing is sent.
     */
    private void sendFWBDrawerMessage(int messageType) {
        MSSimpleDrawerMsg msSimpleDrawerMsg =
            new MSSimpleDrawerMsg(messageType, this);
        if (getUserInfo() != null) {
            msSimpleDrawerMsg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }

        if (page.getDrawer() != null) {
            page.getDrawer().requestDraw(msSimpleDrawerMsg);
        }
    }

    @Override
    public void release() {
        // Releases each copy after the base release, then empties the list so later update calls
        // find no graphics.
        super.release();
        for (MSGraphic graphic : copiedGraphics) {
            graphic.release();
        }
        copiedGraphics.clear();
    }

    public void setCopyList(List<MSGraphic> selectedGraphics) {
        copiedGraphics.clear();
        for (MSGraphic graphic : selectedGraphics) {
            // A clone that comes back null is skipped, so the list can be shorter than the
            // selection. Unlike justSetCopyList, no offset is applied here.
            MSGraphic msGraphic = graphic.clone();
            if (null != msGraphic) {
                copiedGraphics.add(msGraphic);
                msGraphic.setUserInfo(getUserInfo());
                page.getGraphicManager().addGraphic(msGraphic);
            }
        }
    }

    @Override
    public RectF updateDoing() {
        // The doing and start phases report no area to refresh.
        return null;
    }

    @Override
    public RectF updateEnd() {
        // Unions the bounds of the copies that have one and grows the result by 5 on every side,
        // since inset with negative values enlarges the rect. Example: (0,0,10,10) and
        // (20,20,30,30) give (-5,-5,35,35). The thumbnail is dirtied even when the result is null.
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : copiedGraphics) {
            RectF tempFrame = graphic.getBound();
            if (tempFrame == null) {
                continue;
            }
            if (newBound == null) {
                newBound = new RectF(tempFrame);
            } else {
                newBound.union(tempFrame);
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    @Override
    public RectF updateRedo() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : copiedGraphics) {
            // Redo shows each copy again before measuring it.
            graphic.setAvailable(true);
            RectF tempFrame = graphic.getBound();
            if (tempFrame == null) {
                continue;
            }
            if (newBound == null) {
                newBound = new RectF(tempFrame);
            } else {
                newBound.union(tempFrame);
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    @Override
    public RectF updateStart() {
        return null;
    }

    @Override
    public RectF updateUndo() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : copiedGraphics) {
            // Undo only hides the copies and leaves them in the graphic manager, so redo can show
            // them again.
            graphic.setAvailable(false);
            RectF tempFrame = graphic.getBound();
            if (tempFrame == null) {
                continue;
            }
            if (newBound == null) {
                newBound = new RectF(tempFrame);
            } else {
                newBound.union(tempFrame);
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    //画布大小发生改变
    @Override
    public void updateFrame4CanvasSizeChanged(int newOriGinWidth, int newOriginHeight) {
        //首先校验
        if (copiedGraphics == null) {
            return;
        }

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // Ratio of the stored origin size to the new origin size; an origin width of 1920 and a
        // new width of 1280 give scaleX 1.5.
        float scaleX = (float) getOriginDrawerSize().getWidth() / newOriGinWidth;
        float scaleY = (float) getOriginDrawerSize().getHeight() / newOriginHeight;

        //遍历处理所有图形
        for (MSGraphic msGraphic : copiedGraphics) {
            //1.从原图复制一份transform
            String subStringBeforeC = Utils.getSubStringBeforeC(msGraphic.getId());
            // The prefix that Utils.getSubStringBeforeC takes from the copy's id is looked up as a
            // graphic id. When that graphic exists, its transform is applied to the copy first.
            // When it is missing, the copy is skipped entirely, offset included.
            if (subStringBeforeC != null && !subStringBeforeC.isEmpty()) {
                MSGraphic originGraphic = page.getGraphicManager().getGraphicById(subStringBeforeC);
                if (originGraphic == null) {
                    continue;
                }

                Matrix srcTransform = originGraphic.getTransformMatrix();
                msGraphic.transform(srcTransform);
                msGraphic.transformEnd();
            }

            //2.将原图的transform移动
            Matrix transform = new Matrix();
            // Offset in current drawer pixels, scaled by the resize ratio. Example: ratio 0.02,
            // drawer width 1000 and scaleX 1.5 give a shift of 30.
            transform.postTranslate(offsetRatioX * drawerWidth * scaleX, offsetRatioY * drawerHeight * scaleY);

            msGraphic.transform(transform);
            msGraphic.transformEnd();


            MSWBLogger.i(MSWBLogType.WB_CORE, "MSActionCopy", "legacy_log_i",  "copy graphic -> " + msGraphic.toString());
        }

        MSWBLogger.i(MSWBLogType.WB_CORE, "MSActionCopy", "legacy_log_i", "w -> " + newOriGinWidth + " h -> " + newOriginHeight
            + " drawerWidth -> " + drawerWidth
            + " drawerHeight -> " + drawerHeight
            + " scaleX -> " + scaleX
            + " scaleY -> " + scaleY
            + "getOriginDrawerSize ->" + getOriginDrawerSize()
            + " offsetRatioX -> " + offsetRatioX
            + " offsetRatioY -> " + offsetRatioY);
    }

    //重置状态
    @Override
    public void resetTransformState() {
        // Passes the reset on only to copies that implement the interface themselves; other copies
        // are left as they are.
        if (copiedGraphics != null) {
            for (MSGraphic msGraphic : copiedGraphics) {
                if (msGraphic instanceof MSAutoChangeGraphicFrameInterface) {
                    ((MSAutoChangeGraphicFrameInterface) msGraphic).resetTransformState();
                }
            }
        }
    }

    @Override
    public void onPicLoadFailed(MSGraphic msGraphic, String failResultString) {

    }

    @Override
    public void onPicLoadRemoved(MSGraphic msGraphic) {
        MSWBLogger.i(MSWBLogType.WB_CORE, "copyAction", "legacy_log_i", "图片移除成功了!");
        // A removed picture only dirties the thumbnail; no redraw is requested.
        page.getPageThumbnail().dirtyThumbnail();
    }

    @Override
    public void onPicLoadSuccess(MSGraphic msGraphic) {
        MSWBLogger.i(MSWBLogType.WB_CORE, "copyAction", "legacy_log_i", "图片加载成功了!");
        page.getPageThumbnail().dirtyThumbnail();
        if (msGraphic instanceof MSGraphicPic) {
            MSGraphicPic msGraphicPic = (MSGraphicPic) msGraphic;
            // Only NORMAL-category pictures are marked bitmap-ready and trigger a DRAWPIC_REC
            // draw. Other categories only dirty the thumbnail above.
            if (msGraphicPic.getPicCategory() == MSPicCategory.NORMAL) {
                msGraphicPic.setBitmapReady(true);
                MSSimpleDrawerMsg msSimpleDrawerMsg =
                    new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWPIC_REC, this);
                if (page.getDrawer() != null) {
                    page.getDrawer().requestDraw(msSimpleDrawerMsg);
                }
            }
        }
    }
}
