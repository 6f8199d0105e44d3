/*
 * Hosts an interactive whiteboard in a fragment: it builds an MSSurfaceViewWhiteboard over either
 * a SurfaceView or a texture view chosen by whiteboardType, passes touches to the current user's
 * gesture dispatcher, and opens tool popups from the action bar. The host's setup calls only store
 * closures, and initView runs them in a fixed order once the view and view model exist; a pending
 * local load returns early, so no connection starts on that path. Most whiteboard callbacks check
 * isWhiteboardCallbackReady first. Canvas resizing goes through GlobalDataManager's size-ready
 * flag, which is lowered before a layout change and polled before redraw work. When
 * shouldGuardHuanglongStartup is set, a coroutine keeps a loading HUD up until the drawer is
 * stable and a page rebuild converges, and Screen boards follow a video content rect by scaling
 * and translating the board view.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.utils.BitmapConstants
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswbframework.utils.threads.ExecutorPool
import com.gartanix.mswbframework.utils.threads.PicLoadExecutorPool
import com.gartanix.mswbframework.utils.threads.RemoveableExecutorPool
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.IWBStatusListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.LaserMouseEventConsumer
import com.gartanix.mswhiteboardsdk.manager.SelectedGraphicController
import com.gartanix.mswhiteboardsdk.utils.PermissionUtils
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBActionViewModel
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.BuildConstants
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import android.annotation.SuppressLint
import androidx.appcompat.widget.AppCompatImageView
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswhiteboardsdk.dialog.Scan2SaveDialog
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup
import com.gartanix.mswhiteboardsdk.popup.ClearPanelPopup
import com.gartanix.mswhiteboardsdk.popup.ColorWheelPopup
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.popup.EraseClearAppPopup
import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.popup.SettingsPopup
import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.actionview.ActionClickListener
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.dialog.FileOutputDialog
import com.gartanix.mswhiteboardsdk.dialog.SendEmailDialog
import com.gartanix.mswhiteboardsdk.dialog.SimpleTextDialog
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup02
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectedPopupListener
import com.gartanix.mswhiteboardsdk.popup.ErasePanelPopup
import com.gartanix.mswhiteboardsdk.popup.MoreActionPopup
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopup
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopupListener
import com.gartanix.mswhiteboardsdk.popup.PageThumbPopup
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import android.net.Uri
import com.gartanix.mswbframework.MSDeviceType
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig
import com.gartanix.mswbframework.bg.TransparentDrawable
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.graphic.MSGraphic
import android.util.Size
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.manager.ILaserMouseInterface
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent

/**
 * Fragment hosting the whiteboard surface and its action bar. It also serves as page, gesture and
 * page-manager listener and implements the fragment interfaces for screen modes. Tool popups are
 * tracked in popupViewHolder, so at most one of each kind is open at a time.
 *
 * Whiteboard screen that reacts to server connection state, swaps in page managers rebuilt from
 * history data, and resizes its surface to fit the remote canvas aspect ratio.
 */
