package com.gartanix.mswhiteboardsdk.fragment

import android.graphics.Matrix
import android.graphics.RectF
import android.util.Log
import android.util.Size
import android.view.View
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswhiteboardsdk.IWBStatusListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.ILaserMouseInterface
import com.gartanix.mswhiteboardsdk.manager.LaserMouseEventConsumer
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel
import kotlinx.coroutines.Dispatchers

class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWBFragmentInterface,
    IWhiteboardViewModelListener, IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {

    internal var delegate: IWBStatusListener? = null
    private var hasBoardInitialRect = false
    private var isFragmentViewAlive = false
    private var isNoteModeExpands = false
    private var laserMouseEventConsumer: LaserMouseEventConsumer? = null
    internal val TAG = "WhiteboardFragment"
    internal val popupViewHolder: PopupViewHolder? = PopupViewHolder()
    private var deviceType: DeviceType? = null
    private var whiteboardType: WhiteboardType? = null
    private val boardDisplayMatrix = Matrix()
    private val boardInitialParentRect = RectF()
    private val boardCurrentRect = RectF()

    override fun onWhiteboardCanvasUpdated4ScreenMode(size: Size, byForce: Boolean) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWhiteboardCanvasUpdated4ScreenMode skip, whiteboard callback not ready")
            return
        }

        val remoteWidth = size.width
        val remoteHeight = size.height
        val globalDataManager = GlobalDataManager.getInstance()
        // Screen mode is flagged before updateCanvas runs.
        globalDataManager.setIsScreenMode(true)

        val metrics = resources.displayMetrics
        // A square display counts as landscape because the comparison is strict.
        val isPortrait = metrics.widthPixels < metrics.heightPixels

        updateCanvas(size)

        Log.i(
            TAG,
            " 1 打印一下 remoteOriginDrawerWidth ->${globalDataManager.remoteOriginDrawerWidth} + remoteOriginDrawerHeight -> ${globalDataManager.remoteOriginDrawerHeight} w -> $remoteWidth h -> $remoteHeight byForce -> $byForce"
        )
        // Remote drawer size unchanged and no forced update: nothing to recompute.
        if (globalDataManager.remoteOriginDrawerWidth == remoteWidth &&
            globalDataManager.remoteOriginDrawerHeight == remoteHeight &&
            !byForce
        ) {
            Log.i(TAG, "实际画布尺寸也没有变 不需要重新计算所有图形的信息")
        } else {
            Log.i(TAG, "实际画布尺寸也发生改变 等待surfaceView改变后，重新计算图形信息后redraw")
            // The remote drawer size changed (or an update is forced): recompute on a background thread.
            Log.i(
                TAG,
                " 2 打印一下 remoteOriginDrawerWidth ->${globalDataManager.remoteOriginDrawerWidth} + remoteOriginDrawerHeight -> ${globalDataManager.remoteOriginDrawerHeight} w -> $remoteWidth h -> $remoteHeight byForce -> $byForce"
            )
            // The recompute runs off the main thread and is tied to the view lifecycle.
            launchInViewLifecycle(Dispatchers.IO, WhiteboardCanvasUpdate(globalDataManager, this@WhiteboardFragment, remoteWidth, remoteHeight))
        }

        // Orientation is recorded last, after the update has been dispatched.
        GlobalDataManager.getInstance().setIsPortrait(isPortrait)
    }

    override fun onScreenSourceChanged() {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onScreenSourceChanged skip, whiteboard callback not ready")
            return
        }

        // Reset the current page, then redraw the whiteboard content.
        mViewModel.pageManager.selectedPage.reset()
        onWhiteboardRedraw()
    }

    override fun onThumbnailGenerateSuccess() {
        // Snapshots are refreshed only while the fragment view exists.
        if (!isFragmentViewAlive) {
            return
        }
        if (popupViewHolder?.thumbPopup != null) {
            popupViewHolder?.thumbPopup?.refreshSnapshots()
        }
    }

    override fun onVersionConflict(map: Map<String, Any>) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onVersionConflict skip, whiteboard callback not ready")
            return
        }

        val versionDifferent = map["versionDifferent"]
        if (versionDifferent is Int) {
            if (mViewModel.profile != null) {
                val localProductID = mViewModel.profile!!.productID()
                // A lower remote value and a higher remote value show different messages. An equal
                // value, a non-Int value or a missing profile shows nothing.
                if (versionDifferent < localProductID) {
                    Toaster.showToastCenter(requireContext(), getString(R.string.wb_version_conflict_02))
                } else if (versionDifferent > localProductID) {
                    Toaster.showToastCenter(requireContext(), getString(R.string.wb_version_conflict_01))
                }
            }
        }
    }

    override fun onLaserPenAction(event: LaserMouseMoveEvent) {
        // Events arriving while the fragment has no binding are dropped.
        _binding?.let {
            // An inactive event tells the delegate, stops the consumer and hides the laser view.
            if (!event.isActive) {
                delegate?.onLaserMouseActive(false)
                stopLaserMouseConsumer()
                it.mouseLaser.visibility = View.GONE
            } else {
                if (laserMouseEventConsumer == null) {
                    laserMouseEventConsumer = LaserMouseEventConsumer(it.mouseLaser)

                    // The laser pointer works in the coordinate space of the board view.
                    getSurfaceViewOrNull()?.let { surfaceView ->
                        val lp = surfaceView.layoutParams
                        // The drawer size is taken from the layout params only once, when the
                        // consumer is first created.
                        laserMouseEventConsumer?.updateDrawerSize(
                            lp.width,
                            lp.height
                        )
                    }
                    laserMouseEventConsumer?.setDelegate(object : ILaserMouseInterface{
                        override fun onLaserMouseActive() {
                            delegate?.onLaserMouseActive(true)
                        }

                        override fun onLaserMouseUnActive() {
                            delegate?.onLaserMouseActive(false)
                        }
                    })
                }

                laserMouseEventConsumer?.consume(event)
            }
        }
    }

    override fun setNoteModeBtnShown(isShow: Boolean) {
        if (whiteboardType != WhiteboardType.Screen) {
            return
        }
        // While note mode is expanded, the button visibility is left unchanged.
        if (isNoteModeExpands) {
            return
        }
        _binding?.let {
            // The action view and its shadow always share the same visibility.
            it.actionView.visibility = if (isShow) View.VISIBLE else View.GONE
            it.actionViewShadow.visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }
    override fun startTransform() {
        if(deviceType == DeviceType.Rooms){
            return
        }
        if (!isViewModelReady()) {
            Log.w(TAG, "startTransform skip, mViewModel not ready")
            return
        }
        Log.i(TAG, "startTransform")
        MainThread.runOnMainThread {
            captureBoardInitialRectsIfNeeded()
        }
    }

    /**
     * Applies the new video content rect to the board view as a scale and translation
     * relative to the captured initial board rect. Ignored for Rooms devices and
     * non-screen whiteboards.
     */
    override fun onVideoContentRectChanged(rect: RectF) {
        if (deviceType == DeviceType.Rooms) {
            return
        }
        if (whiteboardType != WhiteboardType.Screen) {
            return
        }
        Log.i(TAG, "onVideoContentRectChanged -> $rect")
        if (!hasBoardInitialRect) {
            captureBoardInitialRectsIfNeeded()
        }
        // Capture can still fail here, for example before layout, so the flag is checked again
        // rather than assumed.
        if (!hasBoardInitialRect) {
            Log.w(TAG, "onVideoContentRectChanged skip, board initial rect not ready")
            return
        }

        boardCurrentRect.set(rect)
        syncBoardTransformFromRect()
    }

    override fun endTransform() {
        if(deviceType == DeviceType.Rooms){
            return
        }
        Log.i(TAG, "endTransform")
        // Keep the final matrix and rect state after transform ends.
    }


    /**
     * Clear captured initial/current board rect state and reset the board view transform.
     */
    override fun resetTransformState() {
        if(deviceType == DeviceType.Rooms){
            return
        }
        Log.i(TAG, "resetTransformState")
        // Stored state is cleared at once on the calling thread, while the view properties are
        // reset later on the main thread.
        boardDisplayMatrix.reset()
        boardInitialParentRect.setEmpty()
        boardCurrentRect.setEmpty()
        hasBoardInitialRect = false
        MainThread.runOnMainThread {
            if (!isFragmentViewAlive) {
                return@runOnMainThread
            }
            val boardView = getSurfaceViewOrNull() ?: return@runOnMainThread
            boardView.pivotX = 0f
            boardView.pivotY = 0f
            boardView.scaleX = 1f
            boardView.scaleY = 1f
            boardView.translationX = 0f
            boardView.translationY = 0f
        }
    }

    private fun captureBoardInitialRectsIfNeeded() {
        if (hasBoardInitialRect) {
            return
        }

        val boardView = getSurfaceViewOrNull() ?: return
        // A view not yet laid out has zero size. Capture is skipped and retried on the next
        // transform event.
        if (boardView.width <= 0 || boardView.height <= 0) {
            Log.w(TAG, "captureBoardInitialRectsIfNeeded skip, invalid board view size")
            return
        }
        // Layout bounds in parent coordinates are used, so translation and scale already applied
        // to the view do not leak into the baseline.
        boardInitialParentRect.set(
            boardView.left.toFloat(),
            boardView.top.toFloat(),
            boardView.right.toFloat(),
            boardView.bottom.toFloat()
        )
        // The baseline is captured only once. It stays fixed until resetTransformState clears this
        // flag.
        hasBoardInitialRect = true
    }

    /**
     * Derives the board view transform from the captured initial rect and the latest content rect.
     * For example, initial 0,0,1920,1080 and current 480,270,1440,810 give scale 0.5 by 0.5 and
     * translation 480,270.
     */
    private fun syncBoardTransformFromRect() {
        val initialWidth = boardInitialParentRect.width()
        val initialHeight = boardInitialParentRect.height()
        val currentWidth = boardCurrentRect.width()
        val currentHeight = boardCurrentRect.height()
        // An empty or inverted rect would give a zero, negative or infinite scale, so the view
        // keeps its previous transform instead.
        if (initialWidth <= 0f || initialHeight <= 0f || currentWidth <= 0f || currentHeight <= 0f) {
            Log.w(TAG, "syncBoardTransformFromRect skip, invalid rects initial=$boardInitialParentRect current=$boardCurrentRect")
            return
        }

        val scaleX = currentWidth / initialWidth
        val scaleY = currentHeight / initialHeight
        val translateX = boardCurrentRect.left - boardInitialParentRect.left
        val translateY = boardCurrentRect.top - boardInitialParentRect.top

        boardDisplayMatrix.reset()
        // Scale is set first and translation posted after, so the offset is not itself scaled.
        // This matches the view properties applied below.
        boardDisplayMatrix.setScale(scaleX, scaleY)
        boardDisplayMatrix.postTranslate(translateX, translateY)

        MainThread.runOnMainThread {
            // The view may be destroyed before the posted block runs, so liveness is checked again
            // on the main thread.
            if (!isFragmentViewAlive) {
                return@runOnMainThread
            }
            val boardView = getSurfaceViewOrNull() ?: return@runOnMainThread
            // Pivot must be the top-left corner. With the default centre pivot, scaling would
            // shift the view and the translation would no longer line it up with the target rect's
            // left and top.
            boardView.pivotX = 0f
            boardView.pivotY = 0f
            boardView.scaleX = scaleX
            boardView.scaleY = scaleY
            boardView.translationX = translateX
            boardView.translationY = translateY
        }
    }

    companion object {
        fun newInstance(): WhiteboardFragment = WhiteboardFragment()
    }
}
