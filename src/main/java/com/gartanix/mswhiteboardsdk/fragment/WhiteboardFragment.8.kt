package com.gartanix.mswhiteboardsdk.fragment

import android.graphics.Point
import android.util.Log
import android.util.Size
import android.view.WindowManager
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

/**
 * Whiteboard screen that reacts to server connection state, swaps in page managers rebuilt from
 * history data, and resizes its surface to fit the remote canvas aspect ratio.
 */
class WhiteboardFragment :
    BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(),
    OnPageListener,
    OnGestureChangeListener,
    PageManagerSwitchListener,
    IWBFragmentInterface, IWhiteboardViewModelListener, IWBFragmentInterface4ScreenMode,
    IWBFragment4PhoneScreenMode {

    companion object {
        fun newInstance(): WhiteboardFragment {
            return WhiteboardFragment()
        }
    }


    lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    val TAG = javaClass.simpleName

    private var whiteboardType: WhiteboardType? = null

    override fun onServerConnectStatus(status: MarsServerStatus) {
        Log.i(TAG, "onServerConnectStatus 状态 -> $status")
        _binding?.let { binding ->
            try {
                // Screen-type boards turn annotation off and hold loading instead of showing the
                // HUD. Annotation comes back on Connected and DealDataSuc. requireContext throws
                // once the fragment is detached, so any failure here is logged rather than
                // crashing the callback.
                when (status) {
                    MarsServerStatus.StartConnect -> {
                        if (whiteboardType == WhiteboardType.Screen) {
                            binding.actionView.setAnnotationItemEnableMode(false)
                            holdHuanglongDataLoading(binding)
                        } else {
                            showDataLoadingHud(binding, requireContext().getString(R.string.loading_hud_connect))
                        }
                    }
                    MarsServerStatus.Connected -> {
                        binding.actionView.setAnnotationItemEnableMode(true)
                    }
                    MarsServerStatus.DisConnected -> {
                        dismissDataLoadingHud(binding)
                        Toaster.showToastCenter(
                            requireContext(),
                            requireContext().getString(R.string.loading_hud_disconnected)
                        )
                    }
                    MarsServerStatus.Failed -> {
                        dismissDataLoadingHud(binding)
                        Toaster.showToastCenter(
                            requireContext(),
                            requireContext().getString(R.string.loading_hud_fail)
                        )
                    }
                    MarsServerStatus.StartFetchHistoryData -> {
                        if (whiteboardType == WhiteboardType.Screen) {
                            binding.actionView.setAnnotationItemEnableMode(false)
                            holdHuanglongDataLoading(binding)
                        } else {
                            showDataLoadingHud(binding, requireContext().getString(R.string.loading_hud_fetchHisData))
                        }
                    }
                    MarsServerStatus.DealData -> {
                        if (whiteboardType == WhiteboardType.Screen) {
                            binding.actionView.setAnnotationItemEnableMode(false)
                            holdHuanglongDataLoading(binding)
                        } else {
                            showDataLoadingHud(binding, requireContext().getString(R.string.loading_hud_dealHisData))
                        }
                    }
                    MarsServerStatus.DealDataSuc -> {
                        dismissDataLoadingHud(binding)
                        updateNewPageItem()
                        updatePageListText()
                        binding.actionView.setAnnotationItemEnableMode(true)
                    }
                    else -> {}
                }
            } catch (e: Exception) {
                Log.e(TAG, "onServerConnectStatus 发现严重 crash", e)
            }
        }
    }

    override fun onWhiteboardStatusCheck(): Boolean {
        if (!isWhiteboardCallbackReady()) return false
        // Any throwable, including one from an uninitialized property, is reported as not ready
        // instead of propagating.
        return try {
            surfaceViewWhiteboard.isWhiteboardReady()
        } catch (throwable: Throwable) {
            false
        }
    }

    override fun onPageManagerChangedFromHistoryData(msPageManager: MSPageManager) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageManagerChangedFromHistoryData skip, whiteboard callback not ready")
            return
        }
        // 停止viewmodel管理的前一个pagemanager thumbnail generator
        mViewModel.getPageManager().getPageThumbnailGenerator().stop()

        msPageManager.setThumbnailCacheRoot(mViewModel.getCacheThumbnailDir())

        // The new manager gets the cache root and the current drawer size before the surface view
        // and view model switch to it.
        val pageWidth = surfaceViewWhiteboard.drawer.getWidth()
        val pageHeight = surfaceViewWhiteboard.drawer.getHeight()
        msPageManager.setPageSize(pageWidth, pageHeight)

        // 设置会sdk管理的pageManager
        surfaceViewWhiteboard.setPageManager(msPageManager)


        // The listener is removed from the old manager before the view model switches. The try
        // keeps a failure there from aborting the swap.
        try {
            mViewModel.getPageManager().removePageListener(this)
        } catch (e: Throwable) {

        }
        // 设置viewmodel管理的pageManager
        mViewModel.setPageManager(msPageManager)
        mViewModel.updateThumbnailCallback()

        // Removing and then adding leaves this fragment registered exactly once on the new
        // manager, even if it was already listening.
        mViewModel.getPageManager().removePageListener(this)
        mViewModel.getPageManager().addPageListener(this)

        mViewModel.getPageManager().getSelectedPage()?.apply {
            getActionManager()?.forceUpdateActionStatus()
        }

        // Runs last, after every page has the drawer size, so thumbnails are generated at that
        // size.
        for (page in msPageManager.getPages()) {
            // 设置历史页面的尺寸
            page.setSize(pageWidth, pageHeight)
            // 生成历史页面的缩略图
            msPageManager.getPageThumbnailGenerator().generate(page)
        }
    }

    override fun onWhiteboardRedraw() {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWhiteboardRedraw skip, whiteboard callback not ready")
            return
        }
        val drawer = surfaceViewWhiteboard.drawer
        if (drawer != null && drawer is MSAbstraceSurfaceViewDrawer) {
            // The redraw waits 800 ms and then checks readiness again, because the view may be
            // gone by then. The item status updates below run right away.
            launchInViewLifecycle {
                delay(800)
                if (!isWhiteboardCallbackReady()) {
                    Log.w(TAG, "onWhiteboardRedraw delayed skip, whiteboard callback not ready")
                    return@launchInViewLifecycle
                }
                drawer.reDrawer(mViewModel.getPageManager().getSelectedPage())
            }
            drawer.updateClearItemStatus()
            drawer.updateUndoRedoItemStatusByForce()
            mViewModel.changeAutoColorByBgType()
        }
        updateNewPageItem()
        updatePageListText()
    }

    private fun updateCanvas(size: Size, isNeedRefreshPage: Boolean = true) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "updateCanvas skip, whiteboard callback not ready")
            return
        }
        val remoteWidth = size.width
        val remoteHeight = size.height

        val globalDataManager = GlobalDataManager.getInstance()
        // 判断是横屏还是竖屏，宽 < 高为竖屏，否则就是横屏
        val isPortrait = resources.displayMetrics.widthPixels < resources.displayMetrics.heightPixels

        // 屏幕真实宽度
        val widthWindowManager = appContext.getSystemService("window") as WindowManager
        val widthPoint = Point()
        widthWindowManager.defaultDisplay.getRealSize(widthPoint)
        val screenWidth = widthPoint.x

        // 屏幕真实高度
        val heightWindowManager = appContext.getSystemService("window") as WindowManager
        val heightPoint = Point()
        heightWindowManager.defaultDisplay.getRealSize(heightPoint)
        val screenHeight = heightPoint.y

        // 按远端宽高比在屏幕内等比缩放
        val remoteRatio = remoteWidth.toFloat() / remoteHeight
        val screenRatio = screenWidth.toFloat() / screenHeight
        val (width, height) = if (remoteRatio > screenRatio) {
            Pair(screenWidth, (screenWidth / remoteRatio).toInt())
        } else {
            Pair((screenHeight * remoteRatio).toInt(), screenHeight)
        }

        val localWidth = surfaceViewWhiteboard.drawer.getWidth()
        val localHeight = surfaceViewWhiteboard.drawer.getHeight()

        val lastIsPortrait = GlobalDataManager.getInstance().getIsPortrait()


        // Orientation is compared too, so a rotation alone forces a resize even when the fitted
        // size matches the drawer.
        if (width == localWidth && height == localHeight && lastIsPortrait == isPortrait) {
            Log.i(TAG, "尺寸和本地想通，无需改变")
            if (!globalDataManager.isSizeReady()) {
                globalDataManager.setSizeReady(true)
            }
        } else {
            Log.i(
                TAG,
                "尺寸不同，需要改变，本地宽 -> $localWidth 本地高 -> $localHeight 远端宽 -> $remoteWidth 远端高 -> $remoteHeight 本地屏幕尺寸宽 -> $screenWidth 本地屏幕尺寸高 -> $screenHeight"
            )
            if (getSurfaceViewOrNull() == null) {
                Log.w(TAG, "updateCanvas skip, binding is destroyed")
                return
            }
            // The flag is false while the resize is pending. Every early exit in the posted block
            // sets it back to true, so a skipped resize never leaves it false.
            if (globalDataManager.isSizeReady()) {
                Log.i(TAG, "isSizeReady 改为false 等待 chagned里边再设置为true")
                globalDataManager.setSizeReady(false)
            }

            Log.d(TAG, "Before setting width and height")
            // Readiness and binding are checked again because the block may run after the
            // fragment's view has been destroyed.
            MainThread.runOnMainThread {
                if (!isWhiteboardCallbackReady()) {
                    Log.w(TAG, "updateCanvas apply skip, whiteboard callback not ready")
                    globalDataManager.setSizeReady(true)
                    return@runOnMainThread
                }
                val surfaceView = getSurfaceViewOrNull()
                if (surfaceView == null) {
                    Log.w(TAG, "updateCanvas apply skip, binding is destroyed")
                    globalDataManager.setSizeReady(true)
                    return@runOnMainThread
                }
                // 改变 SurfaceView 的宽度和高度
                val layoutParams = surfaceView.layoutParams
                layoutParams.width = width
                layoutParams.height = height
                surfaceView.layoutParams = layoutParams
                Log.d(TAG, "After setting width and height")
            }

        }
        // Stored after the comparison, so the next call compares against this orientation. It is
        // not reached when the binding was already gone.
        GlobalDataManager.getInstance().setIsPortrait(isPortrait)


    }

    override fun onWhiteboardCanvasUpdated(size: Size) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWhiteboardCanvasUpdated skip, whiteboard callback not ready")
            return
        }
        val remoteWidth = size.width
        val remoteHeight = size.height

        val globalDataManager = GlobalDataManager.getInstance()
        // Screen mode is cleared before the canvas is fitted to the new remote size.
        globalDataManager.setIsScreenMode(false)

        // 接收到画布尺寸更新时，自适应画布
        updateCanvas(size)
        launchInViewLifecycle(Dispatchers.IO) {
            Log.i(
                TAG,
                "onWhiteboardCanvasUpdated 远端宽 -> $remoteWidth 远端高 -> $remoteHeight isSizeReady -> ${globalDataManager.isSizeReady()}"
            )
        }
    }
}