class WhiteboardFragment : BaseFragment<WhiteboardViewModel,FragmentWhiteboardBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWBFragmentInterface, IWhiteboardViewModelListener
    , IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {


    companion object{
        /**
         * Written as the rect-erasure threshold at index 0 of PenThresSetting's data during
         * initProperties, before any drawing starts.
         */
        private const val INTERACTIVE_PALM_ERASURE_THRESHOLD = 60.0f
        @JvmStatic
        fun newInstance(): WhiteboardFragment {
            return WhiteboardFragment()
        }
    }

    // ui
    internal lateinit var surfaceViewWhiteboard  : MSSurfaceViewWhiteboard

    // note 区域是否展开
    var isNoteModeExpands : Boolean = false

    val TAG = "WhiteboardFragment+corvin"
    // 是否使用硬件线程渲染
    private var isUseAccelerate = true

    // Message that renderLoadingHud shows. When it is non-null it wins over the blank HUD used
    // while a guard or data-loading flag is set. It is set only by showDataLoadingHud on the
    // guarded path and cleared by dismissDataLoadingHud, initView and onDestroyView.
    private var dataLoadingHudMessage: String? = null
    // Copied from shouldGuardHuanglongStartup in initView and cleared when
    // awaitHuanglongInteractiveWhiteboardReady finishes or the view is destroyed. While it is
    // true, renderLoadingHud keeps the HUD visible, so input stays covered.
    private var huanglongStartupGuardActive = false
    // Raised while connection or history data loads on the guarded path, by showDataLoadingHud,
    // holdHuanglongDataLoading, or initView just before connecting. The readiness poll and the
    // rebuild loop both pause and reset their timers while it is true, and a rebuild already in
    // progress is abandoned and retried.
    internal var huanglongDataLoadingActive = false
    // Set in initView and cleared first in onDestroyView. Coroutines, posted runnables and
    // callbacks check it so they stop touching the view once it is gone.
    private var isFragmentViewAlive = false

    // Host listener told about fragment creation, resume and destroy and about laser pointer
    // activity. When it is null these notifications are skipped.
    internal var delegate: IWBStatusListener? = null
    // Whether boardInitialParentRect holds a captured layout rect. Video-rect updates are dropped
    // until it is true, and resetTransformState clears it so the next transform captures afresh.
    private var hasBoardInitialRect = false
    // Latched on the first shutdown so the release sequence runs at most once. Once it is set,
    // isWhiteboardCallbackReady returns false for the rest of the fragment's life.
    private var hasShutdown = false
    // Startup switches that take effect only together with shouldGuardHuanglongStartup. The first
    // two are read by the readiness coroutine, and the others are ANDed with the guard before
    // being handed to the drawer in initWhiteboard.
    private var huanglongDelayedReleaseExperimentEnabled = false
    private var huanglongDelayedSamePageRebuildExperimentEnabled = false
    private var huanglongDisableFullDirtyConvergenceExperimentEnabled = false
    private var huanglongStartupExactPageChangeRenderExperimentEnabled = false
    private var huanglongStartupPageLifecycleNormalizationExperimentEnabled = false
    // Set when the process-level observer sends the drawer to the background. The matching
    // onResume skips enterForeground until a pause has been recorded.
    var isPause = false
    // Created on the first active laser event and dropped when the pointer goes inactive or the
    // view is destroyed. updateDrawerSize keeps its coordinate space equal to the board view's
    // layout size.
    private var laserMouseEventConsumer: LaserMouseEventConsumer? = null
    // Pending host actions stored by the setter methods and run by initView once mViewModel and
    // the binding exist. Calling a setter again before the view is created replaces its closure,
    // and onDestroy nulls all five.
    private var onLoadDataFromLocalWhiteboard: (() -> Unit)? = null
    private var onViewCreatedCallback4LongLink: (() -> Unit)? = null
    private var onViewCreatedCallback4ShortLink: (() -> Unit)? = null
    private var onViewCreatedCallback4StartConnect: (() -> Unit)? = null
    private var onViewCreatedCallback4UserInfo: (() -> Unit)? = null
    // Vertical offset in pixels for popups anchored to action bar items. It is read from a
    // dimension resource in initProperties and stays 0 before that.
    private var popupOffsetY: Int = 0
    // Records that selectedGraphicController was attached to the select gesture, so
    // releaseSelectedGraphicController detaches and releases it only when initWhiteboard actually
    // registered it.
    private var selectedGraphicControllerRegistered = false

    // Most dismiss listeners call releaseAllPopup, which clears every slot and not just their own.
    // The scan-to-save dialog and the color wheel clear only their own slot when they close.
    internal val popupViewHolder = PopupViewHolder()
    // Null until setDeviceType runs. Phone hides the action bar and uses a fixed scale factor, and
    // Rooms scales by screen width and ignores board transforms. Any other value, including null,
    // gets the regular action bar setup.
    private var deviceType: DeviceType? = null
    // Chooses the SurfaceView (Normal) or texture view (Screen) and the default background. It
    // must be set before initView, because initWhiteboard attaches the board to the view it
    // selects only once.
    private var whiteboardType: WhiteboardType = WhiteboardType.Normal
    // Master switch for the startup guard. When it is false, the HUD helpers fall through to plain
    // show and dismiss, initView never starts the readiness coroutine, and the drawer may use
    // acceleration when the device model allows it.
    private val shouldGuardHuanglongStartup = false
    // Interval after which the startup poll logs that it is still waiting and moves its deadline
    // forward. The poll never gives up on its own.
    private val huanglongStartupTimeoutMs = 8000L
    // How long the drawer must stay ready with an unchanged presented frame count, or stay idle
    // after a successful rebuild, before it counts as stable.
    private val huanglongQueueStableMs = 500L
    // Upper bound for one buffer priming attempt. A timeout counts as failure and triggers another
    // full page rebuild.
    private val huanglongSurfacePrimeTimeoutMs = 2000L
    internal val huanglongSurfacePrimeStableMs = 120L
    // Extra wait before the guard is released when huanglongDelayedReleaseExperimentEnabled is
    // set.
    private val huanglongDelayedExperimentWaitMs = 15000L
    // Fixed to true, so the dirty-rect lock setting passed to the drawer follows
    // shouldGuardHuanglongStartup alone.
    private val huanglongDirtyRectLockExperimentEnabled = true
    // boardDisplayMatrix records the scale and translation last applied to the board view.
    // boardInitialParentRect is the board's layout rect in its parent when it was captured, and
    // boardCurrentRect is the latest video content rect.
    private val boardDisplayMatrix = Matrix()
    private val boardInitialParentRect = RectF()
    private val boardCurrentRect = RectF()

    // Created on first access. Teardown touches it only after registration, so it is not built
    // just to be released.
    private val selectedGraphicController by lazy { SelectedGraphicController() }

    private val actionViewModel: WBActionViewModel by viewModels()

    // 监听整个应用的前后台切换
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        // ProcessLifecycleOwner reports the whole app, not this fragment, so these callbacks fire
        // when the app as a whole changes foreground state. onStart tells the connection manager
        // the app is visible, but only once the view model is ready.
        override fun onStart(owner: LifecycleOwner) {
            Log.d("AppLifecycle", "✅ 应用进入前台")
            if (this@WhiteboardFragment.isViewModelReady()) {
                mViewModel.marsManager?.onForeground(true)
            }
        }

        // Resumes drawing only after a recorded pause. enterForeground runs on the IO dispatcher
        // inside the fragment's lifecycle scope, off the main thread.
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            if (!isPause) {
                return
            }
            val drawer = surfaceViewWhiteboard.drawer
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                Log.i(TAG, " onResume")
                this@WhiteboardFragment.lifecycleScope.launch(Dispatchers.IO) {
                    drawer.enterForeground()
                }
            }
        }

        // Unlike onResume, enterBackground runs directly on the calling thread. isPause is set
        // only when the drawer is the abstract surface drawer type, so other drawers are never
        // resumed.
        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
            val drawer = surfaceViewWhiteboard.drawer
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                Log.i(TAG, " onPause")
                drawer.enterBackground()
                isPause = true
            }
        }

        // Reports the background state to the connection manager. If a user is logged in and
        // callbacks are ready, it also clears name labels from every page of the current page
        // manager.
        override fun onStop(owner: LifecycleOwner) {
            Log.d("AppLifecycle", "⛔ 应用进入后台")
            if (this@WhiteboardFragment.isViewModelReady()) {
                mViewModel.marsManager.onForeground(false)
            }
            if (GlobalDataManager.getInstance().currentUserInfo == null) {
                return
            }
            if (!isWhiteboardCallbackReady()) {
                return
            }
            surfaceViewWhiteboard.pageManager?.pages?.forEach { page ->
                page.graphicManager.clearAllNameLabel()
            }
        }
    }

    fun setDelegate(delegate: IWBStatusListener) {
        this.delegate = delegate
    }

    // Registration here pairs with removal in onDetach, so the process lifecycle refers to this
    // fragment only between attach and detach.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    override fun onDetach() {
        super.onDetach()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
    }

    // Startup order matters. The user-info closure runs before initWhiteboard reads
    // userManager.currentUserInfo, and the address closures run before the local-load or connect
    // closure that uses them. A pending local load returns early, so startConnect,
    // onWBFragmentCreated and the permission request are skipped on that path.
    override fun initView(savedInstanceState: Bundle?) {
        // Resets the HUD state for a new view. The guard copies shouldGuardHuanglongStartup and
        // shows a blank HUD at once when it is set.
        isFragmentViewAlive = true
        dataLoadingHudMessage = null
        huanglongDataLoadingActive = false
        huanglongStartupGuardActive = shouldGuardHuanglongStartup
        if (huanglongStartupGuardActive) {
            renderLoadingHud(mViewBind)
        }
        //注册接口
        mViewModel.setDelegate(this)
        // The parent container is cleared to transparent. Screen boards also use a transparent
        // default background, so whatever lies behind the fragment shows through.
        mViewBind.flParent.setBackgroundColor(Color.TRANSPARENT)

        // The worker pools start here and are destroyed in onDestroy. PicLoadExecutorPool is
        // started with the argument 10.
        ExecutorPool.start()
        RemoveableExecutorPool.start()
        PicLoadExecutorPool.start(10)
        // initProperties needs an attached context for the pen threshold data and dimensions.
        // initResources reads deviceType, which the host sets beforehand.
        initProperties()
        initResources()
        // 处理时间控件
        initTimeTextView()

        // Runs the stored setInfo closure so the current user's state is filled in before
        // initWhiteboard reads the gesture dispatcher and initActionView reads the role.
        this.onViewCreatedCallback4UserInfo?.invoke()

        initWhiteboard()
        // The readiness coroutine starts only on the guarded path. It runs in the view lifecycle
        // scope and ends with the view.
        if (huanglongStartupGuardActive) {
            awaitHuanglongInteractiveWhiteboardReady()
        }
        initActionView()

        Log.i(TAG, "onViewCreatedCallback4StartConnect 被调用")

        // The address closures run before either data path, so the view model already holds the
        // ports and host when it loads or connects.
        this.onViewCreatedCallback4LongLink?.invoke()
        this.onViewCreatedCallback4ShortLink?.invoke()
        // The let block uses the closure only as a presence test and invokes the field again. The
        // return skips everything below, including the connect closure.
        this.onLoadDataFromLocalWhiteboard?.let {
            Log.i(TAG, "onLoadDataFromLocalWhiteboard 被调用")
            this.onLoadDataFromLocalWhiteboard?.invoke()
            return // 处理完local直接return
        }
        Log.i(TAG, "onViewCreatedCallback4StartConnect 被调用")
        // On the guarded path the data-loading flag is raised before connecting. The readiness
        // coroutine then waits until onServerConnectStatus dismisses the HUD on success,
        // disconnect or failure.
        if (shouldGuardHuanglongStartup && this.onViewCreatedCallback4StartConnect != null) {
            huanglongDataLoadingActive = true
            renderLoadingHud(mViewBind)
        }
        this.onViewCreatedCallback4StartConnect?.invoke()

        delegate?.onWBFragmentCreated(requireContext())

        // The permission result only logs whether writing files is allowed. Nothing here waits for
        // it or changes behavior based on it.
        val requestPermissionLauncher: ActivityResultLauncher<String> =
            registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted: Boolean ->
                if (isGranted) {
                    Log.i(TAG, "权限已授予，可以写入文件")
                } else {
                    Log.i(TAG, "权限被拒绝，无法写入文件")
                }
            }
        PermissionUtils.requestWritePermission(requireActivity(), requestPermissionLauncher)

    }

    override fun onResume() {
        super.onResume()

        delegate?.onWBFragmentResume(requireContext())
    }

    override fun onPause() {
        super.onPause()
    }



    // Teardown order: stored closures are dropped, all popups released and the worker pools
    // stopped, then the whiteboard is shut down. The shutdown is only logged if shutdownWhiteboard
    // already ran. The delegate is notified last, while the fragment still has a context.
    override fun onDestroy() {
        super.onDestroy()
        onViewCreatedCallback4LongLink=null
        onViewCreatedCallback4ShortLink=null
        onViewCreatedCallback4StartConnect=null
        onViewCreatedCallback4UserInfo=null
        onLoadDataFromLocalWhiteboard=null
        popupViewHolder.releaseAllPopup()
        ExecutorPool.destroy()
        RemoveableExecutorPool.destroy()
        PicLoadExecutorPool.destroy()
        safeShutdownWhiteboard("onDestroy")
        isNoteModeExpands = false
        delegate?.onWBFragmentDestroy(requireContext())
        System.gc()

    }

    override fun layoutId(): Int = R.layout.fragment_whiteboard

    // Writes the palm erasure threshold into the data returned by PenThresSetting.get(), so
    // anything reading that data sees it. It then reads the popup offset from resources.
    private fun initProperties() {
        PenThresSetting.get().init(context)
        PenThresSetting.get().thresHolderData.setRectErasureThreasHolder(
            0,
            INTERACTIVE_PALM_ERASURE_THRESHOLD
        )
        popupOffsetY =
            requireContext().resources.getDimension(R.dimen.xm10).toInt()
    }

    // Loads the eraser cursor and rotate handle bitmaps at dimension-resource sizes, then records
    // orientation and scale factor globally. Phone uses a fixed 1.4. Rooms divides the width by
    // 3840, so a display 1920 pixels wide gives 0.5. Other types leave the factor as it was.
    private fun initResources() {
        BitmapConstants.setEraserBitmap(
            requireContext(), R.drawable.eraser_icon_wb,
            requireContext().resources.getDimension(R.dimen.xm26),
            requireContext().resources.getDimension(R.dimen.xm34)
        )
        BitmapConstants.setRotateBitmap(
            requireContext(),
            R.drawable.selected_rotate_handler,
            requireContext().resources.getDimension(R.dimen.xm20),
            requireContext().resources.getDimension(R.dimen.xm20)
        )
        GlobalDataManager.getInstance()
            .setIsPortrait(if (resources.displayMetrics.widthPixels < resources.displayMetrics.heightPixels) true else false)
        if(this.deviceType ==DeviceType.Phone){
            GlobalDataManager.getInstance().setScaleFactor(1.4f)
        }else if (this.deviceType ==DeviceType.Rooms){
            GlobalDataManager.getInstance()
                .setScaleFactor(resources.displayMetrics.widthPixels / 3840.0f)
        }
    }


    private fun initTimeTextView() {

    }



    private fun initWhiteboard() {
        // Only the view matching the type is visible. getSurfaceView and getSurfaceViewOrNull use
        // the same type test, so touch handling and resizing act on the visible one.
        if (whiteboardType == WhiteboardType.Normal) {
            mViewBind.surfaceViewSurface.visibility = View.VISIBLE
            mViewBind.surfaceViewTexture.visibility = View.GONE
        } else if (whiteboardType == WhiteboardType.Screen) {
            mViewBind.surfaceViewSurface.visibility = View.GONE
            mViewBind.surfaceViewTexture.visibility = View.VISIBLE
        }
        // Acceleration needs a model listed by BuildConstants and is always off on the guarded
        // path.
        val isAccelerate = BuildConstants.isAccelerateDevice(Build.MODEL) && !shouldGuardHuanglongStartup
        if (shouldGuardHuanglongStartup) {
            Log.i(TAG, "huanglong interactive mode uses normal drawer; host app has no system acceleration permission")
        }
        // Only a non-accelerated Normal board gets the extra touch gate. The gate waits for a
        // drawer with a size and for the global size-ready flag.
        val shouldGateNormalSurfaceTouch = !isAccelerate && whiteboardType == WhiteboardType.Normal
        // Built with a new identity matrix and attached to the view chosen by whiteboardType. Its
        // drawer is then set up from the guard-dependent switches.
        surfaceViewWhiteboard = MSSurfaceViewWhiteboard(isAccelerate, Matrix())
        surfaceViewWhiteboard.attachView(getSurfaceView())
        surfaceViewWhiteboard.setPageManagerSwitchListener(this)
        // The page manager and gesture dispatcher come from the view model's current state. Later
        // replacements arrive through onPageManagerChangedFromHistoryData and
        // gestureDispatcherDidGenerate.
        surfaceViewWhiteboard.setPageManager(mViewModel.pageManager)
        surfaceViewWhiteboard.setGestureDispatcher(
            mViewModel.userManager.currentUserInfo.msGestureDispatcher)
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
        // Returning false declines the touch. Events reach the dispatcher only when the board is
        // ready, the optional size gate passes, and annotation is allowed. In note mode the board
        // accepts touches only while the note area is expanded.
        getSurfaceView().setOnTouchListener { v, event ->
            if (!surfaceViewWhiteboard.isWhiteboardReady()) return@setOnTouchListener false
            if (shouldGateNormalSurfaceTouch && !isNormalSurfaceReadyForTouch()) {
                Log.w(TAG, "normal non-accelerate surface is not ready for touch")
                return@setOnTouchListener false
            }

            if (isNoteMode() && !isNoteModeExpands) {
                return@setOnTouchListener false
            }
            if (mViewModel.userManager.currentUserInfo.msGestureDispatcher != null) {
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.onTouchEvent(event)
            }
            return@setOnTouchListener true
        }
        // Registered here. It is removed in onDestroyView and moved to the new manager when
        // history data replaces the page manager.
        mViewModel.pageManager.addPageListener(this)

        // The selection toolbar is wired only if the select gesture slot holds an MSGestureSelect.
        // Otherwise the controller stays unregistered and teardown skips it.
        if (mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(
                MSGestureIndexs.GESTURE_SELECT
            ) is MSGestureSelect) {
            val gestureSelect = mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect
            selectedGraphicController.toolbarSelectView = mViewBind.toolbarSelected
            selectedGraphicController.selectColorView = mViewBind.toolbarColorSelect
            selectedGraphicController.whiteboard = surfaceViewWhiteboard
            selectedGraphicController.gestureSelect = gestureSelect
            selectedGraphicController.colorWheel = mViewBind.toolbarColorWheel
            selectedGraphicController.handDrawImageGenerator = HandDrawImageGenerator(requireContext())
            // Posted so the action bar has been laid out before it is measured. Its rect relative
            // to flParent becomes the controller's outBounds. For example, a bar at screen (100,
            // 900) with flParent at (0, 80) starts at (100, 820) and has the bar's width and
            // height.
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
                    selectedGraphicController.outBounds = absoluteRectF
                }
            }
            gestureSelect.setSelectedListener(selectedGraphicController)
            selectedGraphicControllerRegistered = true
        }
    }

    // Refits the board to the remote aspect ratio after a configuration change such as rotation.
    // The target size comes from the real display size, including system bars, while isPortrait
    // comes from displayMetrics.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onConfigurationChanged skip, whiteboard callback not ready")
            return
        }

        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels
        val isPortrait = screenWidth < screenHeight
        val remoteWidth = GlobalDataManager.getInstance().getDrawerWidth()
        val remoteHeight = GlobalDataManager.getInstance().getDrawerHeight()
        val widthWindowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val widthPoint = Point()
        widthWindowManager.defaultDisplay.getRealSize(widthPoint)
        val realScreenWidth = widthPoint.x
        val heightWindowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val heightPoint = Point()
        heightWindowManager.defaultDisplay.getRealSize(heightPoint)
        val realScreenHeight = heightPoint.y
        // 按远端宽高比缩放到屏幕内
        val remoteRatio = remoteWidth.toFloat() / remoteHeight
        val screenRatio = realScreenWidth.toFloat() / realScreenHeight
        // Example: a remote 1920x1080 board (ratio 1.78) on a 1080x2340 display (ratio 0.46) takes
        // the first branch, giving width 1080 and height 1080 / 1.78 = 607. A 4:3 board on a
        // 2560x1600 display (1.6 > 1.33) takes the second branch, giving 1600 * 1.33 = 2133 by
        // 1600.
        val result = if (remoteRatio > screenRatio) {
            Pair(realScreenWidth, (realScreenWidth / remoteRatio).toInt())
        } else {
            Pair((realScreenHeight * remoteRatio).toInt(), realScreenHeight)
        }
        val targetWidth = result.first
        val targetHeight = result.second
        val localWidth = surfaceViewWhiteboard.drawer.width
        val localHeight = surfaceViewWhiteboard.drawer.height
        val lastIsPortrait = GlobalDataManager.getInstance().getIsPortrait()

        // 远端和本地的尺寸一样，竖屏和之前也没有改变，就不进行重置了
        if (result.first == localWidth && result.second == localHeight && lastIsPortrait == isPortrait) {
            Log.i(TAG, "尺寸和之前一样，无需改变")
            GlobalDataManager.getInstance().setSizeReady(true)
        } else {
            // Lowered before the relayout so size-dependent work waits. The wait loop below polls
            // until something raises the flag again.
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
            if (currentSurfaceView == null) {
                Log.w(TAG, "onConfigurationChanged skip, binding is destroyed")
                // 容错：如果 View 已经被销毁，也要恢复 isSizeReady
                GlobalDataManager.getInstance().setSizeReady(true)
                return
            }
            // Setting new layout params triggers a relayout of the board view. The laser consumer
            // gets the same target size so pointer coordinates line up with the board.
            val layoutParams = currentSurfaceView.layoutParams
            layoutParams.width = targetWidth
            layoutParams.height = targetHeight
            currentSurfaceView.layoutParams = layoutParams
            laserMouseEventConsumer?.updateDrawerSize(targetWidth, targetHeight)
            Log.d(TAG, "After setting width and height")

            // 一种情况是，旋转屏幕之后 宽高尺寸相同，导致surfaceview 没有change 所以为了不影响下面重置ui的消息，就及时设置isSizeReady为true
            if (result.first == localWidth && result.second == localHeight && !GlobalDataManager.getInstance().isSizeReady()){
                Log.i(TAG, "一种极限情况，旋转屏幕之后 宽高尺寸相同，导致surfaceview 没有change 导致重置ui的消息没有发送，设置为true")
                GlobalDataManager.getInstance().setSizeReady(true)
            }

            // Polls every 50 ms on IO until the size flag is raised, then applies the canvas
            // update on the main thread. Cancellation with the view lifecycle ends the loop.
            launchInViewLifecycle(Dispatchers.IO) {
                while (isActive && !GlobalDataManager.getInstance().isSizeReady()) {
                    Log.i(TAG, "onConfigurationChanged updateCanvas 等待画布尺寸更新")
                    // 等待画布的尺寸修改为远程的尺寸，才能对渲染做处理
                    delay(50)
                }
                if (!isActive) return@launchInViewLifecycle
                withContext(Dispatchers.Main) {
                    updateCanvasSizeAfterConfigChange()
                }
            }
        }

        if (isPortrait) {
            Log.i(TAG, "竖屏！")
        } else {
            Log.i(TAG, "横屏！")
        }
        // Stored last so the next comparison, here or in updateCanvas, is made against the
        // orientation just applied.
        GlobalDataManager.getInstance().setIsPortrait(isPortrait)
    }


  // Marks the view dead first so pending coroutines and posted runnables return early. It then
  // detaches the touch, laser and selection listeners and unregisters from the whiteboard and view
  // model before calling super. runCatching keeps one failed unregister from skipping the rest.
  override fun onDestroyView() {
    isFragmentViewAlive = false
    huanglongStartupGuardActive = false
    huanglongDataLoadingActive = false
    dataLoadingHudMessage = null
    getSurfaceViewOrNull()?.setOnTouchListener(null)
    stopLaserMouseConsumer()
    releaseSelectedGraphicController()
    if (this::surfaceViewWhiteboard.isInitialized) {
      runCatching { surfaceViewWhiteboard.setPageManagerSwitchListener(null) }
    }
    if (isViewModelReady()) {
      runCatching { mViewModel.clearDelegateIf(this) }
      runCatching { mViewModel.pageManager?.removePageListener(this) }
    }
    super.onDestroyView()
  }

  // Gate for most callbacks: the view must be alive, shutdown must not have run, the fragment must
  // be added, the view model ready and the whiteboard built with a drawer. If any check fails, the
  // caller turns into a no-op.
  internal fun isWhiteboardCallbackReady(): Boolean {
    return isFragmentViewAlive &&
        !hasShutdown &&
        isAdded &&
        isViewModelReady() &&
        this::surfaceViewWhiteboard.isInitialized &&
        surfaceViewWhiteboard.drawer != null
  }

  // Used only for non-accelerated Normal boards. A zero-sized drawer or a lowered size flag means
  // a resize is in progress, so touches are declined until it settles.
  private fun isNormalSurfaceReadyForTouch(): Boolean {
    if (!this::surfaceViewWhiteboard.isInitialized) return false
    val drawer = surfaceViewWhiteboard.drawer ?: return false
    return drawer.width > 0 &&
        drawer.height > 0 &&
        GlobalDataManager.getInstance().isSizeReady
  }

  /**
   * Polls the drawer until it has stayed idle with an unchanged presented frame count for
   * [huanglongQueueStableMs], then rebuilds the page and releases the startup input guard.
   */
  private fun awaitHuanglongInteractiveWhiteboardReady() {
    // Runs on the view lifecycle scope's main dispatcher, polling every 16 ms, and is cancelled
    // when the view is destroyed.
    viewLifecycleOwner.lifecycleScope.launch {
      var readyRunnableQueuedAtMs = 0L
      var lastPresentCount = -1L
      var stableTimeoutDeadline = SystemClock.elapsedRealtime() + huanglongStartupTimeoutMs
      var queueStable = false

      while (isActive) {
        val drawer = (surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer)
        // A texture-backed surface counts as presented only after at least one frame. Any other
        // surface counts as presented as soon as a drawer exists.
        val currentPresentCount = drawer?.presentedSurfaceFrameCount ?: 0L
        val currentHasPresentedFrame = drawer != null &&
            (!drawer.isTextureDrawingSurface || currentPresentCount > 0L)
        val now = SystemClock.elapsedRealtime()

        // While data is loading nothing counts toward readiness: the deadline moves out and the
        // stability timer resets, so the stable window is measured only after loading ends.
        if (huanglongDataLoadingActive) {
          stableTimeoutDeadline = now + huanglongStartupTimeoutMs
          readyRunnableQueuedAtMs = 0L
          lastPresentCount = currentPresentCount
          delay(16L)
        } else {
          // Ready requires a drawer with a canvas, a non-zero size, the global size flag, an idle
          // message queue and a presented frame, all in the same tick.
          val currentReady = drawer != null &&
              drawer.isCanvasReady &&
              drawer.width > 0 &&
              drawer.height > 0 &&
              GlobalDataManager.getInstance().isSizeReady &&
              drawer.isMessageQueueIdle &&
              currentHasPresentedFrame

          if (currentReady) {
            // The stable window restarts whenever the frame count changes, so the board must stop
            // presenting new frames for the whole window. Example: with frames at 0, 200 and 400
            // ms and none after, the loop breaks at 900 ms.
            if (readyRunnableQueuedAtMs == 0L || currentPresentCount != lastPresentCount) {
              readyRunnableQueuedAtMs = now
              lastPresentCount = currentPresentCount
            }

            if (now - readyRunnableQueuedAtMs >= huanglongQueueStableMs) {
              queueStable = true
              break
            }
          } else {
            readyRunnableQueuedAtMs = 0L
            lastPresentCount = currentPresentCount
          }

          // The deadline only produces a warning and is moved forward. The guard stays up and
          // polling continues for as long as the view lives.
          if (now - stableTimeoutDeadline >= 0) {
            Log.w(
              TAG,
              "huanglong interactive startup still waiting for stable page state; keep input guard"
            )
            stableTimeoutDeadline = now + huanglongStartupTimeoutMs
          }
          delay(16L)
        }
      }

      // If the view went away or the loop was cancelled before stability, nothing is released
      // here. onDestroyView clears the guard flags instead.
      if (!isFragmentViewAlive || !isAdded) return@launch
      if (!queueStable) return@launch

      // The page rebuild must converge before input is released. A false result leaves the guard
      // raised for the rest of this view's life.
      val converged = rebuildAndPrimeHuanglongInteractivePage()
      if (!converged || !isFragmentViewAlive || !isAdded) return@launch

      if (huanglongDelayedReleaseExperimentEnabled) {
        Log.i(
          TAG,
          "huanglong delayed experiment wait start, waitMs=${huanglongDelayedExperimentWaitMs}, samePageRebuild=${huanglongDelayedSamePageRebuildExperimentEnabled}"
        )
        delay(huanglongDelayedExperimentWaitMs)
        if (!isFragmentViewAlive || !isAdded) return@launch

        if (huanglongDelayedSamePageRebuildExperimentEnabled) {
          Log.i(TAG, "huanglong delayed same-page rebuild start")
          val delayedRebuildConverged = rebuildAndPrimeHuanglongInteractivePage()
          if (!delayedRebuildConverged || !isFragmentViewAlive || !isAdded) return@launch
          Log.i(TAG, "huanglong delayed same-page rebuild finish")
        }

        Log.i(TAG, "huanglong delayed experiment wait finish")
      }

      // Clearing the guard and re-rendering dismisses the blank HUD, unless a message or the
      // data-loading flag still keeps it shown.
      huanglongStartupGuardActive = false
      Log.i(TAG, "huanglong interactive startup ready; release input guard")
      _binding?.let { renderLoadingHud(it) }
    }
  }

    // The delegate is cleared before the consumer is dropped, so the host's laser-active callbacks
    // can no longer be reached through it.
    private fun stopLaserMouseConsumer() {
        laserMouseEventConsumer?.setDelegate(null)
        laserMouseEventConsumer = null
    }

    // Removal from the select gesture runs inside runCatching, and a failure is only logged.
    // release() and the flag reset happen either way, so a second call returns early.
    private fun releaseSelectedGraphicController() {
        if (!selectedGraphicControllerRegistered) return
        runCatching {
            if (isViewModelReady()) {
                (mViewModel.userManager.currentUserInfo.msGestureDispatcher
                    .getGesture(MSGestureIndexs.GESTURE_SELECT) as? MSGestureSelect)
                    ?.removeSelectedListener(selectedGraphicController)
            }
        }.onFailure { Log.w(TAG, "releaseSelectedGraphicController failed", it) }
        selectedGraphicController.release()
        selectedGraphicControllerRegistered = false
    }

    // Without the guard the HUD is shown directly. With the guard, the state is recorded and
    // renderLoadingHud decides what to show, so guard flags can keep the HUD up after the message
    // clears.
    private fun showDataLoadingHud(binding: FragmentWhiteboardBinding, message: String) {
        if (!shouldGuardHuanglongStartup) {
            binding.loadingHud.show(message)
            return
        }
        huanglongDataLoadingActive = true
        dataLoadingHudMessage = message
        renderLoadingHud(binding)
    }

    // Raises the data-loading flag without a message, so the guarded HUD shows blank. Without the
    // guard it does nothing, so Screen boards then show no HUD at all.
    private fun holdHuanglongDataLoading(binding: FragmentWhiteboardBinding) {
        if (!shouldGuardHuanglongStartup) return
        huanglongDataLoadingActive = true
        renderLoadingHud(binding)
    }

    // On the guarded path this clears only the data flag and the message. The HUD still shows
    // blank while the startup guard is active.
    private fun dismissDataLoadingHud(binding: FragmentWhiteboardBinding) {
        if (!shouldGuardHuanglongStartup) {
            binding.loadingHud.dismiss()
            return
        }
        huanglongDataLoadingActive = false
        dataLoadingHudMessage = null
        renderLoadingHud(binding)
    }

    // The only place that decides HUD visibility from state. A message wins, then either flag
    // shows an empty HUD, and otherwise the HUD is dismissed. Alpha is reset to 1 before every
    // decision.
    private fun renderLoadingHud(binding: FragmentWhiteboardBinding) {
        binding.loadingHud.alpha = 1f
        val message = dataLoadingHudMessage
        when {
            message != null -> binding.loadingHud.show(message)
            huanglongStartupGuardActive || huanglongDataLoadingActive -> binding.loadingHud.show("")
            else -> binding.loadingHud.dismiss()
        }
    }

    // Launches in the view's lifecycle scope so the work is cancelled with the view. When there is
    // no view owner yet, or it is already destroyed, the block is dropped without running.
    private fun launchInViewLifecycle(
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit,
    ) {
        val lifecycleOwner = viewLifecycleOwnerLiveData.value ?: return
        if (lifecycleOwner.lifecycle.currentState == Lifecycle.State.DESTROYED) return
        lifecycleOwner.lifecycleScope.launch(dispatcher, block = block)
    }

    // Requests a full page rebuild and waits for the drawer's counters to reach the expected
    // value, then primes buffers. Any interruption (data loading resumed, surface replaced,
    // rebuild failed, priming failed) retries with a new rebuild after 50 ms. It returns false
    // only when cancelled or when the view or fragment goes away.
    private suspend fun rebuildAndPrimeHuanglongInteractivePage(): Boolean {
        val huanglongRetryIntervalMs = 50L

        while (coroutineContext.isActive && isFragmentViewAlive && isAdded) {
            if (huanglongDataLoadingActive) {
                delay(huanglongRetryIntervalMs)
                continue
            }
            val msSurfaceViewDrawer = surfaceViewWhiteboard.drawer as? MSSurfaceViewDrawer
            if (msSurfaceViewDrawer == null) {
                Log.w(TAG, "huanglong interactive startup drawer unavailable; keep input guard")
                delay(100L)
                continue
            }

            // Captured so that a surface recreated during the rebuild is noticed and the rebuild
            // restarts on the new surface.
            val surfaceGeneration = msSurfaceViewDrawer.drawingSurfaceGeneration
            val expectedRebuildCount = msSurfaceViewDrawer.requestHuanglongStartupPageRebuild()
            var queueStableStartedAt = 0L
            var rebuildSucceeded = false
            Log.i(TAG, "huanglong interactive full page rebuild start, expectedRebuildCount=$expectedRebuildCount")
            while (coroutineContext.isActive && isFragmentViewAlive && isAdded) {
                val now = SystemClock.elapsedRealtime()
                if (huanglongDataLoadingActive) {
                    Log.w(TAG, "huanglong interactive data loading resumed during full page rebuild; retry")
                    break
                }
                if (msSurfaceViewDrawer.drawingSurfaceGeneration != surfaceGeneration) {
                    Log.w(TAG, "huanglong interactive surface changed during full page rebuild; retry")
                    break
                }
                // If the completed count has reached the target but the successful count has not,
                // the requested rebuild ended in failure.
                val rebuildCompleted =
                    msSurfaceViewDrawer.huanglongStartupPageRebuildCompletedCount >= expectedRebuildCount
                val rebuildSuccessful =
                    msSurfaceViewDrawer.huanglongStartupPageRebuildSuccessfulCount >= expectedRebuildCount
                when {
                    rebuildCompleted && !rebuildSuccessful -> {
                        Log.w(TAG, "huanglong interactive full page rebuild failed; retry")
                        break
                    }

                    // Success also needs the message queue to stay idle for
                    // huanglongQueueStableMs. A busy tick goes to the else branch, which resets
                    // the timer.
                    rebuildSuccessful && msSurfaceViewDrawer.isMessageQueueIdle() -> {
                        if (queueStableStartedAt == 0L) {
                            queueStableStartedAt = now
                        }
                        if (now - queueStableStartedAt >= huanglongQueueStableMs) {
                            rebuildSucceeded = true
                            break
                        }
                        delay(16L)
                    }

                    else -> {
                        queueStableStartedAt = 0L
                        delay(16L)
                    }
                }
            }

            if (!rebuildSucceeded) {
                delay(huanglongRetryIntervalMs)
                continue
            }

            Log.i(TAG, "huanglong interactive full page rebuild finish, success=true")

            // With the exact page-change render setting on, the rebuild result is accepted without
            // the extra priming step.
            if (msSurfaceViewDrawer.isHuanglongStartupExactPageChangeRenderExperimentEnabled()) {
                Log.i(TAG, "huanglong startup exact page-change render completed; skip extra surface priming")
                return true
            }

            // Priming must succeed and no new data load may have started. Otherwise the whole
            // rebuild is repeated.
            if (primeHuanglongInteractiveSurfaceBuffers() && !huanglongDataLoadingActive) {
                return true
            }

            Log.w(TAG, "huanglong interactive surface buffer priming failed; rebuild and retry")
            delay(huanglongRetryIntervalMs)
        }
        return false
    }

    // Returns true without doing anything when the drawer is not an MSSurfaceViewDrawer or draws
    // to a texture, so only plain surface drawers are primed. The priming call runs under
    // huanglongSurfacePrimeTimeoutMs, and a timeout is reported as false.
    private suspend fun primeHuanglongInteractiveSurfaceBuffers(): Boolean {
        val msSurfaceViewDrawer = surfaceViewWhiteboard.drawer as? MSSurfaceViewDrawer ?: return true
        if (msSurfaceViewDrawer.isTextureDrawingSurface()) return true

        Log.i(TAG, "huanglong interactive surface buffer priming start")
        val primed = withTimeoutOrNull(huanglongSurfacePrimeTimeoutMs) {
            primeHuanglongSurfaceBuffers(msSurfaceViewDrawer, this@WhiteboardFragment)
        } ?: false
        Log.i(TAG, "huanglong interactive surface buffer priming finish, success=$primed")
        return primed
    }

    private fun initPageTextView() {
    }

    private fun updatePageCounts() {
    }

    /**
     * 更新当前页码
     */
    private fun updateCurrentPageIndex() {
        mViewModel.updateCurrentPageIndex()
    }

    /**
     * 绑定页码UI
     */
    private fun bindPageTextView() {
        mViewModel.pageString.observe(viewLifecycleOwner) { pageStr ->
        }
    }

    // Note mode means a non-Normal board or a user who is not the Owner. An Owner on a Normal
    // board is the only case outside it.
    internal fun isNoteMode(): Boolean =
        whiteboardType != WhiteboardType.Normal ||
            mViewModel.userManager.currentUserInfo.roleType != RoleType.Owner


    // Phones hide the action bar entirely. Otherwise note mode shows the note tools, and also sets
    // select mode for Owners, who are in note mode only on non-Normal boards. Non-note mode shows
    // the select tools. Remote mode, the hidden clear item, the delegate and the default selection
    // apply in both cases.
    private fun initActionView() {
        if (deviceType == DeviceType.Phone) {
            mViewBind.actionView.noteMode()
            isNoteModeExpands = false
            mViewBind.actionView.visibility = View.GONE
            mViewBind.actionViewShadow.visibility = View.GONE
        } else {
            // Only the context is weakly held. The listener also receives the fragment directly.
            val weakContext = WeakReference<Context>(context)
            if (isNoteMode()) {
                mViewBind.actionView.noteMode()
                if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Owner)
                    mViewBind.actionView.isSelectMode = true
            } else
                mViewBind.actionView.selectMode()

            mViewBind.actionView.remoteMode()
            mViewBind.actionView.hideClearItem()
            mViewBind.actionView.setDelegate(InitActionViewListener(weakContext, this))
            mViewBind.actionView.initDefaultSelectItem()
        }
    }

    val isPhoneScreenMode get() = (deviceType == DeviceType.Phone)
    /**
     * 橡皮擦清除
     */
    private fun clearAll() {
        // Does nothing while the selected page reports clearing disabled. Self-only pages and
        // Participants clear their own content at once. Other roles pick the scope from a popup
        // whose action index goes through MSClearAllEnum.fromCode. Every clear also drops the
        // active selection.
        if (!mViewModel.isClearItemEnable) return
        if(mViewModel.isClearItemOnlySelf){
            mViewModel.clearAll(false,MSClearAllEnum.SELF_TYPE)
            cancelSelectStatus()
        } else if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Participant) {
            mViewModel.clearAll(false,MSClearAllEnum.SELF_TYPE)
            cancelSelectStatus()
        } else {
            if (popupViewHolder.clearAllPopup != null) return
            val ctx = context
            if (ctx != null) {
                val clearAllPopup = ClearPanelPopup(ctx)
                popupViewHolder.clearAllPopup = clearAllPopup
                clearAllPopup.setOnPopupDismissListener(object : PopupListener{
                    override fun onPopupDismissed() {
                        popupViewHolder.releaseAllPopup()
                    }
                    override fun onActionClick(index: Int) {
                        val clearAllEnum = MSClearAllEnum.fromCode(index)
                        mViewModel.clearAll(false,clearAllEnum)
                        cancelSelectStatus()
                    }
                })
                XPopup.Builder(ctx).offsetY(popupOffsetY)
                    .atView(mViewBind.actionView.getClearItem())
                    .asCustom(clearAllPopup)
                    .show()
            }
        }
    }

    /**
     * App 橡皮擦展开环岛选项
     */
    @SuppressLint("UnsafeOptInUsageError")
    internal fun showAppEraseClearPopup() {
        // Index 300 turns erasure on and index 301 turns it off, both at index 0, and each
        // persists the setting. Any other index is treated as a clear code, like the clear popup.
        if (popupViewHolder.eraseClearAppPopup != null) return
        val ctx = context
        if (ctx != null) {
            val eraseClearAppPopup = EraseClearAppPopup(ctx)
            popupViewHolder.eraseClearAppPopup = eraseClearAppPopup
            eraseClearAppPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }
                override fun onActionClick(index: Int) {
                    val data = PenThresSetting.get().thresHolderData
                    when (index) {
                        300 -> {
                            data?.setErasureOpen(0, true)
                            PenThresSetting.get().saveThresHolder()
                        }
                        301 -> {
                            data?.setErasureOpen(0, false)
                            PenThresSetting.get().saveThresHolder()
                        }
                        else->{
                            val clearAllEnum = MSClearAllEnum.fromCode(index)
                            mViewModel.clearAll(false,clearAllEnum)
                            cancelSelectStatus()
                        }
                    }
                }
            })
            // Bound after the popup is laid out, so the toggle reflects the setting current at
            // that moment.
            eraseClearAppPopup.post {
                val data = PenThresSetting.get().thresHolderData
                eraseClearAppPopup.bindState(data?.isErasureOpen(0) == true)
            }
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.getEraseItem())
                .asCustom(eraseClearAppPopup)
                .show()
        }

    }
    // Refused with a toast while another whiteboard operation is active. Its dismiss listener
    // clears only its own slot instead of calling releaseAllPopup.
    internal fun showScan2SaveDialog() {
        if (popupViewHolder.scan2SaveDialog != null) return
        if (mViewModel.getActiveOperation() != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.whiteboard_operation_busy)
            )
            return
        }
        val ctx = context
        if (ctx != null) {
            val scan2SaveDialog = Scan2SaveDialog(ctx, mViewModel)
            popupViewHolder.scan2SaveDialog = scan2SaveDialog
            scan2SaveDialog.setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    popupViewHolder.scan2SaveDialog = null
                }
            })
            XPopup.Builder(ctx).asCustom(scan2SaveDialog).show()
        }
    }

    internal fun showMarkerPenPanelPopup() {
    }

    /**
     * 形状弹出窗
     */
    internal fun showShapePanelPopup() {

        if (popupViewHolder.shapePanelPopup != null) return
        val ctx = context
        if (ctx != null) {
            val shapePanelPopup = ShapePanelPopup(ctx)
            popupViewHolder.shapePanelPopup = shapePanelPopup
            // The current shape settings and listeners are applied in a post, after the popup's
            // view is ready. Each listener gets this fragment so it can update the view model.
            shapePanelPopup.post {
                shapePanelPopup.setDarkMode(mViewModel.isDarkMode)
                shapePanelPopup.setShapeInfo(mViewModel.shapeType,
                    mViewModel.shapeTransparentType,
                    mViewModel.shapeColor,
                    mViewModel.shapeStrokeWidth)
                shapePanelPopup.setDelegate(ShapePanelTypeListener(this@WhiteboardFragment))
                shapePanelPopup.setStrokeViewDelegate(ShapePanelStrokeListener(this@WhiteboardFragment))
                shapePanelPopup.setColorViewDelegate(ShapePanelColorListener(this@WhiteboardFragment, shapePanelPopup))
            }
            shapePanelPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    // The view model's shape tool props are updated before the slots are cleared,
                    // so the next shape drawn uses the choices made in the panel.
                    mViewModel.updateShapeToolProps()
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.getShapeItem())
                .asCustom(shapePanelPopup)
                .show()
        }
    }

    internal fun showLinePanelPopup() {

        val ctx = context
        if (ctx != null) {
            // The context check comes before the slot check here, which has the same effect as the
            // other panels: a second open is ignored.
            if (popupViewHolder.linePanelPopup != null) return
            val linePanelPopup = LinePanelPopup(ctx)
            popupViewHolder.linePanelPopup = linePanelPopup
            // Like the shape panel, its state and delegates are set after layout. Unlike the shape
            // panel, dismissing does not push tool props.
            linePanelPopup.post {
                linePanelPopup.setLineInfo(mViewModel.lineType, mViewModel.lineStrokeWidth, mViewModel.lineColor)
                linePanelPopup.setDarkMode(mViewModel.isDarkMode)
                linePanelPopup.setDelegate(LineTypeSelectionListener(this@WhiteboardFragment))
                linePanelPopup.setStrokeViewDelegate(LineStrokeWidthListener(this@WhiteboardFragment))
                linePanelPopup.setColorViewDelegate(LineColorListener(this@WhiteboardFragment, linePanelPopup))
            }
            linePanelPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {

                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.getLineItem())
                .asCustom(linePanelPopup)
                .show()
        }
    }

    internal fun showColorWheelPopup(attachView: View, type: Int) {
        if (popupViewHolder.colorWheelPopup != null) return
        val ctx = context
        if (ctx != null) {
            val colorWheelPopup = ColorWheelPopup(ctx)
            popupViewHolder.colorWheelPopup = colorWheelPopup
            // The slot is cleared only if it still holds this instance, so dismissing an older
            // wheel cannot unregister a newer one. type is passed to ColorWheelSelectionListener
            // to route the chosen color.
            colorWheelPopup.setOnColorWheelDismissedListener {
                if (popupViewHolder.colorWheelPopup === colorWheelPopup)
                    popupViewHolder.colorWheelPopup = null
            }
            colorWheelPopup.setOnColorSelectedListener(ColorWheelSelectionListener(type, this))
            XPopup.Builder(ctx).atView(attachView).asCustom(colorWheelPopup).show()
        }
    }


    /**
     * 更多弹出窗
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun showSettingsPopup() {
        val ctx = context
        if (ctx != null) {
            val settingPopup = SettingsPopup(ctx)
            settingPopup.setPenCalibrationEnabled(false)
            settingPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {

                }
                override fun onActionClick(index: Int) {
                    // Only index 0 has an effect: it opens the background selector on the main
                    // thread. Other indices are ignored, and this popup is not tracked in
                    // popupViewHolder.
                    when (index) {
                        0 -> GlobalScope.launch {
                            withContext(Dispatchers.Main) {
                                showBgSelectPopup()
                            }
                        }
                    }
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.getSettingsItem())
                .asCustom(settingPopup)
                .show()
        }
    }

    /**
     * 背景模板选择
     */
    internal fun showBgSelectPopup() {
        val ctx = context
        if (ctx != null) {
            if (popupViewHolder.backgroundSelectPopup != null) return
            val curPage = mViewModel.pageManager.selectedPage
            // Preselects 0 for a dot background in the dark color and 1 for any other dot color.
            // Non-dot backgrounds also default to 0.
            var selectedIndex = 0
            if (curPage.background.type == WBBgType.DOT_TYPE && curPage.background is DotDrawable) {
                val bgColor = (curPage.background as DotDrawable).bgColor
                selectedIndex = if (bgColor == ColorConstants.darkBgColor) {
                    0
                } else {
                    1
                }
            }
            val bgSelectedPopup = BackgroundSelectPopup(ctx, selectedIndex)
            popupViewHolder.backgroundSelectPopup = bgSelectedPopup
            bgSelectedPopup.setOnPopupDismissListener(object : PopupListener{
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                    // Always applies a dot background, passing true for index 0 and false
                    // otherwise. Status goes to remote only when the view model reports a change.
                    val result = mViewModel.setPageBackgroundDrawable(
                        mViewModel.selectedPageIndex,
                        WBBgType.DOT_TYPE,
                        0 == index
                    )
                    if(result){
                        mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                    }
                }
            })
            XPopup.Builder(ctx).offsetY(popupOffsetY)
                .atView(mViewBind.actionView.getSettingsItem())
                .asCustom(bgSelectedPopup)
                .show()
        }
    }



    internal fun showBgSelectPopup02() {
        val context = context ?: return
        if (popupViewHolder.backgroundSelectPopup02 != null) {
            return
        }
        val backgroundSelectedPopup = BackgroundSelectPopup02(
            context,
            mViewModel.backgroundColor,
            mViewModel.bgDrawableType,
            mViewModel.picBgDownloadUrl
        )
        popupViewHolder.backgroundSelectPopup02 = backgroundSelectedPopup

        backgroundSelectedPopup.setOnPopupDismissListener(object : PopupListener {
            override fun onPopupDismissed() {
                popupViewHolder.releaseAllPopup()
            }

            override fun onActionClick(index: Int) {
            }
        })

        backgroundSelectedPopup.setBackgroundSelectedPopupListener(object : BackgroundSelectedPopupListener {
            override fun onAddCustomImageRequested() {
                super.onAddCustomImageRequested()
            }

            override fun onCustomPicClicked(model: CustomWhiteboardBGPicModel) {
                super.onCustomPicClicked(model)
            }

            override fun onCustomPicDeleted(model: CustomWhiteboardBGPicModel) {
                super.onCustomPicDeleted(model)
            }

            // Picture items go through setUrl4Background, which sends status in its completion
            // callback. Color and pattern items each keep the other current value and send status
            // only on success. The custom-picture callbacks just call the interface defaults.
            override fun onPicItemClicked(model: WhiteboardBGPicModel) {
                mViewModel.setUrl4Background(model.originalUrl, context) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }

            override fun onColorItemClicked(colorInt: Int) {
                val selectedPageIndex = mViewModel.selectedPageIndex
                var hasSuccess = mViewModel.setPageBackgroundDrawable02(
                    selectedPageIndex,
                    mViewModel.bgDrawableType,
                    colorInt
                )
                if (hasSuccess) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }

            override fun onPatternItemClicked(type: Int) {
                val selectedPageIndex = mViewModel.selectedPageIndex
                var hasSuccess = mViewModel.setPageBackgroundDrawable02(
                    selectedPageIndex,
                    type,
                    mViewModel.backgroundColor
                )
                if (hasSuccess) {
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }
        })

        XPopup.Builder(context)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionView.getSettingsItem())
            .asCustom(backgroundSelectedPopup)
            .show()
    }

    internal fun undo() {
        mViewModel.undo()
    }

    internal fun redo() {
        mViewModel.redo()
    }

    private fun exitWhiteboard() {

    }

    internal fun showPenPanel() {
        val context = context ?: return
        if (popupViewHolder.penPanelPopup != null) {
            return
        }
        val penPanelPopup = PenPanelPopup(context)
        popupViewHolder.penPanelPopup = penPanelPopup
        penPanelPopup.post {
            penPanelPopup.setPenInfo(
                mViewModel.penType,
                mViewModel.penStrokeWidth,
                mViewModel.penColor
            )
            penPanelPopup.setDarkMode(mViewModel.isDarkMode)
            penPanelPopup.setStrokeViewDelegate(PenStrokeWidthListener(this@WhiteboardFragment))
            penPanelPopup.setColorViewDelegate(PenColorListener(this@WhiteboardFragment, penPanelPopup))
            penPanelPopup.setOnPopupDismissListener(PenPanelPopupListener(this@WhiteboardFragment))
        }

        // Example: if the pen item is at screen x 240 and xm12 resolves to 24 px, offsetX is 216
        // and the popup is shifted 216 px left of the pen item.
        val location = IntArray(2)
        mViewBind.actionView.getPenItem().getLocationOnScreen(location) // 获取在屏幕中的位置
        val penView2width = location[0]
        val offsetX = penView2width - context.resources.getDimension(R.dimen.xm12).toInt()
        XPopup.Builder(context)
            .offsetX(-offsetX)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionView.getPenItem())
            .asCustom(penPanelPopup)
            .show()
    }

    // Not tracked in popupViewHolder, so repeated taps can open several. Its listener is empty,
    // and its toggles are bound after layout from the big-pen and index-0 erasure settings.
    private fun showErasePanel() {
        val context = context
        if (context != null) {
            val erasePanelPopup = ErasePanelPopup(
                context,
                false,
                R.dimen.xm150
            )
            erasePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {

                }

                override fun onActionClick(index: Int) {
                }
            })
            erasePanelPopup.post {
                val m = PenThresSetting.get().getThresHolderData()
                erasePanelPopup.bindState(m?.isBigPenErasureOpen() == true, m?.isErasureOpen(0) == true)
            }
            XPopup.Builder(context)
                .atView(mViewBind.actionView.getEraseItem())
                .asCustom(erasePanelPopup)
                .show()
        }
    }

    internal fun addPage() {
        // At the page limit only a toast is shown. Status goes to remote only when createNewPage
        // returns a page, and the new-page and page-list items are refreshed either way.
        if (mViewModel.pageManager.getPageCount() == mViewModel.maxPageCount) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.new_page_max_tips)
            )
            return
        }

        val fPage: MSPage? = mViewModel.createNewPage()
        if (null != fPage) {
            mViewModel.sendWBStatusDataAsync(this@WhiteboardFragment.surfaceViewWhiteboard)
        }
        updateNewPageItem()
        updatePageListText()
    }

    internal fun goPrePage() {
        mViewModel.goPrePage()
    }

    internal fun goNextPage() {
        mViewModel.goNextPage()
    }

    internal fun updatePageListText() {
        if (!isViewModelReady()) {
            return
        }
        val currentPage = mViewModel.pageManager.getSelectedPageIndex() + 1
        val pageCount = mViewModel.pageManager.getPageCount()
        // The page list item is disabled only for a single page. Page 1 of 1 disables it, while
        // page 1 of 2 enables it and passes 1 and 2.
        val disableFlag: Boolean = currentPage == 1 && pageCount == 1
        Log.e(TAG, "打印一下 updatePageListText -> $disableFlag")
        _binding?.let {
            it.actionView.updatePageListItem(!disableFlag, currentPage, pageCount)
        }
    }

    private fun updateNewPageItem() {
        if (!isViewModelReady()) {
            return
        }
        // The new-page item is disabled exactly when the page count equals maxPageCount.
        val enableFlag = mViewModel.pageManager.getPageCount() != mViewModel.maxPageCount
        _binding?.let {
            it.actionView.updateNewPageItem(enableFlag)
        }
    }

    private fun showDeleteCheckPopup(
        attachView: View,
        index: Int,
        snapshotAdapter: SnapshotAdapter
    ) {
        val context = context ?: return
        val delCheckPopup = PageDelCheckPopup(context)
        delCheckPopup.setOnPopupListener(object : PopupListener {
            override fun onPopupDismissed() {
                popupViewHolder.releaseAllPopup()
            }

            override fun onActionClick(tIndex: Int) {
                // Index 1 confirms. The page is deleted, remote is updated, the adapter drops the
                // item and the thumbnail popup closes before the page items refresh. Failures from
                // show() are caught and printed.
                if (tIndex == 1) {
                    mViewModel.deletePage(index)
                    mViewModel.sendWBStatusDataAsync(this@WhiteboardFragment.surfaceViewWhiteboard)

                    snapshotAdapter.removeItem(index)
                    popupViewHolder.thumbPopup?.dismiss()
                    popupViewHolder.releaseAllPopup()
                    updatePageListText()
                    updateNewPageItem()
                }
            }
        })
        try {
            delCheckPopup.show(attachView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun showPageThumbPopup() {
        // Skipped when there is one page and refused while another operation runs. Any active
        // gesture is stopped before the popup opens.
        if (mViewModel.pageManager.getPageCount() == 1) {
            return
        }
        if (mViewModel.getActiveOperation() != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.whiteboard_operation_busy)
            )
            return
        }
        mViewModel.stopActiveGesture()
        val context = context ?: return
        if (popupViewHolder.thumbPopup != null) {
            return
        }
        val pageThumbPopup = PageThumbPopup(context, mViewModel)
        popupViewHolder.thumbPopup = pageThumbPopup
        // The dismiss listener keeps only a weak reference to the context. If the context has been
        // collected, clearing the thumb slot is skipped.
        val contextWeakRef = WeakReference(context)
        pageThumbPopup.setOnPopupDismissListener(PageThumbPopupListener(contextWeakRef, this))
        pageThumbPopup.setPageDelCheckPopupListener(object : PageDelCheckPopupListener {
            override fun onDeleteClicked(
                clickedView: View,
                index: Int,
                snapshotAdapter: SnapshotAdapter
            ) {
                showDeleteCheckPopup(clickedView, index, snapshotAdapter)
            }
        })
        try {
            pageThumbPopup.show(mViewBind.actionView.getPageListItem())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun showDelPageDialog(deletePageIndex: Int) {
        val context = context ?: return
        val seldomUsage = SimpleTextDialog(context)
        seldomUsage.setOnPopupDismissListener(object : PopupListener {
            override fun onPopupDismissed() {

            }

            override fun onActionClick(index: Int) {
                // Index 1 confirms the deletion. Any other action leaves the page untouched.
                if (index == 1) {
                    mViewModel.deletePage(deletePageIndex)
                    mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
                }
            }
        })
        XPopup.Builder(context)
            .asCustom(seldomUsage)
            .show()
    }

    internal fun showMorePopupView() {

    }

    private fun showSaveDialog() {
        val context = context ?: return
        val outputDialog = FileOutputDialog(context)
        XPopup.Builder(context)
            .asCustom(outputDialog)
            .show()
    }

    private fun showBgSelectedDialog(moreActionPopup: MoreActionPopup) {
    }

    private fun showSendEmailDialog() {
        val context = context ?: return
        val sendEmailDialog = SendEmailDialog(context)
        XPopup.Builder(context)
            .asCustom(sendEmailDialog)
            .show()
    }

    // After a page manager swap the drawer drops the selection, re-lays itself out, resizes its
    // canvas and forces a toolbar state refresh. The page items refresh even when the drawer is a
    // different type.
    override fun onPageManagerChange(
        oldPageManager: MSPageManager?,
        newPageManager: MSPageManager?
    ) {
        Log.i(TAG, "onPageManagerChange")
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageManagerChange skip, whiteboard callback not ready")
            return
        }
        val drawer = surfaceViewWhiteboard.getDrawer()
        if (drawer != null) {
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                drawer.cancelSelectStatus()
                drawer.relayoutDrawer()
                drawer.updateCanvasSize()
                drawer.updateClearItemStatus()
                drawer.updateUndoRedoItemStatusByForce()

                mViewModel.changeAutoColorByBgType()
            }
        }
        updateNewPageItem()
        updatePageListText()
    }

    override fun onWBStatusInitial() {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWBStatusInitial skip, whiteboard callback not ready")
            return
        }
        // Only the Owner publishes. The current drawer size is recorded as the remote origin size,
        // then the canvas size and full status are sent.
        if (mViewModel.userManager.currentUserInfo.roleType == RoleType.Owner) {
            GlobalDataManager.getInstance().setRemoteOriginDrawerWidth(GlobalDataManager.getInstance().getDrawerWidth())
            GlobalDataManager.getInstance().setRemoteOriginDrawerHeight(GlobalDataManager.getInstance().getDrawerHeight())
            mViewModel.sendWBCanvasSizeAsync(surfaceViewWhiteboard)
            mViewModel.sendWBStatusDataAsync(surfaceViewWhiteboard)
        }
    }

    override fun onGestureStateChange(oldState: Int, newState: Int) {

    }

    override fun onPageCreated(page: MSPage?) {
        Log.i(TAG, "onPageCreated")

    }

    override fun onPageDeleted(page: MSPage?) {
        Log.i(TAG, "onPageDeleted")
    }


    // The latch is set before any work, so a re-entrant call is only logged. Each step has its own
    // runCatching so a failure is logged and later steps still run: leave the whiteboard, release
    // user resources, cancel requests, then release the surface.
    private fun safeShutdownWhiteboard(reason: String) {
        if (hasShutdown) {
            Log.i(TAG, "safeShutdownWhiteboard skip duplicate, reason=$reason")
            return
        }
        hasShutdown = true

        if (isViewModelReady()) {
            runCatching { mViewModel.marsManager.leaveWhiteboard() }
                .onFailure { Log.e(TAG, "leaveWhiteboard failed, reason=$reason", it) }

            runCatching { mViewModel.userManager.releaseResource() }
                .onFailure { Log.e(TAG, "release user resource failed, reason=$reason", it) }

            runCatching { mViewModel.whiteboardRepository.cancelRequest() }
                .onFailure { Log.e(TAG, "cancel whiteboard request failed, reason=$reason", it) }
        } else {
            Log.i(TAG, "safeShutdownWhiteboard skip viewModel release, mViewModel not ready, reason=$reason")
        }

        if (::surfaceViewWhiteboard.isInitialized) {
            runCatching { surfaceViewWhiteboard.releaseResource() }
                .onFailure { Log.e(TAG, "release surface resource failed, reason=$reason", it) }
        } else {
            Log.i(TAG, "safeShutdownWhiteboard skip surface release, surface not ready, reason=$reason")
        }
    }

    override fun onPageSelected(page1: MSPage?, page2: MSPage?) {
        Log.i(TAG, "onPageSelected")
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageSelected skip, whiteboard callback not ready")
            return
        }

        // Refreshes only the clear and undo/redo state and the automatic color for the newly
        // selected page.
        surfaceViewWhiteboard.getDrawer()?.let { it ->
            (it as? MSAbstraceSurfaceViewDrawer)?.let {
                it.updateClearItemStatus()
                it.updateUndoRedoItemStatusByForce()
                mViewModel.changeAutoColorByBgType()
            }
        }
    }

    override fun onPageScaleChange(page: MSPage) {
    }

    override fun onPicLoadSuccess(msGraphic: MSGraphic) {
    }

    override fun onPicLoadFailed(msGraphic: MSGraphic, failResultString: String) {
    }

    override fun onPicLoadRemoved(msGraphic: MSGraphic) {
    }

    override fun onPageCreatedAfterDeleteLastPage(newPage: MSPage) {

    }

    override fun onPageRedoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageRedoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageRedoEnable page 为空")
            return
        }
        // Events for pages other than the selected one are ignored, so a page in the background
        // cannot change the toolbar. The undo and clear handlers below apply the same checks.
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageRedoEnable page 和 selectedPage不是同一个对象")
            return
        }

        _binding?.actionView?.setRedoItemEnable(enable)
    }

    override fun onPageUndoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageUndoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageUndoEnable page 为空")
            return
        }
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageUndoEnable page 和 selectedPage不是同一个对象")
            return
        }

        _binding?.actionView?.setUndoItemEnable(enable)
    }

    override fun onPageClearEnable(page: MSPage?, enable: Boolean, isOnlySelf: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageClearEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageClearEnable page 为空")
            return
        }
        if (page != mViewModel.pageManager.getSelectedPage()) {
            Log.e(TAG, "onPageClearEnable page 和 selectedPage不是同一个对象")
            return
        }

        Log.i(TAG, "onPageClearEnable enable -> $enable, isOnlySelf -> $isOnlySelf")
        // Also stores the flags in the view model, where clearAll reads them to choose between
        // clearing right away and showing the scope popup.
        mViewModel.isClearItemEnable = enable
        mViewModel.isClearItemOnlySelf = isOnlySelf

        _binding?.actionView?.setClearItemEnable(enable, isOnlySelf)
    }

    override fun onSendAction2Remote(page: MSPage?, action: MSAction?, timeStamp: Long) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onSendAction2Remote skip, mViewModel not ready")
            return
        }
        if (action == null) {
            return
        }
        if (page == null) {
            return
        }

        // Only actions on the selected page are sent to remote, together with their timestamp.
        if (page == mViewModel.pageManager.getSelectedPage()) {
            mViewModel.sendActionDataAsync(action, timeStamp)
        }
    }

    override fun setInfo(
        ownerMzNumber: String,
        sid: String,
        nickName: String,
        mzNumber: String,
        roleType: RoleType
    ) {
        // Runs in initView before the whiteboard is built. A second call before then replaces the
        // first.
        onViewCreatedCallback4UserInfo = {
            mViewModel.userManager.setCurrentUserInfo(nickName, mzNumber, roleType, sid, ownerMzNumber)
            mViewModel.userManager.setCurrentUserInfo(requireContext())
            mViewModel.updateProps()
            mViewModel.marsManager.infoModel = mViewModel.userManager.getCurrentUserInfo()
        }
    }

    // Goes through mViewBind. getSurfaceViewOrNull reads _binding instead and returns null after
    // the view is destroyed, which is why deferred work uses it.
    fun getSurfaceView(): View {
        val surface = if (whiteboardType == WhiteboardType.Normal) {
            mViewBind.surfaceViewSurface
        } else {
            mViewBind.surfaceViewTexture
        }
        return surface
    }

    private fun getSurfaceViewOrNull(): View? {
        val binding = _binding ?: return null
        return if (whiteboardType == WhiteboardType.Normal) {
            binding.surfaceViewSurface
        } else {
            binding.surfaceViewTexture
        }
    }

    fun cancelSelectStatus() {
        surfaceViewWhiteboard.getDrawer()?.let {
            (it as? MSAbstraceSurfaceViewDrawer)?.cancelSelectStatus()
        }
    }

    override fun setWhiteboardType(whiteboardType: WhiteboardType) {
        // Also sets the global default background: dots for Normal, transparent for Screen. Other
        // types leave it unchanged. This must come before initView.
        this.whiteboardType = whiteboardType
        Log.i(TAG, "setWhiteboardType 打印 -> $whiteboardType")
        when (whiteboardType) {
            WhiteboardType.Normal -> {
                DefaultBackgroundConfig.setBackgroundDrawable(DotDrawable())
            }
            WhiteboardType.Screen -> {
                DefaultBackgroundConfig.setBackgroundDrawable(TransparentDrawable())
            }
            else -> {

            }

        }
    }

    override fun setDeviceType(deviceType: DeviceType) {
        this.deviceType = deviceType
        // Copies Rooms and Phone into GlobalDataManager. Other values change only the local field.
        when (deviceType) {
            DeviceType.Rooms -> {
                GlobalDataManager.getInstance().deviceType = MSDeviceType.Rooms
            }
            DeviceType.Phone -> {
                GlobalDataManager.getInstance().deviceType = MSDeviceType.Phone
            }
            else -> {

            }
        }
    }

    override fun setLonglinkSvrAddr(ports: Array<Int>, hosts: String) {
        // The ports are copied into a new list when the closure runs in initView.
        onViewCreatedCallback4LongLink = {
            mViewModel.longLinkPorts = arrayListOf(*ports)
            mViewModel.linkAddr = hosts
        }
    }

    override fun setShortlinkSvrAddr(port: Int) {
        onViewCreatedCallback4ShortLink = {
            mViewModel.shortLinkPort = port
        }
    }

    override fun startConnect() {
        Log.i(TAG, "startConnect 被调用 $whiteboardType")
        Log.i(TAG, "onViewCreatedCallback4StartConnect 被赋值1 -> 打印一下 类型 -> $whiteboardType")
        // whiteboardType is captured now, so a later setWhiteboardType does not change the type
        // given to the connection manager.
        val type = whiteboardType
        onViewCreatedCallback4StartConnect = {
            Log.i(TAG, "onViewCreatedCallback4StartConnect 被赋值 -> 打印一下 类型 -> $type")
            mViewModel.marsManager.whiteboardType = type
            mViewModel.startConnect()
        }
    }

    override fun shutdownWhiteboard() {
        Log.i(TAG, "shutdownWhiteboard !!!!")
        // Uses the same run-once latch as onDestroy, so calling this first turns the shutdown in
        // onDestroy into a logged no-op.
        safeShutdownWhiteboard("api_call")
    }

    override fun toggleCommentaryPermission(isEnable: Boolean) {
        TODO("Not yet implemented")
    }

    override fun isAnnotationEnabled(): Boolean {
        return isNoteModeExpands
    }

    override fun loadWBDataFromLocal(path: Uri) {
        // Unlike startConnect, whiteboardType is read when the closure runs, and initView skips
        // connecting whenever this closure exists.
        onLoadDataFromLocalWhiteboard = {
            mViewModel.marsManager.whiteboardType = whiteboardType
            mViewModel.loadDataFromLocalWhiteboard(path)
        }
    }

    fun loadWBDataFromLocalTest(testString: String) {
        onLoadDataFromLocalWhiteboard = {
            mViewModel.marsManager.whiteboardType = whiteboardType
            mViewModel.loadDataFromLocalWhiteboard4Test(testString)
        }
    }

    override fun gestureDispatcherDidGenerate(msGestureDispatcher: MSGestureDispatcher) {
        if (!isWhiteboardCallbackReady()) {
            return
        }
        surfaceViewWhiteboard.setGestureDispatcher(msGestureDispatcher)
    }



    override fun onServerConnectStatus(status: MarsServerStatus) {
        Log.i(TAG, "onServerConnectStatus 状态 -> $status")
        // Screen boards disable annotation and hold a blank guarded HUD during the connect and
        // data phases, while other boards show a message per phase. Success refreshes the page
        // items and re-enables annotation. Disconnect and failure dismiss the HUD and show a
        // toast. Exceptions are logged instead of thrown.
        _binding?.let { binding ->
            try {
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
        // Reports false instead of throwing when the board is not built or its readiness check
        // fails.
        if (!isWhiteboardCallbackReady()) return false
        return try {
            surfaceViewWhiteboard.isWhiteboardReady()
        } catch (throwable: Throwable) {
            false
        }
    }

    // Order: stop the old thumbnail generator, size the new manager to the current drawer, hand it
    // to the whiteboard, move the page listener, refresh the selected page's action state, then
    // resize each page and queue its thumbnail.
    override fun onPageManagerChangedFromHistoryData(msPageManager: MSPageManager) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onPageManagerChangedFromHistoryData skip, whiteboard callback not ready")
            return
        }
        // 停止viewmodel管理的前一个pagemanager thumbnail generator
        mViewModel.pageManager.getPageThumbnailGenerator().stop()

        msPageManager.setThumbnailCacheRoot(mViewModel.cacheThumbnailDir)

        val pageWidth = surfaceViewWhiteboard.drawer.getWidth()
        val pageHeight = surfaceViewWhiteboard.drawer.getHeight()
        msPageManager.setPageSize(pageWidth, pageHeight)

        // 设置会sdk管理的pageManager
        surfaceViewWhiteboard.setPageManager(msPageManager)


        // The first removal targets the old manager and any error is ignored. After the swap,
        // removing and then adding on the new manager prevents a duplicate registration.
        try {
            mViewModel.pageManager.removePageListener(this)
        } catch (e: Throwable) {

        }
        // 设置viewmodel管理的pageManager
        mViewModel.pageManager = msPageManager
        mViewModel.updateThumbnailCallback()

        mViewModel.pageManager.removePageListener(this)
        mViewModel.pageManager.addPageListener(this)

        mViewModel.pageManager.getSelectedPage()?.apply {
            getActionManager()?.forceUpdateActionStatus()
        }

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
            // Toolbar state refreshes right away, while the redraw of the selected page waits 800
            // ms in the view lifecycle scope. The redraw is dropped if callbacks stop being ready
            // in the meantime.
            launchInViewLifecycle {
                delay(800)
                if (!isWhiteboardCallbackReady()) {
                    Log.w(TAG, "onWhiteboardRedraw delayed skip, whiteboard callback not ready")
                    return@launchInViewLifecycle
                }
                drawer.reDrawer(mViewModel.pageManager.getSelectedPage())
            }
            drawer.updateClearItemStatus()
            drawer.updateUndoRedoItemStatusByForce()
            mViewModel.changeAutoColorByBgType()
        }
        updateNewPageItem()
        updatePageListText()
    }

    // Uses the same aspect fit as onConfigurationChanged, but applies the layout change on the
    // main thread. Any bail-out there raises the size flag so waiters are not left polling.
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
        val widthWindowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val widthPoint = Point()
        widthWindowManager.defaultDisplay.getRealSize(widthPoint)
        val screenWidth = widthPoint.x

        // 屏幕真实高度
        val heightWindowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val heightPoint = Point()
        heightWindowManager.defaultDisplay.getRealSize(heightPoint)
        val screenHeight = heightPoint.y

        // 按远端宽高比在屏幕内等比缩放
        val remoteRatio = remoteWidth.toFloat() / remoteHeight
        val screenRatio = screenWidth.toFloat() / screenHeight
        // Example: a remote 1600x1200 board (1.33) on a 2000x1200 display (1.67) takes the second
        // branch: 1200 * 1.33 = 1600 by 1200, which fills the full height.
        val (width, height) = if (remoteRatio > screenRatio) {
            Pair(screenWidth, (screenWidth / remoteRatio).toInt())
        } else {
            Pair((screenHeight * remoteRatio).toInt(), screenHeight)
        }

        val localWidth = surfaceViewWhiteboard.drawer.getWidth()
        val localHeight = surfaceViewWhiteboard.drawer.getHeight()

        val lastIsPortrait = GlobalDataManager.getInstance().getIsPortrait()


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
            // Returns before lowering the size flag if the view is already gone, so the flag is
            // never left lowered without a pending change.
            if (getSurfaceViewOrNull() == null) {
                Log.w(TAG, "updateCanvas skip, binding is destroyed")
                return
            }
            if (globalDataManager.isSizeReady()) {
                Log.i(TAG, "isSizeReady 改为false 等待 chagned里边再设置为true")
                globalDataManager.setSizeReady(false)
            }

            Log.d(TAG, "Before setting width and height")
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
        // Leaves screen mode, resizes the board, then passes the remote size to
        // waitForSizeThenRefresh on IO, off the main thread.
        globalDataManager.setIsScreenMode(false)

        // 接收到画布尺寸更新时，自适应画布
        updateCanvas(size)
        launchInViewLifecycle(Dispatchers.IO) {
            Log.i(
                TAG,
                "onWhiteboardCanvasUpdated 远端宽 -> $remoteWidth 远端高 -> $remoteHeight isSizeReady -> ${globalDataManager.isSizeReady()}"
            )
            waitForSizeThenRefresh(globalDataManager, this@WhiteboardFragment, remoteWidth, remoteHeight)
        }
    }


    override fun onWhiteboardCanvasUpdated4ScreenMode(size: Size, byForce: Boolean) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onWhiteboardCanvasUpdated4ScreenMode skip, whiteboard callback not ready")
            return
        }

        val remoteWidth = size.width
        val remoteHeight = size.height
        val globalDataManager = GlobalDataManager.getInstance()
        globalDataManager.setIsScreenMode(true)

        val metrics = resources.displayMetrics
        // isPortrait is read before updateCanvas and stored at the end, the same value
        // updateCanvas itself records.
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
            launchInViewLifecycle(Dispatchers.IO) { waitForCanvasSizeThenApply(globalDataManager, this@WhiteboardFragment, remoteWidth, remoteHeight) }
        }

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
        if (!isFragmentViewAlive) {
            return
        }
        // Refreshes the snapshots only while the thumbnail popup is open. With no popup, the new
        // thumbnails are picked up the next time one opens.
        if (popupViewHolder?.thumbPopup != null) {
            popupViewHolder?.thumbPopup?.refreshSnapshots()
        }
    }

    override fun onVersionConflict(map: Map<String, Any>) {
        if (!isWhiteboardCallbackReady()) {
            Log.w(TAG, "onVersionConflict skip, whiteboard callback not ready")
            return
        }

        // A remote value below the local productID shows one message and a higher value shows the
        // other. Equal values, a non-Int value or a missing profile show nothing. Example: remote
        // 3 against local 5 shows wb_version_conflict_02.
        val versionDifferent = map["versionDifferent"]
        if (versionDifferent is Int) {
            if (mViewModel.profile != null) {
                val localProductID = mViewModel.profile!!.productID()
                if (versionDifferent < localProductID) {
                    Toaster.showToastCenter(requireContext(), getString(R.string.wb_version_conflict_02))
                } else if (versionDifferent > localProductID) {
                    Toaster.showToastCenter(requireContext(), getString(R.string.wb_version_conflict_01))
                }
            }
        }
    }

    override fun onLaserPenAction(event: LaserMouseMoveEvent) {
        _binding?.let {
            // An inactive event tears down the consumer and hides the laser view. The next active
            // event creates a new consumer sized to the board's layout params and connects its
            // active and inactive callbacks to the host.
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
        // Only Screen boards respond, and never while the note area is expanded, so the bar cannot
        // be hidden during annotation.
        if (whiteboardType != WhiteboardType.Screen) {
            return
        }
        if (isNoteModeExpands) {
            return
        }
        _binding?.let {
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
        // Captures the board's layout rect on the main thread at the start of a transform, unless
        // one is already captured.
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
        // Capture is tried again here in case startTransform was skipped or the view had no size
        // at that time.
        if (!hasBoardInitialRect) {
            captureBoardInitialRectsIfNeeded()
        }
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
        boardDisplayMatrix.reset()
        boardInitialParentRect.setEmpty()
        boardCurrentRect.setEmpty()
        hasBoardInitialRect = false
        // The fields reset on the calling thread, while the view reset is posted to the main
        // thread and skipped if the view is gone.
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

    // Uses left, top, right and bottom, the layout position in the parent, which scale and
    // translation properties do not change. The rect therefore stays the untransformed reference
    // across updates.
    private fun captureBoardInitialRectsIfNeeded() {
        if (hasBoardInitialRect) {
            return
        }

        val boardView = getSurfaceViewOrNull() ?: return
        if (boardView.width <= 0 || boardView.height <= 0) {
            Log.w(TAG, "captureBoardInitialRectsIfNeeded skip, invalid board view size")
            return
        }
        boardInitialParentRect.set(
            boardView.left.toFloat(),
            boardView.top.toFloat(),
            boardView.right.toFloat(),
            boardView.bottom.toFloat()
        )
        hasBoardInitialRect = true
    }

    private fun syncBoardTransformFromRect() {
        val initialWidth = boardInitialParentRect.width()
        val initialHeight = boardInitialParentRect.height()
        val currentWidth = boardCurrentRect.width()
        val currentHeight = boardCurrentRect.height()
        if (initialWidth <= 0f || initialHeight <= 0f || currentWidth <= 0f || currentHeight <= 0f) {
            Log.w(TAG, "syncBoardTransformFromRect skip, invalid rects initial=$boardInitialParentRect current=$boardCurrentRect")
            return
        }

        // Example: an initial rect (0,0)-(1000,600) and a video rect (100,50)-(600,350) give a
        // scale of 0.5 on both axes and a translation of (100,50).
        val scaleX = currentWidth / initialWidth
        val scaleY = currentHeight / initialHeight
        val translateX = boardCurrentRect.left - boardInitialParentRect.left
        val translateY = boardCurrentRect.top - boardInitialParentRect.top

        // The matrix records the same scale-then-translate mapping. Only the view properties set
        // below change what is displayed.
        boardDisplayMatrix.reset()
        boardDisplayMatrix.setScale(scaleX, scaleY)
        boardDisplayMatrix.postTranslate(translateX, translateY)

        MainThread.runOnMainThread {
            if (!isFragmentViewAlive) {
                return@runOnMainThread
            }
            val boardView = getSurfaceViewOrNull() ?: return@runOnMainThread
            // The pivot at 0,0 makes scaling happen about the top-left corner, so the translation
            // alone places that corner at the video rect's origin, matching the matrix order.
            boardView.pivotX = 0f
            boardView.pivotY = 0f
            boardView.scaleX = scaleX
            boardView.scaleY = scaleY
            boardView.translationX = translateX
            boardView.translationY = translateY
        }
    }
}
