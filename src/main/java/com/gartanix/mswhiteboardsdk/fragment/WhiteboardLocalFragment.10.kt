package com.gartanix.mswhiteboardsdk.fragment

import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.View
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.instrument.MSInstrumentController
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswbframework.utils.threads.ExecutorPool
import com.gartanix.mswbframework.utils.threads.PicLoadExecutorPool
import com.gartanix.mswbframework.utils.threads.RemoveableExecutorPool
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.utils.NotificationCenter
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.ScaleOverlayView
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import kotlinx.coroutines.Job

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWhiteboardViewModelListener, OnPageScaleListener, ILocalConfigInterface {

    internal var foregroundRestoreJob: Job? = null
    internal var instrumentController: MSInstrumentController? = null
    private var instrumentSessionEnding = false
    internal lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    private var pendingImageDrainJob: Job? = null
    private var pendingStoragePermissionGranted: (() -> Unit)? = null
    private var pendingStoragePermissionDenied: (() -> Unit)? = null
    internal val popupViewHolder = PopupViewHolder()
    private var scaleOverlayView: ScaleOverlayView? = null
    private var lastShownScale = Float.NaN
    private val UI_FRAME_INTERVAL_MS = 0L
    private var pendingScale = 0f
    private val aiObserver = AiObserver(this)
    private var lastUiUpdateTime = 0L
    private var isWhiteboardShuttingDown = false
    private var localWbMessageDismissJob: Job? = null
    private var isImageImportReady = false

    internal val TAG: String = "WhiteboardLocalFragment"

    /**
     * 删除页面确认弹窗
     */
    private fun showDeleteCheckPopup(attachView: View, index: Int, snapshotAdapter: SnapshotAdapter) {
        // Nothing is shown when the fragment has no context.
        val pageDelCheckPopup = PageDelCheckPopup(this.context ?: return)
        pageDelCheckPopup.setOnPopupListener(object : PopupListener {
            override fun onPopupDismissed() {
                // 弹窗消失时回调
                popupViewHolder.releaseAllPopup()

            }


            override fun onActionClick(tIndex: Int) {
                // Only index 1 confirms deletion. The view model deletes first, then the adapter
                // removes the same index so the snapshot list stays in step with the pages.
                if (tIndex == 1) {
                    // 确认删除页面
                    mViewModel.deletePage(index)
                    snapshotAdapter.removeItem(index)
                    popupViewHolder.thumbPopup?.dismiss()
                    popupViewHolder.releaseAllPopup()
                    updatePageListText()
                    updateNewPageItem()
                }
            }
        })
        // If show throws, the error is printed and swallowed, and the page is not deleted.
        try {
            pageDelCheckPopup.show(attachView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 清空当前页面
     */
    internal fun clearAll() {
        if (!isViewModelReady()) {
            Log.w(TAG, "clearAll skip, mViewModel not ready")
            return
        }
        // clearAll only clears when the clear item is enabled and isClearItemOnlySelf is set. In
        // any other state it does nothing.
        if (!mViewModel.isClearItemEnable) {
            return
        }

        if (mViewModel.isClearItemOnlySelf) {
            mViewModel.clearAll()
        }

    }

    override fun onPageManagerChange(
        paramMSPageManager1: MSPageManager?,
        paramMSPageManager2: MSPageManager?
    ) {
        // Page callbacks can arrive before the view model is ready, so they are skipped until
        // then.
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageManagerChange skip, mViewModel not ready")
            return
        }
        // The lateinit check avoids UninitializedPropertyAccessException when the page manager
        // changes before the surface is set.
        if (!::surfaceViewWhiteboard.isInitialized) {
            Log.w(TAG, "onPageManagerChange skip, surface not ready")
            return
        }
        Log.i(TAG, "onPageManagerChange")
        val drawer = surfaceViewWhiteboard.drawer
        // Only a MSAbstraceSurfaceViewDrawer is relaid out and has its clear, undo and redo status
        // refreshed. The page list text and new-page item are updated in either case.
        if (drawer != null && drawer is MSAbstraceSurfaceViewDrawer) {
            drawer.relayoutDrawer()
            drawer.updateClearItemStatus()
            drawer.updateUndoRedoItemStatusByForce()
            mViewModel.changeAutoColorByBgType()
            updateLocalPenMenuIcon()
        }
        updateNewPageItem()
        updatePageListText();


    }

    override fun onGestureStateChange(paramInt1: Int, paramInt2: Int) {
        Log.i(TAG, "onGestureStateChange Not yet implemented")

    }

    override fun onPageCreated(page: MSPage?) {
        Log.i(TAG, "onPageCreated")
        // Creating a page, deleting one, recreating after the last delete and committing a local
        // action all mark the local whiteboard dirty.
        mViewModel.markLocalWbDirty()

    }

    override fun onPageDeleted(page: MSPage?) {
        Log.i(TAG, "onPageDeleted")
        mViewModel.markLocalWbDirty()
    }

    override fun onPageSelected(page1: MSPage?, page2: MSPage?) {
        // The active gesture is cancelled before the readiness checks. This way a stroke in
        // progress never carries over to the newly selected page, even when the rest is skipped.
        instrumentController?.cancelActiveGesture()

        if (!isViewModelReady()) {
            Log.w(TAG, "onPageSelected skip, mViewModel not ready")
            return
        }
        if (!::surfaceViewWhiteboard.isInitialized) {
            Log.w(TAG, "onPageSelected skip, surface not ready")
            return
        }
        Log.i(TAG, "onPageSelected")
        val drawer = surfaceViewWhiteboard.drawer
        if (drawer != null && drawer is MSAbstraceSurfaceViewDrawer) {
            drawer.updateClearItemStatus()
            drawer.updateUndoRedoItemStatusByForce()
            mViewModel.changeAutoColorByBgType()
            updateLocalPenMenuIcon()
        }
    }

    override fun onPageUndoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageUndoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageUndoEnable page 为空");
            return
        }
        // Events for any page other than the selected one are ignored, so they cannot toggle the
        // action bar buttons.
        if (page != mViewModel.pageManager.selectedPage) {
            Log.e(TAG, "onPageUndoEnable page 和 selectedPage不是同一个对象");
            return
        }
        _binding?.actionViewLocal?.setUndoItemEnable(enable)
    }

    override fun onPageRedoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageRedoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageRedoEnable page 为空");
            return
        }
        if (page != mViewModel.pageManager.selectedPage) {
            Log.e(TAG, "onPageRedoEnable page 和 selectedPage不是同一个对象");
            return
        }
        _binding?.actionViewLocal?.setRedoItemEnable(enable)
    }

    override fun onPageClearEnable(page: MSPage?, enable: Boolean, isOnlySelf: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageClearEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageClearEnable page 为空");
            return
        }
        if (page != mViewModel.pageManager.selectedPage) {
            Log.e(TAG, "onPageClearEnable page 和 selectedPage不是同一个对象");
            return
        }
        Log.i(TAG, "onPageClearEnable enable -> $enable, isOnlySelf -> $isOnlySelf")
        // These flags are kept in the view model because clearAll reads them later.
        mViewModel.isClearItemEnable = enable
        mViewModel.isClearItemOnlySelf = isOnlySelf
        _binding?.actionViewLocal?.setClearItemEnable(enable, isOnlySelf)
    }

    override fun onSendAction2Remote(page: MSPage?, action: MSAction?, timeStamp: Long) {
        Log.e(TAG, "onSendAction2Remote Not yet implemented 单机版不需要实现发送数据功能")
    }

    override fun onLocalActionCommitted(page: MSPage?, action: MSAction?) {
        mViewModel.markLocalWbDirty()
    }

    override fun onPageCreatedAfterDeleteLastPage(newPage: MSPage?) {
        mViewModel.markLocalWbDirty()
    }

    override fun gestureDispatcherDidGenerate(msGestureDispatcher: MSGestureDispatcher) {
        // A dispatcher that arrives before the surface is initialized is dropped.
        if (::surfaceViewWhiteboard.isInitialized) {
            surfaceViewWhiteboard.setGestureDispatcher(msGestureDispatcher)
        }
    }

    override fun onServerConnectStatus(status: MarsServerStatus) {
        Log.e(TAG, "onServerConnectStatus Not yet implemented");

    }

    /**
     * This reports not ready until the surface is initialized.
     */
    override fun onWhiteboardStatusCheck(): Boolean {
        if (!::surfaceViewWhiteboard.isInitialized) {
            return false
        }
        return surfaceViewWhiteboard.isWhiteboardReady

    }

    override fun onPageManagerChangedFromHistoryData(msPageManager: MSPageManager) {
        // The instrument scene is cleared when the page manager is replaced from history data.
        clearInstrumentScene()
        Log.e(TAG, "onPageManagerChangedFromHistoryData Not yet implemented");

    }

    override fun onWBStatusInitial() {
        Log.e(TAG, "onWBStatusInitial Not yet implemented 单机版不是需要实现");

    }

    override fun onWhiteboardCanvasUpdated(size: Size) {
        Log.e(TAG, "onWhiteboardCanvasUpdated Not yet implemented 单机版不是需要实现");

    }

    override fun onWhiteboardCanvasUpdated4ScreenMode(size: Size, byForce: Boolean) {
        Log.e(TAG, "onWhiteboardCanvasUpdated4ScreenMode Not yet implemented 单机版不是需要实现");
    }

    override fun onWhiteboardRedraw() {
        val drawer = surfaceViewWhiteboard.drawer
        if (drawer != null && drawer is MSAbstraceSurfaceViewDrawer) {
            drawer.reDrawer(mViewModel.pageManager.selectedPage)
            drawer.updateClearItemStatus()
            drawer.updateUndoRedoItemStatusByForce()
            mViewModel.changeAutoColorByBgType()
            updateLocalPenMenuIcon()
        }

        updateNewPageItem()
        updatePageListText()
    }

    override fun onScreenSourceChanged() {
        // 单机版不用实现
    }

    override fun onThumbnailGenerateSuccess() {
        // 缩略图生成成功，刷新缩略图
        if (popupViewHolder.thumbPopup != null) {
            popupViewHolder.thumbPopup?.refreshSnapshots()
        }
    }


    override fun onVersionConflict(map: Map<String, Any>) {
        // 单机版本没有实现
    }


    override fun onLaserPenAction(event: LaserMouseMoveEvent) {
        // 激光笔，本地画板不做展示

    }

    // ==================== 生命周期 ====================
    override fun onDestroy() {
        super.onDestroy()
        // The AI HUD observers are also removed in onDestroyView. Removing them again here covers
        // a destroy that skips that path.
        NotificationCenter.removeObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.removeObserver("AI_HUD_HIDE", aiObserver)
        scaleOverlayView?.release()
        scaleOverlayView = null
        ExecutorPool.destroy()
        RemoveableExecutorPool.destroy()
        PicLoadExecutorPool.destroy()

    }

    override fun onDestroyView() {
        isImageImportReady = false
        pendingImageDrainJob?.cancel()
        pendingImageDrainJob = null
        cancelActiveBackgroundUpload()
        pendingStoragePermissionGranted = null
        pendingStoragePermissionDenied = null

        // The message is only dismissed if a dismiss job was started.
        localWbMessageDismissJob?.let { dismissLocalWbMessage() }
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = null
        NotificationCenter.removeObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.removeObserver("AI_HUD_HIDE", aiObserver)
        mViewBind.loadingAigcHud.setOnCloseListener(null)

        if (isViewModelReady()) {
            // When the instrument session is ending, the snapshot is null, so no scene is carried
            // over. Otherwise it must be captured before the controller is released below.
            val instrumentSnapshot = if (instrumentSessionEnding) {
                null
            } else {
                instrumentController?.captureSceneSnapshot()
            }
            mViewModel.setInstrumentSceneSnapshot(instrumentSnapshot)
        }

        // The overlay drops its controller before that controller is released.
        mViewBind.instrumentOverlayLocal.setController(null)
        instrumentController?.release()
        instrumentController = null
        releaseSelectedGraphicController()
        if (isViewModelReady()) {
            // Failures here are swallowed so teardown still reaches super.onDestroyView.
            try {
                mViewModel.clearDelegateIf(this)
            } catch (_: Throwable) {
            }
            try {
                mViewModel.pageManager.removePageListener(this)
            } catch (_: Throwable) {
            }
        }
        // This is called last, after every use of mViewBind above.
        super.onDestroyView()
    }

    /** OCR 模型后台更新时居中提示，显示 5 秒。 */
    internal fun showOcrDownloadingToast5s() {
        // The toast is shown only while the fragment is attached. It stays for 5000 ms.
        if (!isAdded) return
        val ctx = context ?: return
        Toaster.showToastCenter(
            ctx,
            getString(R.string.ocr_model_background_updating_toast),
            5000,
        )
    }

