package com.gartanix.mswhiteboardsdk.fragment

import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.BuildConstants
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.LaserMouseEventConsumer
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class WhiteboardFragment : BaseFragment<WhiteboardViewModel, FragmentWhiteboardBinding>(), OnPageListener, OnGestureChangeListener,
    PageManagerSwitchListener, IWBFragmentInterface, IWhiteboardViewModelListener,
    IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {

    val TAG = ""

    private var selectedGraphicControllerRegistered = false

    private var isNoteModeExpands = false
    private var laserMouseEventConsumer: LaserMouseEventConsumer? = null
    private var huanglongDisableFullDirtyConvergenceExperimentEnabled = false
    private var huanglongStartupExactPageChangeRenderExperimentEnabled = false
    private var huanglongStartupPageLifecycleNormalizationExperimentEnabled = false
    private lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    private var whiteboardType: WhiteboardType? = null
    private val shouldGuardHuanglongStartup = false
    private val huanglongDirtyRectLockExperimentEnabled = false
    private fun initWhiteboard() {
        // Screen uses the texture-backed view. Any other type leaves both visibilities unchanged.
        if (whiteboardType == WhiteboardType.Normal) {
            mViewBind.surfaceViewSurface.visibility = View.VISIBLE
            mViewBind.surfaceViewTexture.visibility = View.GONE
        } else if (whiteboardType == WhiteboardType.Screen) {
            mViewBind.surfaceViewSurface.visibility = View.GONE
            mViewBind.surfaceViewTexture.visibility = View.VISIBLE
        }
        // With shouldGuardHuanglongStartup false, acceleration depends only on the device model,
        // and every drawer experiment flag below resolves to false.
        val isAccelerate = BuildConstants.isAccelerateDevice(Build.MODEL) && !shouldGuardHuanglongStartup
        if (shouldGuardHuanglongStartup) {
            Log.i(TAG, "huanglong interactive mode uses normal drawer; host app has no system acceleration permission")
        }
        // The readiness gate applies only to the Normal type when acceleration is off.
        val shouldGateNormalSurfaceTouch = !isAccelerate && whiteboardType == WhiteboardType.Normal
        surfaceViewWhiteboard = MSSurfaceViewWhiteboard(isAccelerate, Matrix())
        surfaceViewWhiteboard.attachView(surfaceView)
        surfaceViewWhiteboard.setPageManagerSwitchListener(this)
        surfaceViewWhiteboard.setPageManager(mViewModel.pageManager)
        surfaceViewWhiteboard.setGestureDispatcher(
            mViewModel.getUserManager().getCurrentUserInfo().getMsGestureDispatcher())
        (surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer)?.let { abstractDrawer ->
            abstractDrawer.setHuanglongSurfaceTimingDiagnosticsEnabled(shouldGuardHuanglongStartup)
            abstractDrawer.setHuanglongDisableFullDirtyConvergenceExperiment(
                shouldGuardHuanglongStartup && huanglongDisableFullDirtyConvergenceExperimentEnabled
            )
            abstractDrawer.setHuanglongDirtyRectLockExperimentEnabled(
                shouldGuardHuanglongStartup && huanglongDirtyRectLockExperimentEnabled
            )
            (abstractDrawer as? MSSurfaceViewDrawer)?.setHuanglongStartupPageLifecycleNormalizationExperimentEnabled(
                shouldGuardHuanglongStartup && huanglongStartupPageLifecycleNormalizationExperimentEnabled
            )
            (abstractDrawer as? MSSurfaceViewDrawer)?.setHuanglongStartupExactPageChangeRenderExperimentEnabled(
                shouldGuardHuanglongStartup && huanglongStartupExactPageChangeRenderExperimentEnabled
            )
        }
        surfaceView.setOnTouchListener { v, event ->
            if (!surfaceViewWhiteboard.isWhiteboardReady()) return@setOnTouchListener false
            if (shouldGateNormalSurfaceTouch && !isNormalSurfaceReadyForTouch()) {
                Log.w(TAG, "normal non-accelerate surface is not ready for touch")
                return@setOnTouchListener false
            }

            // In note mode, touches reach the board only while the note is expanded.
            if (isNoteMode() && !isNoteModeExpands) {
                return@setOnTouchListener false
            }
            if (mViewModel.getUserManager().getCurrentUserInfo().getMsGestureDispatcher() != null) {
                mViewModel.getUserManager().getCurrentUserInfo().getMsGestureDispatcher().onTouchEvent(event)
            }
            // The event is consumed even when no dispatcher was present.
            return@setOnTouchListener true
        }
        mViewModel.pageManager.addPageListener(this)

        // The selection controller is wired only when the select slot holds an MSGestureSelect.
        // selectedGraphicControllerRegistered records that this happened.
        if (mViewModel.getUserManager().getCurrentUserInfo().getMsGestureDispatcher().getGesture(
                MSGestureIndexs.GESTURE_SELECT
            ) is MSGestureSelect) {
            val gestureSelect = mViewModel.getUserManager().getCurrentUserInfo().getMsGestureDispatcher().getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect
            selectedGraphicController.setToolbarSelectView(mViewBind.toolbarSelected)
            selectedGraphicController.setSelectColorView(mViewBind.toolbarColorSelect)
            selectedGraphicController.setWhiteboard(surfaceViewWhiteboard)
            selectedGraphicController.setGestureSelect(gestureSelect)
            selectedGraphicController.setColorWheel(mViewBind.toolbarColorWheel)
            selectedGraphicController.setHandDrawImageGenerator(HandDrawImageGenerator(requireContext()))
            // Posted so actionView has been laid out and has its real size. The binding check
            // covers a view destroyed before the post runs.
            mViewBind.actionView.post {
                // 视图已销毁时不再计算
                _binding?.run {
                    val location = IntArray(2)
                    actionView.getLocationOnScreen(location)
                    val parentRectF = IntArray(2)
                    flParent.getLocationOnScreen(parentRectF)
                    // 计算相对于 flParent 的坐标
                    val relativeX = location[0] - parentRectF[0]
                    val relativeY = location[1] - parentRectF[1]
                    val absoluteRectF = RectF(
                        relativeX.toFloat(),
                        relativeY.toFloat(),
                        (relativeX + actionView.width).toFloat(),
                        (relativeY + actionView.height).toFloat()
                    )
                    Log.i(TAG, "打印一下111 -> $absoluteRectF")
                    selectedGraphicController.setOutBounds(absoluteRectF)
                }
            }
            gestureSelect.setSelectedListener(selectedGraphicController)
            selectedGraphicControllerRegistered = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Skips rotation handling until the whiteboard callbacks are ready.
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onConfigurationChanged skip, whiteboard callback not ready")
            return
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        // A square screen counts as landscape.
        val isPortrait = screenWidth < screenHeight
        val remoteWidth = GlobalDataManager.getInstance().getDrawerWidth()
        val remoteHeight = GlobalDataManager.getInstance().getDrawerHeight()
        // getRealSize gives the full display size without subtracting decor, unlike displayMetrics
        // above.
        val widthWindowManager = appContext.getSystemService("window") as WindowManager
        val widthPoint = Point()
        widthWindowManager.defaultDisplay.getRealSize(widthPoint)
        val realScreenWidth = widthPoint.x
        val heightWindowManager = appContext.getSystemService("window") as WindowManager
        val heightPoint = Point()
        heightWindowManager.defaultDisplay.getRealSize(heightPoint)
        val realScreenHeight = heightPoint.y
        // 按远端宽高比缩放到屏幕内
        val remoteRatio = remoteWidth.toFloat() / remoteHeight
        val screenRatio = realScreenWidth.toFloat() / realScreenHeight
        // Fit the remote aspect ratio inside the real screen. When the remote is wider than the
        // screen, keep the full width and shrink the height; otherwise keep the full height and
        // shrink the width. For example, a 1920x1080 remote (ratio 1.78) on a 1920x1200 screen
        // (ratio 1.6) gives 1920x1080, and a 1080x1920 remote (0.5625) on the same screen gives
        // 675x1200.
        val result = if (remoteRatio > screenRatio) {
            Pair(realScreenWidth, (realScreenWidth / remoteRatio).toInt())
        } else {
            Pair((realScreenHeight * remoteRatio).toInt(), realScreenHeight)
        }
        val targetWidth = result.first
        val targetHeight = result.second
        val localWidth = surfaceViewWhiteboard.drawer.width
        val localHeight = surfaceViewWhiteboard.drawer.height
        // This is read before the new orientation is stored, so the comparison is against the
        // previous call.
        val lastIsPortrait = GlobalDataManager.getInstance().getIsPortrait()

        // 远端和本地的尺寸一样，竖屏和之前也没有改变，就不进行重置了
        if (result.first == localWidth && result.second == localHeight && lastIsPortrait == isPortrait) {
            Log.i(TAG, "尺寸和之前一样，无需改变")
            GlobalDataManager.getInstance().setSizeReady(true)
        } else {
            // Cleared before the resize so the wait loop below blocks until the surface reports
            // the new size.
            if (GlobalDataManager.getInstance().isSizeReady()) {
                Log.i(TAG, "isSizeReady 改为false 等待 chagned里边再设置为true")
                GlobalDataManager.getInstance().setSizeReady(false)
            }
            // 远端和本地的尺寸不一样，需要改变
            Log.i(
                TAG,
                "尺寸不同，需要改变，本地宽 -> ${localWidth} 本地高 -> ${localHeight} 远端宽 -> $remoteWidth 远端高 -> $remoteHeight"
            )
            Log.d(TAG, "Before setting width and height")
            val currentSurfaceView = getSurfaceViewOrNull()
            // The binding is gone, so no resize will happen. Restore isSizeReady so it does not
            // stay false for later callers.
            if (currentSurfaceView == null) {
                Log.w(TAG, "onConfigurationChanged skip, binding is destroyed")
                // 容错：如果 View 已经被销毁，也要恢复 isSizeReady
                GlobalDataManager.getInstance().setSizeReady(true)
                return
            }
            val layoutParams = currentSurfaceView.layoutParams
            layoutParams.width = targetWidth
            layoutParams.height = targetHeight
            currentSurfaceView.layoutParams = layoutParams
            // Keeps the laser pointer mapping in step with the new surface size.
            laserMouseEventConsumer?.updateDrawerSize(targetWidth, targetHeight)
            Log.d(TAG, "After setting width and height")

            // 一种情况是，旋转屏幕之后 宽高尺寸相同，导致surfaceview 没有change 所以为了不影响下面重置ui的消息，就及时设置isSizeReady为true
            if (result.first == localWidth && result.second == localHeight && !GlobalDataManager.getInstance().isSizeReady()){
                Log.i(TAG, "一种极限情况，旋转屏幕之后 宽高尺寸相同，导致surfaceview 没有change 导致重置ui的消息没有发送，设置为true")
                GlobalDataManager.getInstance().setSizeReady(true)
            }

            // Polls every 50 ms on IO until the canvas size is ready or the view lifecycle cancels
            // the job, then returns to Main.
            launchInViewLifecycle(Dispatchers.IO) {
                while (isActive && !GlobalDataManager.getInstance().isSizeReady()) {
                    Log.i(TAG, "onConfigurationChanged updateCanvas 等待画布尺寸更新")
                    // 等待画布的尺寸修改为远程的尺寸，才能对渲染做处理
                    delay(50)
                }
                // A cancelled job must not go on to the Main step.
                if (!isActive) return@launchInViewLifecycle
                withContext(Dispatchers.Main) {
                }
            }
        }

        if (isPortrait) {
            Log.i(TAG, "竖屏！")
        } else {
            Log.i(TAG, "横屏！")
        }
        // Stored last, so the next configuration change compares against this orientation.
        GlobalDataManager.getInstance().setIsPortrait(isPortrait)
    }

}
