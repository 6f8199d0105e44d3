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

class WhiteboardFragment : BaseFragment<WhiteboardViewModel,FragmentWhiteboardBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWBFragmentInterface, IWhiteboardViewModelListener
    , IWBFragmentInterface4ScreenMode, IWBFragment4PhoneScreenMode {

    companion object{
        private const val INTERACTIVE_PALM_ERASURE_THRESHOLD = 60.0f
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

    private var dataLoadingHudMessage: String? = null
    private var huanglongStartupGuardActive = false
    internal var huanglongDataLoadingActive = false
    private var isFragmentViewAlive = false

    private var delegate: IWBStatusListener? = null
    private var hasBoardInitialRect = false
    private var hasShutdown = false
    private var huanglongDelayedReleaseExperimentEnabled = false
    private var huanglongDelayedSamePageRebuildExperimentEnabled = false
    private var huanglongDisableFullDirtyConvergenceExperimentEnabled = false
    private var huanglongStartupExactPageChangeRenderExperimentEnabled = false
    private var huanglongStartupPageLifecycleNormalizationExperimentEnabled = false
    var isPause = false
    private var laserMouseEventConsumer: LaserMouseEventConsumer? = null
    private var onLoadDataFromLocalWhiteboard: (() -> Unit)? = null
    private var onViewCreatedCallback4LongLink: (() -> Unit)? = null
    private var onViewCreatedCallback4ShortLink: (() -> Unit)? = null
    private var onViewCreatedCallback4StartConnect: (() -> Unit)? = null
    private var onViewCreatedCallback4UserInfo: (() -> Unit)? = null
    private var popupOffsetY: Int = 0
    private var selectedGraphicControllerRegistered = false

    internal val popupViewHolder = PopupViewHolder()
    private var deviceType: DeviceType = DeviceType.Rooms
    private var whiteboardType: WhiteboardType = WhiteboardType.Normal
    private val shouldGuardHuanglongStartup = false
    private val huanglongStartupTimeoutMs = 8000L
    private val huanglongQueueStableMs = 500L
    private val huanglongSurfacePrimeTimeoutMs = 2000L
    internal val huanglongSurfacePrimeStableMs = 120L
    private val huanglongDelayedExperimentWaitMs = 15000L
    private val huanglongDirtyRectLockExperimentEnabled = true
    private val boardDisplayMatrix = Matrix()
    private val boardInitialParentRect = RectF()
    private val boardCurrentRect = RectF()

    private val selectedGraphicController by lazy { SelectedGraphicController() }

    private val actionViewModel: WBActionViewModel by viewModels()

    // 监听整个应用的前后台切换
    private val appLifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            Log.d("AppLifecycle", "✅ 应用进入前台")
            if (this@WhiteboardFragment.isViewModelReady()) {
                mViewModel.marsManager?.onForeground(true)
            }
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
            // Foreground is restored only after this observer's onPause has run and set isPause. A
            // first process resume with no prior pause leaves the drawer alone.
            if (!isPause) {
                return
            }
            val drawer = surfaceViewWhiteboard.drawer
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                Log.i(TAG, " onResume")
                // enterForeground runs on the IO dispatcher, off the main thread, and is tied to
                // this fragment's lifecycleScope.
                this@WhiteboardFragment.lifecycleScope.launch(Dispatchers.IO) {
                    drawer.enterForeground()
                }
            }
        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
            val drawer = surfaceViewWhiteboard.drawer
            if (drawer is MSAbstraceSurfaceViewDrawer) {
                Log.i(TAG, " onPause")
                drawer.enterBackground()
                // isPause is set only when the drawer is an MSAbstraceSurfaceViewDrawer, which is
                // the same check the resume path uses.
                isPause = true
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            Log.d("AppLifecycle", "⛔ 应用进入后台")
            if (this@WhiteboardFragment.isViewModelReady()) {
                mViewModel.marsManager.onForeground(false)
            }
            // Name labels are cleared on every page only when a user is logged in and the
            // whiteboard callbacks are ready. Otherwise going to the background leaves the pages
            // untouched.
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

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Process-wide foreground and background events are observed only between attach and
        // detach, so the observer does not outlive the fragment's attachment.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    override fun onDetach() {
        super.onDetach()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(appLifecycleObserver)
    }

    override fun initView(savedInstanceState: Bundle?) {
        isFragmentViewAlive = true
        dataLoadingHudMessage = null
        huanglongDataLoadingActive = false
        // The guard is reset each time the view is created. The loading HUD is shown only while it
        // is active.
        huanglongStartupGuardActive = shouldGuardHuanglongStartup
        if (huanglongStartupGuardActive) {
            renderLoadingHud(mViewBind)
        }
        //注册接口
        mViewModel.setDelegate(this)
        mViewBind.flParent.setBackgroundColor(Color.TRANSPARENT)

        // The pools are started before initWhiteboard so the board can use them, and onDestroy
        // tears them down.
        ExecutorPool.start()
        RemoveableExecutorPool.start()
        PicLoadExecutorPool.start(10)
        initProperties()
        initResources()
        // 处理时间控件
        initTimeTextView()

        // User info is delivered before initWhiteboard, ahead of the long-link, short-link and
        // connect callbacks.
        this.onViewCreatedCallback4UserInfo?.invoke()

        initWhiteboard()
        if (huanglongStartupGuardActive) {
            awaitHuanglongInteractiveWhiteboardReady()
        }
        initActionView()

        Log.i(TAG, "onViewCreatedCallback4StartConnect 被调用")

        this.onViewCreatedCallback4LongLink?.invoke()
        this.onViewCreatedCallback4ShortLink?.invoke()
        // When a local-data callback is set it runs and initView returns at once, so
        // start-connect, onWBFragmentCreated and the write-permission request are all skipped for
        // local boards.
        this.onLoadDataFromLocalWhiteboard?.let {
            Log.i(TAG, "onLoadDataFromLocalWhiteboard 被调用")
            this.onLoadDataFromLocalWhiteboard?.invoke()
            return // 处理完local直接return
        }
        Log.i(TAG, "onViewCreatedCallback4StartConnect 被调用")
        // The data-loading HUD is raised only if a start-connect callback will actually run.
        if (shouldGuardHuanglongStartup && this.onViewCreatedCallback4StartConnect != null) {
            huanglongDataLoadingActive = true
            renderLoadingHud(mViewBind)
        }
        this.onViewCreatedCallback4StartConnect?.invoke()

        delegate?.onWBFragmentCreated(requireContext())

        // A permission result is only logged. Denial does not stop the whiteboard from starting.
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



    override fun onDestroy() {
        super.onDestroy()
        // Dropping the callbacks releases their captured references, so they cannot be invoked
        // again after destroy.
        onViewCreatedCallback4LongLink=null
        onViewCreatedCallback4ShortLink=null
        onViewCreatedCallback4StartConnect=null
        onViewCreatedCallback4UserInfo=null
        onLoadDataFromLocalWhiteboard=null
        popupViewHolder.releaseAllPopup()
        ExecutorPool.destroy()
        RemoveableExecutorPool.destroy()
        PicLoadExecutorPool.destroy()
        // The whiteboard is shut down after the executor pools have been destroyed.
        safeShutdownWhiteboard("onDestroy")
        isNoteModeExpands = false
        delegate?.onWBFragmentDestroy(requireContext())
        System.gc()

    }

    override fun layoutId(): Int = R.layout.fragment_whiteboard

    private fun initProperties() {
        PenThresSetting.get().init(context)
        // Rect-erasure threshold slot 0 is set to INTERACTIVE_PALM_ERASURE_THRESHOLD (60.0f).
        PenThresSetting.get().thresHolderData.setRectErasureThreasHolder(
            0,
            INTERACTIVE_PALM_ERASURE_THRESHOLD
        )
        // popupOffsetY is the xm10 dimension in pixels, truncated to an Int.
        popupOffsetY =
            requireContext().resources.getDimension(R.dimen.xm10).toInt()
    }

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
            // Phones use a fixed 1.4 scale factor. Device types other than Phone and Rooms keep
            // whatever factor is already set.
            GlobalDataManager.getInstance().setScaleFactor(1.4f)
        }else if (this.deviceType ==DeviceType.Rooms){
            GlobalDataManager.getInstance()
                .setScaleFactor(resources.displayMetrics.widthPixels / 3840.0f)
        }
    }


    private fun initTimeTextView() {

    }


}
