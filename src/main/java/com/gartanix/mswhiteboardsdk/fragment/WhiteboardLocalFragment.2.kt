package com.gartanix.mswhiteboardsdk.fragment

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.gartanix.mars.NetService
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.instrument.MSInstrumentController
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswbframework.utils.BitmapConstants
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswbframework.utils.threads.ExecutorPool
import com.gartanix.mswbframework.utils.threads.PicLoadExecutorPool
import com.gartanix.mswbframework.utils.threads.RemoveableExecutorPool
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.manager.SelectedGraphicController
import com.gartanix.mswhiteboardsdk.ocr.OcrModelUpdateManager
import com.gartanix.mswhiteboardsdk.popup.LocalWhiteboardMenuPopup
import com.gartanix.mswhiteboardsdk.utils.NotificationCenter
import com.gartanix.mswhiteboardsdk.utils.ViiTalkIdManager
import com.gartanix.mswhiteboardsdk.view.ScaleOverlayView
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener, ILocalConfigInterface {

    private val TAG = "WhiteboardLocalFragment"

    private val isHuanglongDevice: Boolean = "huanglong".equals(Build.MODEL, ignoreCase = true)

    private val huanglongStartupTimeoutMs = 8_000L

    private val huanglongQueueStableMs = 300L

    private val popupViewHolder = PopupViewHolder()

    private var activeBackgroundUpload: BackgroundUploadTransaction? = null

    private var hasShownOcrDownloadingToast = false

    private var instrumentController: MSInstrumentController? = null

    private var instrumentSessionEnding = false

    private var isImageImportReady = false

    private var isOcrReloading = false

    private var isWhiteboardShuttingDown = false

    private var lastLoadedOcrFingerprint: String? = null

    private var localWhiteboardMenuPopup: LocalWhiteboardMenuPopup? = null

    private var ocrFeatureEnabled = false

    private var pendingImageDrainJob: Job? = null

    private var pendingOcrReloadForce = false

    private var pendingStoragePermissionDenied: (() -> Unit)? = null

    private var pendingStoragePermissionGranted: (() -> Unit)? = null

    private var selectedGraphicControllerRegistered = false

    private lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    private val selectedGraphicController: SelectedGraphicController by lazy { SelectedGraphicController() }

    private val pendingImportedImages = ArrayDeque<PendingImportedImage>()

    private val aiObserver = object : NotificationCenter.Observer {
        override fun onNotify(event: String, data: Any?) {
            // Notifications can arrive after the view is destroyed. A null binding means there is
            // nothing to update.
            val binding = (_binding ?: return) as FragmentWhiteboardlocalBinding
            if (event == "AI_HUD_SHOW") {
                binding.loadingAigcHud.show()
            } else if (event == "AI_HUD_HIDE") {
                binding.loadingAigcHud.hide()
            }
        }
    }

    private var scaleOverlayView: ScaleOverlayView? = null

    // 缩放比例的目标值与上次显示的值
    private var pendingScale: Float = Float.NaN
    /**
     * NaN means no scale has been shown yet. Because NaN never equals any value, the first real
     * scale always counts as a change.
     */
    private var lastShownScale: Float = Float.NaN

    // 【防抖核心】记录上一次实际更新 UI 的时间
    private var lastUiUpdateTime = 0L

    // 【防抖核心】设定允许刷新 UI 的最小时间间隔 (100ms ≈ 10fps)
    private val UI_FRAME_INTERVAL_MS = 100L

    private var versionString = "Unkown"

    private var joinMeetingBtn: ViewGroup? = null

    // 初始化 “加入会议” 按钮
    private fun initJoinMeetingBtn() {

    }

    var isPause = false

    override fun initView(savedInstanceState: Bundle?) {
        // On this device model, matched case-insensitively, a loading HUD covers the board until
        // the readiness check passes or times out.
        if (isHuanglongDevice) {
            mViewBind.loadingHudLocal.show("")
        }
        loadDefaultLibCppLibrary()
        mViewModel.setDelegate(this)
        /// 本地模式，设置保持屏幕长亮
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        checkAndRequestPermission(false, null)
        initThreadPool()
        initProperties()
        initResources()
        initWhiteboard()
        initInstrumentLayer()
        initActionView()
        mViewBind.loadingAigcHud.setOnCloseListener {
            cancelActiveAiGeneration()
        }
        initJoinMeetingBtn()
        updateNewPageItem()
        updatePageListText()
        if (isHuanglongDevice) {
            awaitHuanglongWhiteboardReady()
        }
        // The Huanglong readiness wait is asynchronous, so this flag is set without waiting for
        // it. Images queued before this point are drained only from here on.
        isImageImportReady = true
        schedulePendingImportedImageDrain()
    }

    private var foregroundRestoreJob: Job? = null

    private fun awaitHuanglongWhiteboardReady() {
        viewLifecycleOwner.lifecycleScope.launch {
            // withTimeoutOrNull yields null after 8000 ms, and that null is treated as not ready.
            val ready = withTimeoutOrNull(huanglongStartupTimeoutMs) {
                huanglongReadyCheck()
            } ?: false
            // The coroutine can resume after the fragment is detached or before the whiteboard
            // view was assigned, so it must not touch the views then.
            if (!isAdded || !::surfaceViewWhiteboard.isInitialized) return@launch
            // Even on timeout the HUD is dismissed so it does not keep blocking input. Its alpha
            // is reset to 1 so the next show is visible.
            if (!ready) {
                Log.w(TAG, "huanglong startup readiness timed out; release input guard")
                mViewBind.loadingHudLocal.alpha = 1f
                mViewBind.loadingHudLocal.dismiss()
                return@launch
            }
            // 先将 HUD 设为透明，等待 50ms 后再恢复 alpha 并 dismiss
            mViewBind.loadingHudLocal.alpha = 0f
            delay(50)
            Log.i(TAG, "huanglong startup ready, acceleration initialization deferred")
            mViewBind.loadingHudLocal.alpha = 1f
            mViewBind.loadingHudLocal.dismiss()
        }
    }

    override fun onPause() {
        Log.i(TAG, " onPause111")
        super.onPause()
        // Cancel any pending foreground restore so it cannot run after the board has entered the
        // background.
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = null
        instrumentController?.enterBackground()
        isPause = true
        Log.i(TAG, " onPause2222")
        // onPause can run before the whiteboard view is assigned, so check lateinit initialization
        // before reading the drawer.
        val drawer = if (::surfaceViewWhiteboard.isInitialized) surfaceViewWhiteboard.getDrawer() else null
        if (drawer == null || drawer !is MSAbstraceSurfaceViewDrawer) {
            return
        }
        Log.i(TAG, " onPause33333")
        drawer.enterBackground()
    }

    override fun onStop() {
        Log.i(TAG, " onStop111")
        super.onStop()
        // This repeats the background transition already done in onPause, so enterBackground must
        // tolerate being called twice.
        instrumentController?.enterBackground()
        isPause = true
        Log.i(TAG, " onStop2222")
    }


    override fun onResume() {
        Log.i(TAG, " onResume111")
        super.onResume()
        Log.i(TAG, " onResume2222")
        // A resume without an earlier pause, such as the first one after initView, does nothing.
        if (!isPause) {
            return
        }
        val drawer = if (::surfaceViewWhiteboard.isInitialized) surfaceViewWhiteboard.getDrawer() else null
        // When there is no surface drawer to restore, the controller is brought to the foreground
        // here and the pause flag is cleared directly.
        if (drawer == null || drawer !is MSAbstraceSurfaceViewDrawer) {
            instrumentController?.enterForeground()
            isPause = false
            return
        }
        Log.i(TAG, " onResume3333")
        foregroundRestoreJob?.cancel()
        // Restoring runs on the IO dispatcher. Any earlier restore is cancelled first, so only one
        // runs at a time, and onPause cancels it again if the app leaves the foreground
        // mid-restore.
        foregroundRestoreJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            onResumeRestore(drawer)
        }
    }

    private fun loadDefaultLibCppLibrary() {
        NetService.loadDefaultMarsLibrary()
    }

    private fun initThreadPool() {
        //启动线程池
        ExecutorPool.start()
        RemoveableExecutorPool.start()
        // The pools are started before the whiteboard and instrument layer are initialized.
        PicLoadExecutorPool.start(10)
    }

    private fun initProperties() {
        PenThresSetting.get().init(context)
        // 监听 AI HUD 显示/隐藏
        NotificationCenter.addObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.addObserver("AI_HUD_HIDE", aiObserver)

        popupOffsetY = requireContext().resources.getDimension(R.dimen.xm10).toInt()
        mViewModel.userManager.setCurrentUserInfo("-1", "-1", RoleType.Owner, "local", "-1")
        mViewModel.userManager.setCurrentUserInfo(requireContext())
        mViewModel.userManager.setAiCreatePicQuotaLimitEnabled(true)
        mViewModel.updateProps()

        // Initialize OCR properties
        if (mViewModel.userManager.areOcrRecognizersReady()) {
            lastLoadedOcrFingerprint = buildOcrModelFingerprint()
        }
        // OCR is reloaded only when the required models are present. Otherwise the feature stays
        // disabled.
        if (OcrModelUpdateManager.areRequiredModelsReady()) {
            requestOcrReload("init_properties", false)
        } else {
            setOcrFeatureEnabled(false)
        }

        // Initialize ViiTalk ID
        ViiTalkIdManager.getIdOnAppStart(requireContext(),
            { id ->
                Log.i(TAG, "Immediate id = $id")
                mViewModel.setViitalkNumber(id)
            },
            { id ->
                Log.i(TAG, "Updated id from provider = $id")
                mViewModel.setViitalkNumber(id)
            }
        )
    }

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created. Both pending callbacks are read and cleared before either
     * runs, so a callback that starts a new permission request can store fresh callbacks without
     * them being wiped afterwards.
     */
    private val localSavePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val onGranted = pendingStoragePermissionGranted
            val onDenied = pendingStoragePermissionDenied
            pendingStoragePermissionGranted = null
            pendingStoragePermissionDenied = null

            if (granted) {
                onGranted?.invoke()
            } else {
                onDenied?.invoke()
            }
        }

    private fun initResources() {
        val context = requireContext()
        // 设置橡皮擦的大小
        BitmapConstants.setEraserBitmap(
            context,
            R.drawable.eraser_icon_wb,
            context.resources.getDimension(R.dimen.xm26),
            context.resources.getDimension(R.dimen.xm34)
        )

        // 设置选中图元旋转图标的大小
        BitmapConstants.setRotateBitmap(
            context,
            R.drawable.selected_rotate_handler,
            context.resources.getDimension(R.dimen.xm15),
            context.resources.getDimension(R.dimen.xm15)
        )
    }

    private var popupOffsetY = 0

    internal var selectedPenPanelIsLeft = true

    private var localWbMessageDismissJob: Job? = null
}