// ==================== 页面缩放（实现 OnPageScaleListener） ====================

    override fun onPageScaleChange(page: MSPage?) {
        // 白板正在关闭时直接返回
        if (isWhiteboardShuttingDown) return
        if (page == null) return
        pendingScale = page.getCurrentScale()

        val now = SystemClock.uptimeMillis()

        // lastShownScale starts as NaN, so the first scale event always shows. After that, a
        // change under 0.001 is ignored: 1.0 to 1.0005 is not shown, but 1.0 to 1.002 is. The
        // negated comparison also counts a NaN scale as a change.
        if (lastShownScale.isNaN() || !(Math.abs(pendingScale - lastShownScale) < 0.001f)) {
            // UI_FRAME_INTERVAL_MS is 0 and uptime never goes backwards, so this gate always
            // passes. If the interval is raised, a skipped value is not replayed. It stays hidden
            // until another scale event arrives.
            if (now - lastUiUpdateTime >= UI_FRAME_INTERVAL_MS) {
                lastUiUpdateTime = now
                lastShownScale = pendingScale

                // 按需创建缩放浮层
                if (scaleOverlayView == null) {
                    // The overlay is created on first use and then reused until onDestroy releases
                    // it. requireActivity throws if the fragment is detached.
                    scaleOverlayView = ScaleOverlayView(requireActivity())
                }

                scaleOverlayView?.showScale(pendingScale)
            }
        }
    }

    override fun onPicLoadFailed(msGraphic: MSGraphic?, failResultString: String?) {
    }

    override fun onPicLoadRemoved(msGraphic: MSGraphic?) {
    }
}
