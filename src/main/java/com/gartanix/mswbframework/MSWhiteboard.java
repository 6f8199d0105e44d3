/*
 * Coordinates a page manager, its selected page, one drawer and a list of gesture dispatchers, and
 * listens to the page manager's events. A page manager switch runs in changePageManager, either
 * directly or, when a manager is already set and a drawer exists, after being sent to the drawer
 * as a PAGEMANGER_CHANGE message. When the selected page changes, active gestures are stopped,
 * each dispatcher is given the new page, and an FPAGE_CHANGE message carrying the old and new
 * pages is queued on the drawer. Most listener callbacks are empty here so subclasses can override
 * only what they need. releaseResource tears everything down in a fixed order.
 */
package com.gartanix.mswbframework;

import android.os.Build;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.gesture.MSGestureDispatcher;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogLevel;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswbframework.page.OnPageListener;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBPageMsg;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;
import com.gartanix.mswbframework.wbdrawer.message.MSWBSettingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MSWhiteboard implements OnPageListener {
    private static final String TAG = "MSWhiteboard";
    protected MSPageManager pageManager;
    protected MSPage selectedPage;
    protected MSWhiteboardDrawer whiteboardDrawer;
    protected ArrayList<MSGestureDispatcher> gestureDispatchers = new ArrayList<>();

    /**
     * Notified during a switch while the old page manager is still unreleased.
     */
    protected PageManagerSwitchListener pageManagerSwitchListener;

    /**
     * Steps run in a fixed order: detach from the old manager, notify the switch listener with old
     * and new (old is null on the first switch), release the old manager, then adopt the new one.
     * The argument must not be null, because addPageListener is called on it.
     */
    public void changePageManager(final MSPageManager pageManager) {
        if (this.pageManager != null) {
            this.pageManager.removePageListener(this);
        }
        if (pageManagerSwitchListener != null) {
            pageManagerSwitchListener.onPageManagerChange(this.pageManager, pageManager);
        }
        if (null != this.pageManager) {
            this.pageManager.release();
        }
        this.pageManager = pageManager;
        this.pageManager.addPageListener(this);
        //设置page的drawer
        selectedPage = this.pageManager.getSelectedPage();
        for (MSGestureDispatcher dispatcher : this.gestureDispatchers) {
            if (dispatcher != null) {
                //pageManager 发生变化，重新将page 传给手势处理器
                dispatcher.attachPage(selectedPage);
            }
        }
        if (selectedPage != null) {
            // The drawer is set before reload, so the page already has the current drawer when it
            // reloads.
            selectedPage.setDrawer(whiteboardDrawer);
            selectedPage.reload();
        }

        if (whiteboardDrawer != null) {

            whiteboardDrawer.requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.FIRST_DRAW, null));//最后调用，保证page 先于画笔重设到drawer
        }


    }


    public MSWhiteboardDrawer getDrawer() {
        return whiteboardDrawer;
    }

    public ArrayList<MSGestureDispatcher> getGestureDispatchers() {
        return gestureDispatchers;
    }

    public MSPageManager getPageManager() {
        return pageManager;
    }

    /**
     * The base whiteboard always reports ready; MSSurfaceViewWhiteboard overrides this to depend
     * on its drawer.
     */
    public boolean isWhiteboardReady() {
        return true;
    }

    @Override
    public void onPageCreated(MSPage page) {

    }

    @Override
    public void onPageDeleted(MSPage page) {

    }

    @Override
    public void onPageSelected(MSPage oldPage, MSPage newPage) {
        // Non-null only for surface-view drawers, and used only to log the transition state at
        // three points below.
        MSAbstraceSurfaceViewDrawer diag =
                whiteboardDrawer instanceof MSAbstraceSurfaceViewDrawer ? (MSAbstraceSurfaceViewDrawer) whiteboardDrawer : null;
        if (diag != null) {
            diag.logHuanglongPageTransitionState("before_whiteboard_selection", oldPage, newPage);
        }
        // LinkedHashMap keeps the log fields in insertion order; a page id is added only for a
        // page that is not null.
        Map<String, String> selectExt = new LinkedHashMap<>();
        selectExt.put("result", "success");
        if (oldPage != null) selectExt.put("from_page_id", String.valueOf(oldPage.getId()));
        if (newPage != null) selectExt.put("to_page_id", String.valueOf(newPage.getId()));
        MSWBLogger.log(MSWBLogLevel.INFO, MSWBLogType.WB_PAGE,
                TAG, "page_select_end", "onPageSelected callback triggered",
                null, null, selectExt);
        // Updated before the dispatcher loop, so attachPage receives the newly selected page.
        selectedPage = newPage;
        for (MSGestureDispatcher dispatcher : this.gestureDispatchers) {
            if (dispatcher != null) {
                //选中页发生变化，停止当前手势并重新将page 传给手势处理器
                if (dispatcher.getActiveGesture() != null) {
                    dispatcher.getActiveGesture().stop();
                }
                dispatcher.attachPage(selectedPage);
            }
        }
        if (diag != null) {
            diag.logHuanglongPageTransitionState("after_gesture_attach", oldPage, newPage);
        }
        if (whiteboardDrawer != null) {
            // The keys "old" and "new" carry both pages to the drawer; either value may be null.
            HashMap<Object, Object> map = new HashMap<>();
            map.put("old", oldPage);
            map.put("new", newPage);
            whiteboardDrawer.requestDraw(new MSWBPageMsg(MSWBDrawerMessageType.FPAGE_CHANGE, map));
            if (diag != null) {
                diag.logHuanglongPageTransitionState("after_page_change_enqueued", oldPage, newPage);
            }
        }
    }

    @Override
    public void onPageUndoEnable(MSPage msPage, boolean enable) {

    }

    @Override
    public void onPageRedoEnable(MSPage msPage, boolean enable) {

    }

    @Override
    public void onPageClearEnable(MSPage msPage, boolean enable, boolean isSelf) {

    }

    @Override
    public void onSendAction2Remote(MSPage page, MSAction msAction, long timeStamp) {

    }

    @Override
    public void onPageCreatedAfterDeleteLastPage(MSPage msPage) {

    }

    @Override
    public void onPageScaleChange(MSPage page) {

    }

    @Override
    public void onPicLoadFailed(MSGraphic msGraphic, String failResultString) {

    }

    @Override
    public void onPicLoadRemoved(MSGraphic msGraphic) {

    }

    @Override
    public void onPicLoadSuccess(MSGraphic msGraphic) {

    }


    /**
     * Null dispatchers and dispatchers already in the list are ignored; a newly added one is given
     * the current page at once, which may be null.
     */
    public void setGestureDispatcher(MSGestureDispatcher gestureDispatcher) {
        if (gestureDispatcher != null && !this.gestureDispatchers.contains(gestureDispatcher)) {
            this.gestureDispatchers.add(gestureDispatcher);
            gestureDispatcher.attachPage(selectedPage);
        }
    }

    /**
     * The first manager, set when none exists, is applied right away; a later one is applied right
     * away only when there is no drawer.
     */
    public void setPageManager(MSPageManager newPageManager) {
        if (this.pageManager != null) {
            //没有drawer时直接切换，否则交给drawer线程处理
            if (whiteboardDrawer == null) {
                changePageManager(newPageManager);
                return;
            }
            if (whiteboardDrawer != null) {
                // With a drawer present, the switch does not happen in this call; the new manager
                // travels as the payload of a PAGEMANGER_CHANGE message.
                whiteboardDrawer.requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.PAGEMANGER_CHANGE, newPageManager));
            }
        } else {
            changePageManager(newPageManager);
        }
    }

    public void setPageManagerSwitchListener(PageManagerSwitchListener pageManagerSwitchListener) {
        this.pageManagerSwitchListener = pageManagerSwitchListener;
    }

    /**
     * The drawer must not be null, because setWhiteboard is called on it. If a page is already
     * selected, that page is rebound to the new drawer.
     */
    public void setWhiteboardDrawer(MSWhiteboardDrawer drawer) {
        whiteboardDrawer = drawer;
        if (selectedPage != null) {  //可能会在设置了pageManager后调用
            selectedPage.setDrawer(whiteboardDrawer);
        }
        whiteboardDrawer.setWhiteboard(this);
    }


    /**
     * Requires a non-null pageManager and whiteboardDrawer. Release order: dispatchers, page
     * manager, drawer resources, drawer stop, the global setting manager. Afterward, the
     * whiteboard holds no page manager, drawer or switch listener.
     */
    public void releaseResource() {
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "framework_release_start", "releaseResource invoked");
        if (gestureDispatchers != null) {
            for (MSGestureDispatcher dispatcher : gestureDispatchers) {
                dispatcher.release();
            }
            gestureDispatchers.clear();
        }
        pageManager.release();
        pageManager = null;
        whiteboardDrawer.releaseResources();
        String modelName = Build.MODEL;
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_stop", "release accelerate drawer for model: " + modelName);
        // onStop is skipped only when the model name equals this exact string; releaseResources
        // has already run in every case.
        if (!"t982_ar301".equals(modelName)) {
            whiteboardDrawer.onStop();
        }
        whiteboardDrawer = null;

        pageManagerSwitchListener = null;
        MSWBSettingManager.getInstance().releaseResources();
    }


}
