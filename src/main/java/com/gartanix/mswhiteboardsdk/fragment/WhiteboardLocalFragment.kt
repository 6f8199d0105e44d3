/*
 * Hosts the standalone local whiteboard. It builds the surface whiteboard and the drawing
 * instruments, wires toolbar items to popups and panels, and relays view model, page and gesture
 * callbacks back into toolbar state. Input flows through the gesture dispatcher into the view
 * model's page manager, whose listener callbacks mark the document dirty and refresh the undo,
 * redo, clear and page items. Side flows share fragment state: a queue drains imported images once
 * the board is ready, a BackgroundUploadTransaction tracks one custom background upload, and OCR
 * reloads are serialized and compared by a fingerprint of the model files. shutdownWhiteboard ends
 * the process.
 */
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
import android.graphics.Matrix
import android.graphics.RectF
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.BuildConstants
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.MSDeviceType
import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.instrument.MSInstrumentConfig
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProvider
import com.gartanix.mswbframework.instrument.bridge.MSPageLineBridge
import com.gartanix.mswbframework.instrument.bridge.MSViewCoordinateMapper
import com.gartanix.mswbframework.instrument.compass.MSCompassConfig
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic
import com.gartanix.mswbframework.instrument.compass.MSCompassIconSet
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentState
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType
import com.gartanix.mswbframework.instrument.ruler.MSRulerConfig
import com.gartanix.mswbframework.instrument.ruler.MSRulerIconSet
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerConfig
import com.gartanix.mswbframework.instrument.ruler.MSTriangleRulerGraphic
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.view.LineConstants
import kotlin.math.max
import android.os.Process
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswhiteboardsdk.popup.ErasePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.popup.SettingsPopup
import com.gartanix.mswhiteboardsdk.popup.ToolsPopup
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.lifecycle.Lifecycle
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManager
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerResult
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.utils.WhiteboardImageLimitHelper
import java.io.File
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.gartanix.mswbframework.action.MSActionDrawPic
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.ocr.RecognizeResult
import com.gartanix.mswhiteboardsdk.dialog.AboutDialog
import com.gartanix.mswhiteboardsdk.dialog.PenCalibrationDialog
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup02
import com.gartanix.mswhiteboardsdk.utils.FileUtils
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt
import android.content.Context
import android.graphics.Point
import android.view.View
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswhiteboardsdk.popup.ColorWheelPopup
import com.gartanix.mswhiteboardsdk.popup.JoinMeetingPopup
import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.utils.FileManager
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.PermissionUtils
import android.Manifest
import android.content.pm.PackageManager
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialog
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialogLauncher
import com.gartanix.mswhiteboardsdk.dialog.UnsavedWhiteboardExitDialogLauncher
import com.gartanix.mswhiteboardsdk.dialog.UnsavedWhiteboardOpenDialogLauncher
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSExtensionFileFilter
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardFileExporter
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveAction
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbOperationResult
import com.gartanix.mswhiteboardsdk.popup.LocalWhiteboardMenuAction
import android.view.Gravity
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.dialog.Scan2SaveDialog
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedOpen
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup4Local
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectedPopupListener
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopupListener
import com.gartanix.mswhiteboardsdk.popup.PageThumbPopup
import kotlin.collections.setOfNotNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import android.os.SystemClock
import android.util.Size
import com.gartanix.mswbframework.action.MSAction
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopup
import com.gartanix.mswbframework.action.MSActionSelect
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicSelected
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSPicCategory
import com.gartanix.mswhiteboardsdk.manager.BgCacheManager
import com.gartanix.mswhiteboardsdk.manager.UpdateCenter
import com.gartanix.mswhiteboardsdk.manager.UpgradeInfo
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call

/**
 * The package, activity and action constants together form the explicit intent that
 * launchViiUpload starts; that method handles the target app being absent.
 */
private const val VIIUPLOAD_PACKAGE = "com.gartanix.viiupload"

private const val VIIUPLOAD_PERMISSION_ACTIVITY = "com.gartanix.viiupload.ui.permission.PermissionActivity"

private const val VIIUPLOAD_SHOW_OVERLAY_ACTION = "com.gartanix.viiupload.action.SHOW_OVERLAY"

/**
 * prepareAndOpenLocalWb waits this long after showing the loading HUD and before preparing the
 * file; 16 ms is about one frame at 60 Hz.
 */
internal const val LOCAL_WB_LOADING_FRAME_DELAY_MS = 16L

/**
 * How long showLocalWbMessage shows its toast; the same value schedules Toaster.cancelToast, so
 * each new message restarts a 1.5 s window.
 */
internal const val LOCAL_WB_MESSAGE_DURATION_MS = 1500L

/**
 * Only files with this extension are offered by the .wb open picker in showLocalWbOpenPicker.
 */
private const val LOCAL_WB_EXTENSION = "wb"

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes; startCustomBackgroundUpload compresses any file above this
 * and rejects one still above it after compression.
 */
internal const val CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES = 5 * 1024 * 1024L

/**
 * 本地白板Fragment
 */
class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener, ILocalConfigInterface {


    internal val TAG = "WhiteboardLocalFragment"

    /**
     * Compared case-insensitively against Build.MODEL once per fragment instance; true turns on
     * the loading HUD guard in initView and the readiness wait in awaitHuanglongWhiteboardReady.
     */
    private val isHuanglongDevice: Boolean = "huanglong".equals(Build.MODEL, ignoreCase = true)

    /**
     * Upper bound on the huanglong readiness wait; after 8 s the loading HUD is dismissed anyway
     * so input is no longer blocked.
     */
    private val huanglongStartupTimeoutMs = 8_000L

    internal val huanglongQueueStableMs = 300L

    /**
     * Holds the currently open popups. The show methods that check a slot return early when it is
     * non-null, so at most one of each of those kinds is open; many dismiss listeners call
     * releaseAllPopup instead of clearing only their own slot.
     */
    internal val popupViewHolder = PopupViewHolder()

    /**
     * The one background upload that cancelActiveBackgroundUpload can end. The finish methods
     * clear it only while it still refers to their own transaction, so an older upload's late
     * result never drops a newer one.
     */
    private var activeBackgroundUpload: BackgroundUploadTransaction? = null

    /**
     * Limits the OCR downloading toast to once per update cycle; onOcrModelProgress resets it on
     * the READY or FAILED phase.
     */
    private var hasShownOcrDownloadingToast = false

    /**
     * Null before initInstrumentLayer and again after onDestroyView, which is why every caller
     * uses a safe call or returns early.
     */
    internal var instrumentController: MSInstrumentController? = null

    /**
     * Set only by shutdownWhiteboard; it makes onDestroyView store a null instrument snapshot, so
     * no instruments are restored afterwards.
     */
    private var instrumentSessionEnding = false

    /**
     * True from the end of initView until onDestroyView or shutdownWhiteboard; the import drain
     * keeps polling while it is false.
     */
    private var isImageImportReady = false

    /**
     * Reentrancy guard for requestOcrReload; a request that arrives during a reload is recorded in
     * pendingOcrReloadForce instead of running.
     */
    private var isOcrReloading = false

    /**
     * Once set by shutdownWhiteboard it stays true: external imports are refused, the import drain
     * stops, and scale changes are ignored.
     */
    private var isWhiteboardShuttingDown = false

    /**
     * Fingerprint of the model directory at the last successful load; shouldReloadOcr compares
     * against it so reloads are skipped while the files are unchanged.
     */
    private var lastLoadedOcrFingerprint: String? = null

    /**
     * Non-null while the local menu popup is open; its dismiss listener clears it, which lets
     * showMorePopupView open it again.
     */
    private var localWhiteboardMenuPopup: LocalWhiteboardMenuPopup? = null

    /**
     * Cached OCR availability, pushed to the pen panel by refreshPenPanelForCurrentLocalState
     * whenever setOcrFeatureEnabled changes it.
     */
    private var ocrFeatureEnabled = false

    /**
     * At most one drain coroutine exists; it clears this field in its own finally block, so a new
     * drain can be scheduled once it ends.
     */
    private var pendingImageDrainJob: Job? = null

    /**
     * Accumulated with OR, so any forced request during a reload makes the single follow-up reload
     * forced; unforced requests during a reload leave no follow-up.
     */
    private var pendingOcrReloadForce = false

    /**
     * One-shot callback pair for the next result of localSavePermissionLauncher; a new request
     * overwrites both, and the launcher clears them before invoking either.
     */
    private var pendingStoragePermissionDenied: (() -> Unit)? = null

    private var pendingStoragePermissionGranted: (() -> Unit)? = null

    /**
     * Set only after initWhiteboard registered the select listener, so
     * releaseSelectedGraphicController unregisters and releases at most once.
     */
    private var selectedGraphicControllerRegistered = false

    /**
     * Set in initWhiteboard; many callbacks check isInitialized because page and lifecycle events
     * can arrive before the surface exists.
     */
    internal lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    /**
     * Created on first use; initWhiteboard wires it only when a select gesture exists, while
     * cancelActiveAiGeneration and commitLocalWbOpen use it in any case.
     */
    private val selectedGraphicController: SelectedGraphicController by lazy { SelectedGraphicController() }

    /**
     * FIFO of external imports waiting for the board; importImageFromExternalApp fills it and the
     * drain coroutine, running on the main thread in the view lifecycle scope, empties it in
     * order.
     */
    private val pendingImportedImages = ArrayDeque<PendingImportedImage>()

    /**
     * Shows or hides the AI loading HUD on two NotificationCenter events; it returns quietly when
     * the binding is gone, so events after onDestroyView do nothing.
     */
    private val aiObserver = object : NotificationCenter.Observer {
        override fun onNotify(event: String, data: Any?) {
            val binding = (_binding ?: return) as FragmentWhiteboardlocalBinding
            if (event == "AI_HUD_SHOW") {
                binding.loadingAigcHud.show()
            } else if (event == "AI_HUD_HIDE") {
                binding.loadingAigcHud.hide()
            }
        }
    }

    /**
     * Created lazily on the first scale change that is shown; released and nulled on shutdown and
     * in onDestroy.
     */
    private var scaleOverlayView: ScaleOverlayView? = null

    // 缩放比例的目标值与上次显示的值
    private var pendingScale: Float = Float.NaN
    /**
     * Both values start as NaN, which forces the first scale through the change check in
     * onPageScaleChange.
     */
    private var lastShownScale: Float = Float.NaN

    // 【防抖核心】记录上一次实际更新 UI 的时间
    private var lastUiUpdateTime = 0L

    /**
     * Minimum gap between overlay updates; at 0 the time check always passes, so only the 0.001
     * change threshold filters calls.
     */
    private val UI_FRAME_INTERVAL_MS = 0L

    /**
     * Replaced by setVersionString and read by showAboutDialog; the default stays until that call
     * arrives.
     */
    private var versionString = "Unkown"

    /**
     * Assigned from the binding in initActionView, where its click opens the join-meeting popup.
     */
    private var joinMeetingBtn: ViewGroup? = null

    // 初始化 “加入会议” 按钮
    private fun initJoinMeetingBtn() {

    }

    /**
     * Set by onPause and onStop; onResume does its restore work only when it is true.
     */
    var isPause = false

    /**
     * Builds the local whiteboard in a fixed order: native library and view model delegate,
     * screen-on flag, permission check, thread pools, properties, bitmap resources, surface
     * whiteboard, instrument layer and toolbar. Image import is enabled last, and imports queued
     * before the view existed start draining only then.
     */
    override fun initView(savedInstanceState: Bundle?) {
        if (isHuanglongDevice) {
            // On huanglong devices the loading HUD covers the board until
            // awaitHuanglongWhiteboardReady dismisses it.
            mViewBind.loadingHudLocal.show("")
        }
        loadDefaultLibCppLibrary()
        mViewModel.setDelegate(this)
        /// 本地模式，设置保持屏幕长亮
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // goSaveFile is false, so this only asks for the write permission when it is missing;
        // nothing is saved, and a denial only shows a toast.
        checkAndRequestPermission(false, null)
        initThreadPool()
        initProperties()
        initResources()
        // Runs after initProperties has set the current user info whose gesture dispatcher it
        // reads, and before initInstrumentLayer, whose style provider reads the same dispatcher.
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
        // Only from here can queued external imports be processed; the drain still waits for a
        // selected page and a ready surface.
        isImageImportReady = true
        schedulePendingImportedImageDrain()
    }

    internal var foregroundRestoreJob: Job? = null

    /**
     * Waits up to huanglongStartupTimeoutMs for HuanglongReadyCheck; withTimeoutOrNull returns
     * null on timeout, which the elvis turns into false. Both outcomes dismiss the loading HUD;
     * the ready path first makes it transparent and waits 50 ms.
     */
    private fun awaitHuanglongWhiteboardReady() {
        viewLifecycleOwner.lifecycleScope.launch {
            val ready = withTimeoutOrNull(huanglongStartupTimeoutMs) {
                HuanglongReadyCheck(this@WhiteboardLocalFragment).awaitReady()
            } ?: false
            // The fragment may have been detached or never built its surface during the wait, so
            // the binding is not touched then.
            if (!isAdded || !::surfaceViewWhiteboard.isInitialized) return@launch
            if (!ready) {
                Log.w(TAG, "huanglong startup readiness timed out; release input guard")
                // Alpha is set to 1 before dismissing, so the next time this HUD is shown it is
                // opaque.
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

    /**
     * Cancels any pending foreground restore before putting the instrument layer and the drawer
     * into background. The drawer is paused only when the surface exists and its drawer is a
     * MSAbstraceSurfaceViewDrawer.
     */
    override fun onPause() {
        Log.i(TAG, " onPause111")
        super.onPause()
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = null
        instrumentController?.enterBackground()
        isPause = true
        Log.i(TAG, " onPause2222")
        val drawer = if (::surfaceViewWhiteboard.isInitialized) surfaceViewWhiteboard.getDrawer() else null
        if (drawer == null || drawer !is MSAbstraceSurfaceViewDrawer) {
            return
        }
        Log.i(TAG, " onPause33333")
        drawer.enterBackground()
    }

    /**
     * Repeats the background step for the instrument layer and marks the pause; the drawer keeps
     * the state that onPause gave it.
     */
    override fun onStop() {
        Log.i(TAG, " onStop111")
        super.onStop()
        instrumentController?.enterBackground()
        isPause = true
        Log.i(TAG, " onStop2222")
    }


    /**
     * The first resume returns at once, since isPause starts false. After a pause, a drawer
     * restore runs on the IO dispatcher through awaitCanvasAndEnterForeground and replaces any
     * earlier restore job; without a suitable drawer only the instrument layer returns to
     * foreground and isPause is cleared here.
     */
    override fun onResume() {
        Log.i(TAG, " onResume111")
        super.onResume()
        Log.i(TAG, " onResume2222")
        if (!isPause) {
            return
        }
        val drawer = if (::surfaceViewWhiteboard.isInitialized) surfaceViewWhiteboard.getDrawer() else null
        if (drawer == null || drawer !is MSAbstraceSurfaceViewDrawer) {
            instrumentController?.enterForeground()
            isPause = false
            return
        }
        Log.i(TAG, " onResume3333")
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            awaitCanvasAndEnterForeground(drawer, this@WhiteboardLocalFragment)
        }
    }

    private fun loadDefaultLibCppLibrary() {
        NetService.loadDefaultMarsLibrary()
    }

    /**
     * Starts the shared executor pools that onDestroy destroys; the picture loader pool is started
     * with the argument 10.
     */
    private fun initThreadPool() {
        //启动线程池
        ExecutorPool.start()
        RemoveableExecutorPool.start()
        PicLoadExecutorPool.start(10)
    }

    /**
     * Registers the AI HUD observer, sets the fixed local owner identity and user props, decides
     * the first OCR state and fetches the id. When recognizers are already loaded, the current
     * model fingerprint is recorded before requestOcrReload, so that call can skip a reload while
     * the files are unchanged.
     */
    private fun initProperties() {
        PenThresSetting.get().init(context)
        // 监听 AI HUD 显示/隐藏
        NotificationCenter.addObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.addObserver("AI_HUD_HIDE", aiObserver)

        // Vertical offset shared by most toolbar popups; it stays 0 until this point.
        popupOffsetY = requireContext().resources.getDimension(R.dimen.xm10).toInt()
        // The local session always runs as Owner with these fixed ids.
        mViewModel.userManager.setCurrentUserInfo("-1", "-1", RoleType.Owner, "local", "-1")
        mViewModel.userManager.setCurrentUserInfo(requireContext())
        mViewModel.userManager.setAiCreatePicQuotaLimitEnabled(true)
        mViewModel.updateProps()

        // Initialize OCR properties
        if (mViewModel.userManager.areOcrRecognizersReady()) {
            lastLoadedOcrFingerprint = buildOcrModelFingerprint()
        }
        if (OcrModelUpdateManager.areRequiredModelsReady()) {
            requestOcrReload("init_properties", false)
        } else {
            setOcrFeatureEnabled(false)
        }

        // Initialize ViiTalk ID
        ViiTalkIdManager.getIdOnAppStart(requireContext(),
            { id ->
                Log.i(TAG, "Immediate id = $id")
                // The first callback gives the id available at once, the second a later update
                // from the provider; both write the same field, so the later one wins.
                mViewModel.viitalkNumber = id
            },
            { id ->
                Log.i(TAG, "Updated id from provider = $id")
                mViewModel.viitalkNumber = id
            }
        )
    }

    /**
     * Registered as a property initializer, because registerForActivityResult must be called
     * before the fragment is created. The pending callbacks are taken and both fields cleared
     * before one is invoked, so a callback that starts a new request keeps its own new pair.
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

    /**
     * Sizes come from dimension resources, so the eraser cursor and the rotate handle follow the
     * device's resource sizing.
     */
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

    /**
     * True when the pen panel shows the small-pen tab; refreshPenPanelForCurrentLocalState picks
     * small or big pen values from it, and showPenPanel resets it to true.
     */
    internal var selectedPenPanelIsLeft = true

    /**
     * Cancels the local toast after LOCAL_WB_MESSAGE_DURATION_MS; each new message replaces it.
     */
    private var localWbMessageDismissJob: Job? = null

    /**
     * Creates the surface whiteboard with the acceleration flag for this model and an identity
     * Matrix, attaches it to the surface view and routes touches to the current gesture
     * dispatcher. The selected-graphic controller is wired only when the dispatcher has a
     * MSGestureSelect; otherwise the method returns early and selectedGraphicControllerRegistered
     * stays false.
     */
    private fun initWhiteboard() {
        GlobalDataManager.getInstance().setDeviceType(MSDeviceType.Rooms)
        //设置白板底板为圆点
        DefaultBackgroundConfig.setBackgroundDrawable(DotDrawable())
        surfaceViewWhiteboard = MSSurfaceViewWhiteboard(BuildConstants.isAccelerateDevice(Build.MODEL), Matrix())
        //设置视图
        surfaceViewWhiteboard.attachView(mViewBind.surfaceViewLocal)
        //页面管理器切换监听
        surfaceViewWhiteboard.setPageManagerSwitchListener(this)

        surfaceViewWhiteboard.setPageManager(mViewModel.pageManager)
        surfaceViewWhiteboard.setGestureDispatcher(mViewModel.userManager.currentUserInfo.msGestureDispatcher)
        // Before the board is ready, returning false leaves touches to the view's normal handling;
        // once it is ready every touch is consumed, even when no dispatcher is set.
        mViewBind.surfaceViewLocal.setOnTouchListener { v, event ->
            if (!surfaceViewWhiteboard.isWhiteboardReady) return@setOnTouchListener false //白板未就绪时,不进行触屏操作
            if (mViewModel.userManager.currentUserInfo.msGestureDispatcher != null) {
                //view 触屏分发给 msGestureDispatcher
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.onTouchEvent(event)
            }
            return@setOnTouchListener true
        }
        // The fragment receives page events from the current page manager; commitLocalWbOpen moves
        // this listener when the manager is replaced.
        mViewModel.pageManager.addPageListener(this)

        //存在选择手势时,才初始化选中图形控制器
        if (mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) !is MSGestureSelect) return

        val msGestureSelect =
            mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect

        selectedGraphicController.toolbarSelectView = mViewBind.toolbarSelected
        selectedGraphicController.selectColorView = mViewBind.toolbarColorSelect
        selectedGraphicController.whiteboard = surfaceViewWhiteboard
        selectedGraphicController.gestureSelect = msGestureSelect
        selectedGraphicController.colorWheel = mViewBind.toolbarColorWheel
        val handDrawImageGenerator = HandDrawImageGenerator(requireContext())
        handDrawImageGenerator.setAiCreatePicQuotaLimitEnabled(true)
        selectedGraphicController.handDrawImageGenerator = handDrawImageGenerator

        // Posted so the toolbar has been laid out and reports real screen positions; _binding is
        // checked because the view may be gone by then. Example: flParent at (0, 100) and an
        // 800x80 toolbar at (40, 900) give outBounds RectF(40, 800, 840, 880).
        mViewBind.actionViewLocal.post {
            _binding?.run {
                val parentLocation = IntArray(2)
                flParent.getLocationOnScreen(parentLocation)

                // 获取 actionViewLocal 的左上角相对屏幕的位置
                val toolbarLocation = IntArray(2)
                actionViewLocal.getLocationOnScreen(toolbarLocation)

                // 计算 actionViewLocal 相对于 flParent 的边界位置
                val left = (toolbarLocation[0] - parentLocation[0]).toFloat()
                val top = (toolbarLocation[1] - parentLocation[1]).toFloat()
                val right = left + actionViewLocal.width
                val bottom = top + actionViewLocal.height
                val myRectF = RectF(left, top, right, bottom)
                selectedGraphicController.outBounds = myRectF
            }
        }


        msGestureSelect.setSelectedListener(selectedGraphicController)
        // Recorded only after the listener is set, so a return above leaves nothing for
        // releaseSelectedGraphicController to undo.
        selectedGraphicControllerRegistered = true
    }

    /**
     * Stops AI generation in both places it may run, the selection controller and, when the view
     * model exists, the user manager; the AI HUD's close button calls it.
     */
    private fun cancelActiveAiGeneration() {
        selectedGraphicController.cancelAiGeneration()
        if (isViewModelReady()) {
            mViewModel.userManager.cancelAiGeneration()
        }
    }

    /**
     * Builds the ruler and compass controller. The touch slop is passed as both the touch slop and
     * the minimum draw length, and history is turned off. The bridge receives a lambda, so it
     * reads the selected page each time it is called instead of holding one page.
     */
    private fun initInstrumentLayer() {
        val touchSlopPx =
            ViewConfiguration.get(requireContext()).scaledTouchSlop.toFloat()
        val instrumentConfig = MSInstrumentConfig()
            .setTouchSlopPx(touchSlopPx)
            .setMinimumDrawLengthPx(touchSlopPx)
            .setHistoryEnabled(false)
        val whiteboardBridge = MSPageLineBridge(
            { mViewModel.pageManager.selectedPage },
            object : MSLineStyleProvider {
                override fun getUserInfo(): MSUserInfo {
                    return mViewModel.userManager.currentUserInfo.msGestureDispatcher.userInfo
                }

                override fun getBigPenStyle(): MSLineStyleProfile {
                    return createInstrumentStyle()
                }

                override fun getSmallPenStyle(): MSLineStyleProfile {
                    return createInstrumentStyle()
                }

                // Big and small pen styles are both built here from the small pen's color and
                // width, so instrument lines follow the small pen either way; the width goes in as
                // pixels and as its LineConstants code.
                private fun createInstrumentStyle(): MSLineStyleProfile {
                    return MSLineStyleProfile(
                        5,
                        mViewModel.smallPenColor,
                        mViewModel.smallPenStrokeWidth.toFloat(),
                        LineConstants.getCodeByPx(mViewModel.smallPenStrokeWidth).toFloat(),
                        255
                    )
                }
            }
        )
        // Maps points between the instrument overlay's and the surface view's coordinate spaces.
        whiteboardBridge.setCoordinateMapper(
            MSViewCoordinateMapper(mViewBind.instrumentOverlayLocal, mViewBind.surfaceViewLocal)
        )
        val controller = MSInstrumentController(instrumentConfig, whiteboardBridge)
        mViewBind.instrumentOverlayLocal.setController(controller)

        // 恢复上次保存的画面
        val snapshot = mViewModel.instrumentSceneSnapshot
        // A snapshot exists when onDestroyView captured one outside a shutdown; restoreScene
        // rebuilds each instrument through createInstrumentGraphic, which yields null for types it
        // does not handle.
        if (snapshot != null) {
            controller.restoreScene(snapshot) { state -> createInstrumentGraphic(state) }
        }

        // instrumentController is assigned only here, after any restore, and stays null before
        // initInstrumentLayer runs.
        instrumentController = controller
    }

    /**
     * 按 17cm 尺身宽度计算每厘米像素数，以及两端留白。
     */
    private fun createRulerMetrics(): Triple<Float, Float, Float> {
        // The marking area is the body width minus both paddings, divided into 17 cm. Example: if
        // the dimensions resolved to 600, 20 and 50 px, the area would be 530 px and pixelsPerCm
        // 530 / 17 ≈ 31.2.
        val bodyWidthPx = resources.getDimension(R.dimen.xm602)
        val rulerStartPaddingPx = resources.getDimension(R.dimen.xm18)
        val rulerEndPaddingPx = resources.getDimension(R.dimen.xm53)
        val markingAreaWidthPx = bodyWidthPx - rulerStartPaddingPx - rulerEndPaddingPx
        val pixelsPerCm = markingAreaWidthPx / 17f
        return Triple(pixelsPerCm, rulerStartPaddingPx, rulerEndPaddingPx)
    }

    /**
     * Only the straight ruler gets a flip icon; the end padding doubles as the width of the right
     * control area.
     */
    private fun createStraightRulerConfig(): MSRulerConfig {
        val (pixelsPerCm, rulerStartPaddingPx, rulerEndPaddingPx) = createRulerMetrics()
        val context = requireContext()
        val rulerIconSet = MSRulerIconSet().apply {
            flip.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_flip_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_flip_pressed))
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_pressed))
            stretch.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_pressed))
        }
        return MSRulerConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setLeftPaddingPx(rulerStartPaddingPx)
            .setRightControlAreaPx(rulerEndPaddingPx)
            .setBodyHeightPx(resources.getDimension(R.dimen.xm120))
            .setIconSet(rulerIconSet)
    }

    /**
     * Uses the same metrics as the straight ruler. The vertical-to-horizontal ratio is 1 for
     * TRIANGLE_RULER (equal legs), 0.5 for SCALENE_RIGHT_TRIANGLE_RULER, and 1 for any other type
     * passed.
     */
    private fun createTriangleRulerConfig(type: MSInstrumentType): MSTriangleRulerConfig {
        val (pixelsPerCm, startPaddingPx, endPaddingPx) = createRulerMetrics()
        val context = requireContext()
        val iconSet = MSRulerIconSet().apply {
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_close_pressed))
            stretch.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_stretch_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_ruler_rotate_pressed))
        }

        return MSTriangleRulerConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setStartPaddingPx(startPaddingPx)
            .setEndPaddingPx(endPaddingPx)
            .setVerticalToHorizontalRatio(
                when (type) {
                    MSInstrumentType.TRIANGLE_RULER -> 1f
                    MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER -> 0.5f
                    else -> 1f
                }
            )
            .setInstrumentType(type)
            .setIconSet(iconSet)
    }

    /**
     * The maximum radius is 55% of the overlay width, or of the screen width while the overlay is
     * not laid out, but never below the config's minimum radius. Example: a 1920 px overlay gives
     * max(min, 1056) px.
     */
    private fun createCompassConfig(): MSCompassConfig {
        val context = requireContext()
        val iconSet = MSCompassIconSet().apply {
            close.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_close_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_close_pressed))
            swapFeet.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_swap_feet_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_swap_feet_pressed))
            adjustRadius.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_adjust_radius_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_adjust_radius_pressed))
            rotate.setNormal(ContextCompat.getDrawable(context, R.drawable.ic_compass_reset_normal))
                .setPressed(ContextCompat.getDrawable(context, R.drawable.ic_compass_reset_pressed))
        }
        val (pixelsPerCm, _, _) = createRulerMetrics()
        val config = MSCompassConfig.createDefault(context)
            .setPixelsPerCm(pixelsPerCm)
            .setIconSet(iconSet)
        val overlayWidth = mViewBind.instrumentOverlayLocal.width
        val viewportWidthPx = if (overlayWidth > 0) overlayWidth else resources.displayMetrics.widthPixels
        return config.setMaxRadiusPx(max(config.getMinRadiusPx(), viewportWidthPx * 0.55f))
    }

    /**
     * Factory that restoreScene uses; types without a case here give null.
     */
    private fun createInstrumentGraphic(state: MSInstrumentState): MSInstrumentGraphic? {
        return when (state.type) {
            MSInstrumentType.STRAIGHT_RULER -> MSStraightRulerGraphic(createStraightRulerConfig())
            MSInstrumentType.TRIANGLE_RULER -> MSTriangleRulerGraphic(createTriangleRulerConfig(MSInstrumentType.TRIANGLE_RULER))
            MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER -> MSTriangleRulerGraphic(createTriangleRulerConfig(MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER))
            MSInstrumentType.COMPASS -> MSCompassGraphic(createCompassConfig())
            else -> null
        }
    }


    /**
     * Each show method keeps one instrument per type: an existing one is moved back to its default
     * position instead of adding a duplicate. Nothing happens before initInstrumentLayer or after
     * onDestroyView.
     */
    fun showStraightRulerInstrument() {
        val controller = instrumentController ?: return
        val existingRuler = controller.scene.instruments.firstOrNull { it.type == MSInstrumentType.STRAIGHT_RULER }
        if (existingRuler != null) {
            controller.resetInstrumentPosition(existingRuler)
            return
        }
        controller.addStraightRuler(createStraightRulerConfig())
    }

    fun showTriangleRulerInstrument() {
        val controller = instrumentController ?: return
        val existingRuler = controller.scene.instruments.firstOrNull { it.type == MSInstrumentType.TRIANGLE_RULER }
        if (existingRuler != null) {
            controller.resetInstrumentPosition(existingRuler)
            return
        }
        val config = createTriangleRulerConfig(MSInstrumentType.TRIANGLE_RULER)
        controller.addTriangleRuler(config)
    }

    /**
     * The scalene triangle is matched by its own type, so it can be shown alongside the equal-leg
     * triangle.
     */
    fun showScaleneRightTriangleRulerInstrument() {
        val controller = instrumentController ?: return
        val existingRuler = controller.scene.instruments.firstOrNull {
            it.type == MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER
        }
        if (existingRuler != null) {
            controller.resetInstrumentPosition(existingRuler)
            return
        }
        val config = createTriangleRulerConfig(MSInstrumentType.SCALENE_RIGHT_TRIANGLE_RULER)
        controller.addTriangleRuler(config)
    }

    /**
     * Same single-instance rule; a new compass takes its maximum radius from the overlay width at
     * this moment.
     */
    fun showCompassInstrument() {
        val controller = instrumentController ?: return
        val existingCompass = controller.scene.instruments.firstOrNull { it.type == MSInstrumentType.COMPASS }
        if (existingCompass != null) {
            controller.resetInstrumentPosition(existingCompass)
            return
        }
        controller.addCompass(createCompassConfig())
    }

    /**
     * Undoes the registration made in initWhiteboard. A failure while removing the listener is
     * only logged, and the controller is still released and the flag cleared, so a second call
     * does nothing.
     */
    private fun releaseSelectedGraphicController() {
        if (!selectedGraphicControllerRegistered) {
            return
        }
        runCatching {
            if (isViewModelReady()) {
                mViewModel.userManager.currentUserInfo.msGestureDispatcher
                    .getGesture(MSGestureIndexs.GESTURE_SELECT)
                    ?.let { it as? MSGestureSelect }
                    ?.removeSelectedListener(selectedGraphicController)
            }
        }.onFailure {
            Log.w(TAG, "releaseSelectedGraphicController failed", it)
        }
        selectedGraphicController.release()
        selectedGraphicControllerRegistered = false
    }

    /**
     * Removes every instrument and drops the stored snapshot, so nothing is restored when a view
     * is created again; used on shutdown and when history data replaces the page manager.
     */
    private fun clearInstrumentScene() {
        instrumentController?.removeAll()
        if (isViewModelReady()) {
            mViewModel.instrumentSceneSnapshot = null
        }
    }

    /**
     * Tears the board down in order: the flags that stop imports and scale updates come first,
     * then instruments, the surface and user resources are released, each in runCatching so one
     * failure doesn't stop the rest. The gesture dispatcher is released and replaced by a new
     * instance. It ends by finishing the task and killing this process.
     */
    fun shutdownWhiteboard() {
        Log.i(TAG, "shutdownWhiteboard !!!!")
        isWhiteboardShuttingDown = true
        isImageImportReady = false
        pendingImageDrainJob?.cancel()
        pendingImageDrainJob = null
        scaleOverlayView?.release()
        scaleOverlayView = null
        instrumentSessionEnding = true
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = null
        clearInstrumentScene()
        if (::surfaceViewWhiteboard.isInitialized) {
            runCatching {
                surfaceViewWhiteboard.releaseResource()
            }.onFailure {
                Log.e(TAG, "release surface resource failed", it)
            }
        }
        if (isViewModelReady()) {
            runCatching {
                mViewModel.userManager.releaseResource()
            }.onFailure {
                Log.e(TAG, "release user resource failed", it)
            }
            runCatching {
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.release()
                mViewModel.userManager.currentUserInfo.msGestureDispatcher = MSGestureDispatcher()
            }.onFailure {
                Log.e(TAG, "reset local gesture dispatcher failed", it)
            }
        }
        popupViewHolder.releaseAllPopup()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireActivity().finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }

    /**
     *编写操作菜单
     */
    private fun initActionView() {
        // ActionClickHandler gets the context only through a weak reference.
        val mContext = WeakReference(context)
        joinMeetingBtn = mViewBind.joinMeetingBtn
        joinMeetingBtn?.setOnClickListener {
            showJoinMeetingPopup()
        }
        //action 点击监听集合
        with(mViewBind.actionViewLocal) {
            selectMode()//设置默认为选择控件
            hideClearItem()//隐藏清空按钮
            useLocalMenuItemAppearance()
            enableToolsItem()
            updateLocalPenMenuIcon()
            setDelegate(ActionClickHandler(mContext,this@WhiteboardLocalFragment))
            initDefaultSelectItem()
        }
    }

    /**
     * With big-pen erasure on, the big-pen half of the icon uses colorTypeOne instead of the pen
     * color, the same rule refreshPenPanelForCurrentLocalState applies to the panel.
     */
    fun updateLocalPenMenuIcon() {
        val isBigPenErasureEnabled = isLocalBigPenErasureEnabled()
        val bigPenIconColor = if (isBigPenErasureEnabled) ColorConstants.colorTypeOne else mViewModel.penColor
        mViewBind.actionViewLocal.setDualColorPenIcon(
            mViewModel.smallPenColor,
            bigPenIconColor,
            isBigPenErasureEnabled
        )
    }

    private fun isLocalBigPenErasureEnabled(): Boolean {
        // Missing threshold data counts as off.
        return PenThresSetting.get().thresHolderData?.isBigPenErasureOpen == true
    }

    /**
     * Saves only on an actual change but always refreshes the pen panel and the toolbar icon; when
     * threshold data isn't loaded it returns before any refresh.
     */
    fun setLocalBigPenErasureEnabled(isOpen: Boolean) {
        val thresHolderData = PenThresSetting.get().thresHolderData ?: return
        if (thresHolderData.isBigPenErasureOpen != isOpen) {
            thresHolderData.isBigPenErasureOpen = isOpen
            PenThresSetting.get().saveThresHolder()
        }
        refreshPenPanelForCurrentLocalState()
        updateLocalPenMenuIcon()
    }

    /**
     * Fills the open pen panel from view model state and returns when no panel is open. With
     * erasure on, the big-pen color shows colorTypeOne, and when the big-pen tab is selected the
     * width shows strokeSizeTwo, whatever the stored big-pen values are.
     */
    fun refreshPenPanelForCurrentLocalState() {
        val penPanel = popupViewHolder.penPanelPopup02 ?: return
        val isBigPenErasureEnabled = isLocalBigPenErasureEnabled()
        val displayPenType = if (selectedPenPanelIsLeft) mViewModel.smallPenType else mViewModel.penType
        val displayStrokeWidth = when {
            isBigPenErasureEnabled && !selectedPenPanelIsLeft -> LineConstants.strokeSizeTwo
            selectedPenPanelIsLeft -> mViewModel.smallPenStrokeWidth
            else -> mViewModel.penStrokeWidth
        }
        val displayBigPenColor = if (isBigPenErasureEnabled) ColorConstants.colorTypeOne else mViewModel.penColor
        penPanel.setSelectedTab(selectedPenPanelIsLeft)
        penPanel.bindBigPenErasureState(isBigPenErasureEnabled)
        penPanel.setPenInfo(
            displayPenType,
            displayStrokeWidth,
            displayBigPenColor,
            mViewModel.smallPenColor
        )
        penPanel.setDarkMode(mViewModel.isDarkMode)
        penPanel.setOcrToolsEnabled(ocrFeatureEnabled)
    }

    /**
     * 显示擦除工具面板
     */
    fun showErasePanel() {
        // Action codes 100 and 101 turn big-pen erasure on or off, 102 and 103 set erasure slot 0
        // and save, 104 clears the page and closes the panel; others are ignored. 100 and 101 act
        // only when threshold data exists.
        context?.let { mContext ->
            val erasePanelPopup = ErasePanelPopup(mContext)

            //监听点击回调
            erasePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {}

                override fun onActionClick(index: Int) {
                    val thresHolderData = PenThresSetting.get().thresHolderData
                    when (index) {
                        100 -> thresHolderData?.let { setLocalBigPenErasureEnabled(true) }
                        101 -> thresHolderData?.let { setLocalBigPenErasureEnabled(false) }
                        102 -> {
                            thresHolderData?.setErasureOpen(0, true)
                            PenThresSetting.get().saveThresHolder()
                        }
                        103 -> {
                            thresHolderData?.setErasureOpen(0, false)
                            PenThresSetting.get().saveThresHolder()
                        }
                        104 -> {
                            clearAll()
                            erasePanelPopup.dismiss()
                        }
                        else -> {}
                    }

                }
            })

            // The panel is bound in a post, reading threshold data at that later moment rather
            // than when the popup object was built.
            erasePanelPopup.post {
                val thresHolderData = PenThresSetting.get().thresHolderData
                erasePanelPopup.bindState(
                    thresHolderData?.isBigPenErasureOpen == true,
                    thresHolderData?.isErasureOpen(0) == true
                )
            }

            XPopup.Builder(mContext)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.getEraseItem())
                .asCustom(erasePanelPopup)
                .show()
        }
    }

    /**
     * 显示设置面板
     */
    fun showSettingsPopup() {
        context?.let { mContext ->
            val settingPopup = SettingsPopup(mContext)
            settingPopup.setPenCalibrationEnabled(true)
            settingPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {}

                override fun onActionClick(index: Int) {
                    when (index) {
                        // Each action launches on the main dispatcher in GlobalScope, which is not
                        // tied to the fragment lifecycle: 0 opens background selection, 1 the
                        // about dialog, 2 pen calibration after 300 ms.
                        0 -> GlobalScope.launch(Dispatchers.Main) { showBgSelectPopupDelayed(this@WhiteboardLocalFragment) }
                        1 -> GlobalScope.launch(Dispatchers.Main) { showAboutDialogDelayed(this@WhiteboardLocalFragment) }
                        2 -> GlobalScope.launch(Dispatchers.Main) { showPenCalibrationAfterDelay() }
                        else -> {}
                    }
                }
            })

            XPopup.Builder(mContext)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.getSettingsItem())
                .asCustom(settingPopup)
                .show()
        }
    }

    /**
     * Single instance guarded by popupViewHolder.toolsPopup, which its own dismiss listener
     * clears. Actions 0 to 3 show or reset an instrument, 4 opens the image picker for the
     * whiteboard, 5 launches the external upload app.
     */
    fun showToolsPopup() {
        if (popupViewHolder.toolsPopup != null) {
            return
        }
        context?.let { mContext ->
            val toolsPopup = ToolsPopup(mContext)
            popupViewHolder.toolsPopup = toolsPopup
            toolsPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    popupViewHolder.toolsPopup = null
                }

                override fun onActionClick(index: Int) {
                    when (index) {
                        0 -> showStraightRulerInstrument()
                        1 -> showTriangleRulerInstrument()
                        2 -> showScaleneRightTriangleRulerInstrument()
                        3 -> showCompassInstrument()
                        4 -> openImageDocumentPicker()
                        5 -> launchViiUpload()
                        else -> {}
                    }
                }
            })
            XPopup.Builder(mContext)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.getToolsItem())
                .asCustom(toolsPopup)
                .show()
        }
    }


    private fun openImageDocumentPicker() {
        openImageFileManager(ImagePickTarget.WHITEBOARD)
    }

    /**
     * Starts the explicit component with the overlay action; when that app isn't installed or
     * refuses the launch with a SecurityException, a centered failure toast is shown instead.
     */
    private fun launchViiUpload() {
        val intent = Intent(VIIUPLOAD_SHOW_OVERLAY_ACTION).apply {
            component = ComponentName(
                VIIUPLOAD_PACKAGE,
                VIIUPLOAD_PERMISSION_ACTIVITY,
            )
        }
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "ViiUpload activity not found", error)
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.viiupload_launch_failed),
            )
        } catch (error: SecurityException) {
            Log.w(TAG, "ViiUpload activity cannot be launched", error)
            Toaster.showToastCenter(
                requireContext(),
                getString(R.string.viiupload_launch_failed),
            )
        }
    }

    /**
     * Opens the file manager limited to images and hands on only the first selected file; failures
     * are logged and cancel or save results ignored. target decides whether the image becomes a
     * background or a whiteboard picture.
     */
    private fun openImageFileManager(target: ImagePickTarget) {
        if (!isAdded || !isViewModelReady()) return
        MSFileManager.create(requireContext())
            .show(
                childFragmentManager,
                MSFileManagerRequest(
                    mode = MSFileManagerMode.OPEN_FILE,
                    initialCategory = MSFileCategory.IMAGE,
                    allowedCategories = setOf(MSFileCategory.IMAGE),
                ),
            ) { result ->
                when (result) {
                    is MSFileManagerResult.Selected -> result.files.firstOrNull()
                        ?.let { handleSelectedImageFile(it, target) }

                    is MSFileManagerResult.Failed ->
                        Log.e(TAG, "Image file manager failed: ${result.error.code}")

                    MSFileManagerResult.Canceled -> Unit
                    is MSFileManagerResult.Saved -> Unit
                }
            }
    }

    /**
     * Both locator kinds become a Uri, so the background and whiteboard paths treat file paths and
     * content Uris the same way.
     */
    private fun handleSelectedImageFile(file: MSFileReference, target: ImagePickTarget) {
        if (!isAdded || !isViewModelReady()) return
        val uri = when (val locator = file.locator) {
            is MSStorageLocator.AbsolutePath -> Uri.fromFile(File(locator.value))
            is MSStorageLocator.ContentUri -> Uri.parse(locator.value)
        }
        when (target) {
            ImagePickTarget.BACKGROUND -> startFullUploadFlow(uri)
            ImagePickTarget.WHITEBOARD -> handleImportedImageUri(uri)
        }
    }

    /**
     * Uses the app-specific external Documents directory, falling back to filesDir/Documents when
     * getExternalFilesDir returns null; returns null only when the directory can't be created.
     */
    private fun ensureSandboxDocumentsDir(): File? {
        val target = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: File(requireContext().filesDir, "Documents")
        if (!target.exists() && !target.mkdirs()) {
            Log.e(TAG, "ensureSandboxDocumentsDir mkdirs failed: ${target.absolutePath}")
            return null
        }
        return target
    }

    /**
     * Entry point for images shared from other apps. Returns false only once shutdown has started;
     * otherwise it queues the Uri, even before the view exists, so true means queued, not
     * imported.
     */
    fun importImageFromExternalApp(uri: Uri, displayNameHint: String? = null): Boolean {
        if (isWhiteboardShuttingDown) {
            return false
        }
        pendingImportedImages.addLast(
            PendingImportedImage(
                uri = uri,
                displayNameHint = displayNameHint,
            ),
        )
        schedulePendingImportedImageDrain()
        return true
    }

    /**
     * Starts a drain only when none is running and a view exists; imports queued without a view
     * wait until initView calls this again, and a running drain also takes items added while it
     * loops.
     */
    private fun schedulePendingImportedImageDrain() {
        if (pendingImageDrainJob?.isActive == true || !isAdded || view == null) {
            return
        }
        // Imports queued images in order, polling until the whiteboard is able to accept them.
        pendingImageDrainJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                while (isActive && pendingImportedImages.isNotEmpty()) {
                    // While the board isn't ready the loop polls every
                    // IMAGE_IMPORT_DRAIN_INTERVAL_MS; shutdown ends the loop and leaves the rest
                    // of the queue in place.
                    if (!canProcessPendingImportedImage()) {
                        if (isWhiteboardShuttingDown) {
                            break
                        }
                        delay(IMAGE_IMPORT_DRAIN_INTERVAL_MS)
                        continue
                    }

                    // Each item leaves the queue before its import starts, so a failed import
                    // isn't retried; handleImportedImageUri launches its own coroutine and returns
                    // at once, so the drain does not wait for each file.
                    val pendingImport = pendingImportedImages.removeFirst()
                    handleImportedImageUri(
                        uri = pendingImport.uri,
                        displayNameHint = pendingImport.displayNameHint,
                    )
                }
            } finally {
                pendingImageDrainJob = null
            }
        }
    }

    /**
     * All conditions must hold: import enabled, no shutdown, attached, at least STARTED, view
     * model ready, a selected page and a ready surface. A paused but still started fragment
     * imports; a stopped one waits.
     */
    private fun canProcessPendingImportedImage(): Boolean {
        return isImageImportReady &&
            !isWhiteboardShuttingDown &&
            isAdded &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            isViewModelReady() &&
            mViewModel.pageManager.selectedPage != null &&
            ::surfaceViewWhiteboard.isInitialized &&
            surfaceViewWhiteboard.isWhiteboardReady()
    }

    /**
     * Checks the page's picture limit up front, prepares the file on the IO dispatcher and inserts
     * it on the main thread; insertImportedImage checks the limit again, since the page can change
     * while the file is prepared.
     */
    private fun handleImportedImageUri(uri: Uri, displayNameHint: String? = null) {
        if (!isViewModelReady()) {
            Log.w(TAG, "handleImportedImageUri skip, mViewModel not ready")
            return
        }
        val currentPage = mViewModel.pageManager.selectedPage
        if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(currentPage, 1)) {
            WhiteboardImageLimitHelper.showLimitReachedToast(context)
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            val imported = try {
                prepareImportedImageFile(uri, displayNameHint)
            } catch (e: Exception) {
                Log.e(TAG, "prepareImportedImageFile failed with exception: $uri", e)
                null
            }
            if (imported == null) {
                Log.e(TAG, "prepareImportedImageFile failed: $uri")
                withContext(Dispatchers.Main) {
                    ShowImportFailedToast(this@WhiteboardLocalFragment).invoke()
                }
                return@launch
            }

            withContext(Dispatchers.Main) {
                InsertImportedImage(this@WhiteboardLocalFragment, imported).invoke()
            }
        }
    }

    /**
     * BACKGROUND sends the picked image into the custom background upload, WHITEBOARD places it on
     * the current page.
     */
    private enum class ImagePickTarget {
        BACKGROUND,
        WHITEBOARD,
    }

    companion object {
        /**
         * Poll interval of the import drain while the board can't take images.
         */
        private const val IMAGE_IMPORT_DRAIN_INTERVAL_MS = 16L
    }

    /**
     * Copies the Uri into a temp file, reads its size without decoding pixels, and writes the
     * result into the sandbox Documents directory. Images within 1920x1080 (landscape) or
     * 1080x1920 (portrait) are copied unchanged; larger ones are subsampled, scaled to fit and
     * re-encoded at quality 90. Returns null on unreadable input, and the temp file is deleted
     * after a copy or encode.
     */
    @Throws(IOException::class)
    private fun prepareImportedImageFile(uri: Uri, displayNameHint: String?): ImportedImageFile? {
        val context = requireContext()
        val tempInputFile = FileUtils.createTempFileFromUri(context, uri)
        if (tempInputFile == null || !tempInputFile.exists()) {
            Log.e(TAG, "prepareImportedImageFile temp copy failed for uri: $uri")
            return null
        }

        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(tempInputFile.absolutePath, boundsOptions)
        val sourceWidth = boundsOptions.outWidth
        val sourceHeight = boundsOptions.outHeight
        // Non-positive bounds mean BitmapFactory could not read the header, so the file is not
        // treated as an image.
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            Log.e(TAG, "prepareImportedImageFile invalid bounds from temp file -> $sourceWidth x $sourceHeight, path=${tempInputFile.absolutePath}")
            tempInputFile.delete()
            return null
        }

        val safeDir = ensureSandboxDocumentsDir() ?: return null
        val resolver = context.contentResolver
        // The provider's display name wins over the caller's hint; the extension is taken from
        // that name, then from the MIME type, then jpg.
        val displayName = queryDisplayName(uri) ?: displayNameHint
        val mimeType = resolver.getType(uri).orEmpty()
        val sourceExt = guessExtension(mimeType, displayName)
        val outputFile = File(safeDir, "wb_import_${System.currentTimeMillis()}.${sourceExt}")

        val sizeLimit = getImportSizeLimit(sourceWidth, sourceHeight)
        // Example: a landscape 4000x3000 photo exceeds 1920x1080 and is resized, while a portrait
        // 1000x1800 image fits 1080x1920 and is copied as is.
        val needResize = sourceWidth > sizeLimit.first || sourceHeight > sizeLimit.second
        if (!needResize) {
            tempInputFile.copyTo(outputFile, overwrite = true)
            tempInputFile.delete()
            return ImportedImageFile(outputFile, sourceWidth, sourceHeight)
        }

        // inSampleSize first decodes at a power-of-two fraction to limit memory; the exact fit is
        // done by createScaledBitmap below.
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(
                sourceWidth,
                sourceHeight,
                sizeLimit.first,
                sizeLimit.second
            )
        }
        val sampledBitmap = BitmapFactory.decodeFile(tempInputFile.absolutePath, decodeOptions)
        if (sampledBitmap == null) {
            Log.e(TAG, "prepareImportedImageFile decode sampled bitmap failed: ${tempInputFile.absolutePath}")
            tempInputFile.delete()
            return null
        }

        // The scale fits both limits and never enlarges. Example: 4000x3000 at sample size 2
        // decodes as 2000x1500; min(1920/2000, 1080/1500, 1) = 0.72 gives 1440x1080.
        val scale = minOf(
            sizeLimit.first.toFloat() / sampledBitmap.width,
            sizeLimit.second.toFloat() / sampledBitmap.height,
            1f
        )
        val targetWidth = (sampledBitmap.width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (sampledBitmap.height * scale).roundToInt().coerceAtLeast(1)
        val finalBitmap = if (targetWidth == sampledBitmap.width && targetHeight == sampledBitmap.height) {
            sampledBitmap
        } else {
            Bitmap.createScaledBitmap(sampledBitmap, targetWidth, targetHeight, true)
        }

        // Bitmaps with alpha are saved as PNG to keep transparency, the rest as JPEG; the quality
        // of 90 affects only JPEG, since PNG is lossless.
        val outputFormat = if (finalBitmap.hasAlpha()) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val outputExt = if (outputFormat == Bitmap.CompressFormat.PNG) "png" else "jpg"
        // 扩展名一致时沿用已生成的输出文件名
        val finalOutputFile = if (outputExt == sourceExt) {
            outputFile
        } else {
            File(safeDir, "wb_import_${System.currentTimeMillis()}.${outputExt}")
        }
        FileOutputStream(finalOutputFile).use { output ->
            finalBitmap.compress(outputFormat, 90, output)
        }

        tempInputFile.delete()
        // The sampled bitmap is recycled only when scaling made a new bitmap, so the same bitmap
        // is never recycled twice.
        if (finalBitmap !== sampledBitmap) {
            sampledBitmap.recycle()
        }
        finalBitmap.recycle()

        // The returned size is the size written to disk, which insertImportedImage uses to center
        // the picture.
        return ImportedImageFile(finalOutputFile, targetWidth, targetHeight)
    }

    /**
     * 把本地导入图片转换成 DrawPic action，并居中放置到画布上。
     */
    internal fun insertImportedImage(importedImage: ImportedImageFile) {
        // Returns without inserting when no page is selected or the page has reached its picture
        // limit.
        val selectedPage = mViewModel.pageManager.selectedPage ?: return
        if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(selectedPage, 1)) {
            WhiteboardImageLimitHelper.showLimitReachedToast(context)
            return
        }
        val userInfo = mViewModel.userManager.currentUserInfo.msGestureDispatcher.userInfo.clone()
        val action = MSActionAppGenerator.generateAction(selectedPage, MSActionType.ACTION_DRAWPIC, userInfo) as MSActionDrawPic
        // onPicLoadSuccess later auto-selects NORMAL pictures whose own isNeedSelected flag is
        // set.
        action.isNeedSelected = true

        // Centers the picture in the drawer, falling back to the image size while the drawer size
        // is 0, which puts the picture at 0, 0. Example: a 1920x1080 drawer and a 1440x1080 image
        // give left 240 and top 0.
        val drawerWidth = GlobalDataManager.getInstance().drawerWidth.takeIf { it > 0 } ?: importedImage.width
        val drawerHeight = GlobalDataManager.getInstance().drawerHeight.takeIf { it > 0 } ?: importedImage.height
        val left = (drawerWidth - importedImage.width) / 2f
        val top = (drawerHeight - importedImage.height) / 2f
        val targetBounds = RectF(
            left,
            top,
            left + importedImage.width,
            top + importedImage.height
        )

        // The file path and target bounds reach the page through action.end with a
        // RecognizeResult.
        action.end(
            RecognizeResult(
                importedImage.file.absolutePath,
                1f,
                0L,
                emptyList(),
                targetBounds
            )
        )
    }

    /**
     * Picks the limit by orientation; square images count as landscape.
     */
    private fun getImportSizeLimit(width: Int, height: Int): Pair<Int, Int> {
        return if (width >= height) {
            1920 to 1080
        } else {
            1080 to 1920
        }
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay at or above the
     * request; 1 when the image already fits. Example: 4000x3000 against 1920x1080 checks 1500 and
     * 2000 at size 1, passes, then 750 at size 2 fails, giving 2.
     */
    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            var halfHeight = height / 2
            var halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
                halfHeight = maxOf(1, halfHeight)
                halfWidth = maxOf(1, halfWidth)
            }
        }
        return maxOf(1, inSampleSize)
    }

    /**
     * Any provider error, missing column or empty cursor yields null, so the caller falls back to
     * the hint.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return runCatching {
            requireContext().contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
        }.getOrNull()
    }

    /**
     * A name without a dot gives an empty suffix and falls through to the MIME lookup. Example:
     * photo.JPEG gives jpeg, an unnamed image/png gives png, and an unknown type gives jpg.
     */
    private fun guessExtension(mimeType: String, displayName: String?): String {
        displayName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }?.let { return it }
        return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.lowercase() ?: "jpg"
    }

    /**
     * Single instance through popupViewHolder.penCalibrationDialog, and its dismissal releases
     * every popup. Current values come from the saved threshold data, 0 when it is missing; the
     * initial values come from the assets defaults, with fallbacks of 6, 20 and 40.
     */
    internal fun showPenCalibrationDialog() {
        if (popupViewHolder.penCalibrationDialog != null) {
            return
        }
        val context = context ?: return
        // 获取当前阈值设置
        val thresholdData = com.gartanix.mswbframework.utils.penthresholder.PenThresSetting.get().getThresHolderData()
        
        popupViewHolder.penCalibrationDialog = PenCalibrationDialog(context).apply {
            setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }
            })
            // 设置当前值
            setThresholdValues(
                thresholdData?.getPenThreasHolder(0) ?: 0f,
                thresholdData?.getPenThreasHolder(1) ?: 0f,
                thresholdData?.getRectErasureThreasHolder(0) ?: 0f
            )
            // 设置默认值（从assets文件读取）
            val defaultData = com.gartanix.mswbframework.utils.penthresholder.PenThresSetting.get().loadAssetsDefaults(context)
            setInitialThresholdValues(
                defaultData?.getPenThreasHolder(0) ?: 6f,
                defaultData?.getPenThreasHolder(1) ?: 20f,
                defaultData?.getRectErasureThreasHolder(0) ?: 40f
            )
            // 设置重置按钮点击监听
            setOnResetClickListener { }
            // 设置保存按钮点击监听
            setOnSaveClickListener(PenCalibrationApplyAction)
        }
        
        XPopup.Builder(context).asCustom(popupViewHolder.penCalibrationDialog).show()
    }
    
    // 关于弹窗
    internal fun showAboutDialog() {
        if (popupViewHolder.aboutDialog != null) {
            return
        }
        val context = context ?: return
        // The version text is set in a post after show, using the value last passed to
        // setVersionString.
        val aboutDialog = AboutDialog(context).apply {
            setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }
            })
        }
        popupViewHolder.aboutDialog = aboutDialog
        XPopup.Builder(context).asCustom(aboutDialog).show()
        aboutDialog.post {
            aboutDialog.setVersionString(versionString)
        }
    }

    // 画笔设置面板
    internal fun showPenPanel() {
        // Listeners are attached in a post, and the tab is reset to the small pen each time the
        // panel opens.
        val context = context ?: return
        if (popupViewHolder.penPanelPopup02 != null) {
            return
        }
        popupViewHolder.penPanelPopup02 = PenPanelPopup02(context).apply {
            post {
                selectedPenPanelIsLeft = true
                setOnTabSelectedListener(PenPanelTabListener(this@WhiteboardLocalFragment))
                setBigPenErasureSwitchListener(LocalBigPenErasureToggleAction(this@WhiteboardLocalFragment))
                setPenToolClickListener(PenPanelToolListener(this@WhiteboardLocalFragment))
                setStrokeViewDelegate(PenPanelStrokeListener(this@WhiteboardLocalFragment))
                setColorViewDelegate(PenPanelColorListener(this@WhiteboardLocalFragment, this@apply))
                setOnPopupDismissListener(PenPanelPopup02Listener(this@WhiteboardLocalFragment))

                refreshPenPanelForCurrentLocalState()
            }
        }
        val btnPen = IntArray(2)
        mViewBind.actionViewLocal.getPenItem().getLocationOnScreen(btnPen)
        // The popup is moved left by the pen item's screen x minus the xm12 dimension. Example: a
        // pen item at x = 300 with xm12 at 12 px gives offsetX -288.
        val offset = btnPen[0] - context.resources.getDimension(R.dimen.xm12).toInt()
        XPopup.Builder(context)
            .offsetX(-offset)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionViewLocal.getPenItem())
            .asCustom(popupViewHolder.penPanelPopup02)
            .show()
    }

    /**
     * 更新 OCR 功能开关，视图已创建时刷新画笔面板
     */
    fun setOcrFeatureEnabled(enabled: Boolean) {
        ocrFeatureEnabled = enabled
        // Before the view exists only the flag is stored; the pen panel picks it up on its next
        // refresh.
        if (isAdded && view != null) {
            refreshPenPanelForCurrentLocalState()
        }
    }

    /**
     * The downloading toast shows once per update cycle; READY or FAILED re-arms it for the next
     * download.
     */
    fun onOcrModelProgress(modelKey: String, phase: OcrModelUpdateManager.UpdatePhase, progress: Int) {
        Log.d(TAG, "OCR模型更新进度 model=$modelKey phase=$phase progress=$progress")
        if (phase == OcrModelUpdateManager.UpdatePhase.DOWNLOADING && !hasShownOcrDownloadingToast) {
            hasShownOcrDownloadingToast = true
            showOcrDownloadingToast5s()
        }
        if (phase == OcrModelUpdateManager.UpdatePhase.READY || phase == OcrModelUpdateManager.UpdatePhase.FAILED) {
            hasShownOcrDownloadingToast = false
        }
    }

    /**
     * An empty key set is ignored; otherwise a forced reload is requested, though shouldReloadOcr
     * still skips it while the model files' fingerprint is unchanged.
     */
    fun onOcrModelsHotUpdated(updatedModelKeys: Set<String>) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onOcrModelsHotUpdated skip, mViewModel not ready")
            return
        }
        if (updatedModelKeys.isEmpty()) return
        requestOcrReload(reason = "models_hot_updated", force = true)
    }

    /**
     * Models that are no longer all present turn OCR off at once; when they become ready an
     * unforced reload is requested.
     */
    fun onOcrModelReadyChanged(allRequiredReady: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onOcrModelReadyChanged skip, mViewModel not ready")
            return
        }
        if (!allRequiredReady) {
            setOcrFeatureEnabled(false)
            return
        }
        requestOcrReload(reason = "ready_changed", force = false)
    }

    /**
     * Runs the reload on the caller's thread. When shouldReloadOcr says none is needed, the
     * feature flag is only synced to readiness, and stays unchanged when models are ready but
     * recognizers aren't. A call arriving during a reload leaves a follow-up only if it, or an
     * earlier queued call, was forced.
     */
    private fun requestOcrReload(reason: String, force: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "requestOcrReload skip, mViewModel not ready")
            return
        }
        if (!shouldReloadOcr(force)) {
            val modelsReady = OcrModelUpdateManager.areRequiredModelsReady()
            if (modelsReady && mViewModel.userManager.areOcrRecognizersReady()) {
                setOcrFeatureEnabled(true)
                lastLoadedOcrFingerprint = buildOcrModelFingerprint()
            } else if (!modelsReady) {
                setOcrFeatureEnabled(false)
            }
            Log.d(TAG, "skip OCR reload, reason=$reason force=$force")
            return
        }
        if (isOcrReloading) {
            pendingOcrReloadForce = pendingOcrReloadForce || force
            Log.d(TAG, "OCR reload queued, reason=$reason force=$force")
            return
        }
        isOcrReloading = true
        try {
            Log.d(TAG, "start OCR reload, reason=$reason force=$force")
            val ok = mViewModel.userManager.reloadOcrModels()
            setOcrFeatureEnabled(ok)
            if (ok) {
                lastLoadedOcrFingerprint = buildOcrModelFingerprint()
            }
            Log.d(TAG, "finish OCR reload, reason=$reason force=$force ok=$ok")
        } finally {
            isOcrReloading = false
        }
        // The follow-up runs after isOcrReloading is cleared, so it passes the guard; the
        // recursion stops once no forced request arrived meanwhile.
        if (pendingOcrReloadForce) {
            pendingOcrReloadForce = false
            requestOcrReload("pending", force = true)
        }
    }

    /**
     * A reload is needed unless recognizers are loaded, OCR is enabled and the fingerprint is
     * unchanged, and never while models are missing. The first fingerprint seen with recognizers
     * ready becomes the baseline, so that call compares equal and skips the reload.
     */
    private fun shouldReloadOcr(force: Boolean): Boolean {
        if (!isViewModelReady()) {
            Log.w(TAG, "shouldReloadOcr skip, mViewModel not ready")
            return false
        }
        if (!OcrModelUpdateManager.areRequiredModelsReady()) {
            return false
        }
        val isReady = mViewModel.userManager.areOcrRecognizersReady()
        val fingerprint = buildOcrModelFingerprint()
        if (fingerprint != null && lastLoadedOcrFingerprint == null && isReady) {
            lastLoadedOcrFingerprint = fingerprint
        }
        if (isReady && ocrFeatureEnabled) {
            // Without a fingerprint only a forced reload is done
            if (fingerprint == null) {
                return force
            }
            return fingerprint != lastLoadedOcrFingerprint
        }
        return true
    }

    /**
     * Summarizes the shared model directory as path, file count and newest modification time, for
     * example path|3|T for three files whose newest changed at T. Adding, removing or touching a
     * file changes it; null when there is no path or directory.
     */
    private fun buildOcrModelFingerprint(): String? {
        val rootPath = OcrModelUpdateManager.getModelPath("shared") ?: return null
        val root = File(rootPath)
        if (!root.exists()) {
            return null
        }
        var count = 0
        var latest = 0L
        root.walkTopDown().forEach { file ->
            if (file.isFile) {
                count += 1
                latest = maxOf(latest, file.lastModified())
            }
        }
        return "${root.absolutePath}|$count|$latest"
    }

    /**
     * Single instance; values and listeners are applied in a post, and dismissing releases every
     * popup held by popupViewHolder.
     */
    internal fun showLinePanelPopup() {
        if (null != popupViewHolder.linePanelPopup) {
            return
        }
        context?.also {
            val tmpLinePanelPopup = LinePanelPopup(it)
                .also { popup ->
                    popupViewHolder.linePanelPopup = popup
                    popup.post {
                        popup.setLineInfo(
                            mViewModel.lineType,
                            mViewModel.lineStrokeWidth,
                            mViewModel.lineColor
                        )
                        popup.setDarkMode(mViewModel.isDarkMode)
                        popup.setDelegate(LinePanelTypeListener(this@WhiteboardLocalFragment))
                        popup.setStrokeViewDelegate(LinePanelStrokeListener(this@WhiteboardLocalFragment))
                        popup.setColorViewDelegate(LinePanelColorListener(this@WhiteboardLocalFragment, popup))
                    }
                }
            tmpLinePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) = Unit

            })
            XPopup.Builder(it)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.getLineItem())
                .asCustom(tmpLinePanelPopup)
                .show()
        }

    }

    /**
     * Same pattern as the line panel; on dismiss updateShapeToolProps runs before the popups are
     * released.
     */
    internal fun showShapePanelPopup() {
        if (null != popupViewHolder.shapePanelPopup) {
            return
        }
        context?.also {
            val tmpShapePanelPopup = ShapePanelPopup(it)
                .also { popup ->
                    popupViewHolder.shapePanelPopup = popup
                    popup.post {
                        popup.setDarkMode(mViewModel.isDarkMode)
                        popup.setShapeInfo(
                            mViewModel.shapeType,
                            mViewModel.shapeTransparentType,
                            mViewModel.shapeColor,
                            mViewModel.shapeStrokeWidth
                        )
                        popup.setDelegate(ShapeTypeListener(this@WhiteboardLocalFragment))
                        popup.setStrokeViewDelegate(StrokeWidthListener(this@WhiteboardLocalFragment))
                        popup.setColorViewDelegate(ShapeColorListener(this@WhiteboardLocalFragment, popup))
                    }
                }
            tmpShapePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    mViewModel.updateShapeToolProps()
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) = Unit
            })
            XPopup.Builder(it)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.getShapeItem())
                .asCustom(tmpShapePanelPopup)
                .show()
        }
    }

    /**
     * type and isLeft pass through to WhiteboardLocalColorWheelListener; the shape panel uses type
     * 3. The slot is cleared only while it still holds this popup, so an older popup's dismissal
     * can't clear a newer one.
     */
    internal fun showColorWheelPopup(attachView: View, type: Int, isLeft: Boolean = true) {
        // one time only show one color wheel popup
        if (null != popupViewHolder.colorWheelPopup) {
            return
        }
        context?.also { ctx ->
            val tmpColorWheelPopup = ColorWheelPopup(ctx).also { popup ->
                popupViewHolder.colorWheelPopup = popup
            }.apply {
                setOnColorWheelDismissedListener {
                    if (popupViewHolder.colorWheelPopup === this@apply) {
                        popupViewHolder.colorWheelPopup = null
                    }
                }
                setOnColorSelectedListener(WhiteboardLocalColorWheelListener(this@WhiteboardLocalFragment, type, isLeft))
            }
            XPopup.Builder(ctx)
                .atView(attachView)
                .asCustom(tmpColorWheelPopup)
                .show()
        }
    }

    /**
     * With the permission, goSaveFile saves the board as an image through MainThread.runOnAsync
     * and passes the Uri to the callback wrapped in MainThreadUriCallback. Without it, both
     * outcomes wait in the pending fields for localSavePermissionLauncher; a denial dismisses the
     * loading HUD when saving and always shows a toast.
     */
    private fun checkAndRequestPermission(
        goSaveFile: Boolean = false, callback: ((Uri) -> Unit)?
    ) {
        context?.also { ctx ->

            if (PermissionUtils.hasWritePermission(ctx)) {
                Log.i(TAG, "本地保存目录 -> ${FileManager.getLocalDir()}")
                Log.i(TAG, "已经给了文件写入权限")
                if (goSaveFile) {
                    MainThread.runOnAsync {
                        saveWBFileAsPic2Disk(
                            MainThreadUriCallback(callback)
                        )
                    }

                }
            } else {
                pendingStoragePermissionGranted = {
                    Log.i(TAG, "权限已授予，可以写入文件")
                    Log.i(TAG, "本地保存目录 -> ${FileManager.getLocalDir()}")
                    if (goSaveFile) {
                        MainThread.runOnAsync(SavePicThenCallback(this, callback))
                    }
                }
                pendingStoragePermissionDenied = {
                    Log.i(TAG, "权限被拒绝，无法写入文件")
                    if (goSaveFile) {
                        _binding?.loadingHudLocal?.dismiss()
                    }
                    Toaster.showToastCenter(ctx, "写入权限被拒绝，某些功能可能无法正常使用")
                }
                PermissionUtils.requestWritePermission(requireActivity(), localSavePermissionLauncher)
            }

        }
    }

    internal fun saveWBFileAsPic2Disk(uriCallback: (Uri) -> Unit) {
        mViewModel.saveWbAsPic2File(uriCallback)

    }

    private fun saveWbFile2Disk(): Uri {
        return mViewModel.saveWb2File()

    }

    private fun showJoinMeetingPopup() {
        if (null != popupViewHolder.joinMeetingPopup) {
            return
        }

        context?.also {
            val tmpJoinMeetingPopup =
                JoinMeetingPopup(it).also { popup -> popupViewHolder.joinMeetingPopup = popup }
            tmpJoinMeetingPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {
                    // Indices 0 and 1 pass through as the type and anything else becomes 0;
                    // choosing either saves the board as an image and hands the Uri to
                    // JoinMeetingUriCallback.
                    val type = when (index) {
                        0 -> 0
                        1 -> 1
                        else -> 0
                    }
                    Log.i(TAG, "type类型->$type")
                    // The loading HUD is shown before the permission check, and a denied permission
                    // dismisses it again.
                    _binding?.loadingHudLocal?.show("")
                    checkAndRequestPermission(
                        true,
                        callback = JoinMeetingUriCallback(this@WhiteboardLocalFragment, type)
                    )
                }

            })
            val windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            windowManager.defaultDisplay.getRealSize(point)
            val screenWidth = point.x
            val location = IntArray(2)
            val icon = mViewBind.joinMeetingBtn
            icon.getLocationOnScreen(location)
            val iconCenterX = location[0] + icon.width / 2f
            val popupWidth =
                it.resources.getDimension(com.gartanix.mswhiteboardsdk.R.dimen.xm218).toInt()
            // Example: screen 1920, margin 12, popup width 436 (half 218) and icon center 1800
            // give 2018 > 1908, so extraOffsetX = 1908 - 218 - 1800 = -110.
            val halfPopupWidth = popupWidth / 2f
            val rightMargin = it.resources.getDimension(com.gartanix.mswhiteboardsdk.R.dimen.xm12)
                .toInt()
            // Shift the popup left so it stays inside the right screen edge
            val extraOffsetX = if (iconCenterX + halfPopupWidth > screenWidth - rightMargin) {
                (screenWidth - rightMargin - halfPopupWidth - iconCenterX).toInt()
            } else 0
            XPopup.Builder(it)
                .atView(mViewBind.joinMeetingBtn)
                .offsetX(extraOffsetX)
                .offsetY(popupOffsetY)
                .asCustom(tmpJoinMeetingPopup)
                .show()


        }
    }

    /**
     * The page number is 1-based. The item is disabled only when page 1 of 1 is shown, which in
     * practice means a single page.
     */
    internal fun updatePageListText() {
        if (!isViewModelReady()) {
            Log.w(TAG, "updatePageListText skip, mViewModel not ready")
            return
        }
        val currentPageIndex = mViewModel.pageManager.selectedPageIndex + 1
        val totalPageCount = mViewModel.pageManager.pageCount
        val isFirstPage = currentPageIndex == 1
        val isSinglePage = totalPageCount == 1
        val shouldDisable = isFirstPage && isSinglePage
        val enable = if (shouldDisable) {
            false
        } else {
            true
        }
        _binding?.actionViewLocal?.updatePageListItem(enable, currentPageIndex, totalPageCount)
    }

    /**
     * The new page item is disabled exactly at maxPageCount, the same equality at which addPage
     * refuses.
     */
    private fun updateNewPageItem() {
        if (!isViewModelReady()) {
            Log.w(TAG, "updateNewPageItem skip, mViewModel not ready")
            return
        }
        val currentPageCount = mViewModel.pageManager.pageCount
        val needEnableNewPage = currentPageCount != mViewModel.maxPageCount
        _binding?.actionViewLocal?.updateNewPageItem(needEnableNewPage)
    }

    /**
     * Returns quietly when the selected page has nothing to undo; redo below follows the same
     * rule.
     */
    internal fun undo() {
        if (!isViewModelReady()) {
            Log.w(TAG, "undo skip, mViewModel not ready")
            return
        }
        if (!mViewModel.pageManager.selectedPage.undoEnable) {
            return
        }
        mViewModel.undo()
    }

    internal fun redo() {
        if (!isViewModelReady()) {
            Log.w(TAG, "redo skip, mViewModel not ready")
            return
        }
        if (!mViewModel.pageManager.selectedPage.redoEnable) {
            return
        }
        mViewModel.redo()
    }


    /**
     * Guarded by its own field instead of popupViewHolder; the dismiss listener clears it.
     * Keyboard auto-focus and auto-open are turned off for this popup.
     */
    internal fun showMorePopupView() {
        if (localWhiteboardMenuPopup != null) return

        val ctx = context ?: return
        localWhiteboardMenuPopup = LocalWhiteboardMenuPopup(ctx)
            .setOnActionClickListener { action ->
                when (action) {
                    LocalWhiteboardMenuAction.OPEN -> requestOpenLocalWb()
                    LocalWhiteboardMenuAction.SAVE -> requestSaveLocalWb()
                    LocalWhiteboardMenuAction.EXIT -> requestExitLocalWhiteboard()
                }
            }
            .setOnPopupDismissListener {
                localWhiteboardMenuPopup = null
            }

        XPopup.Builder(ctx)
            .autoFocusEditText(false)
            .autoOpenSoftInput(false)
            .atView(mViewBind.actionViewLocal.getLocalMenuItem())
            .offsetY(popupOffsetY)
            .asCustom(localWhiteboardMenuPopup)
            .show()
    }


    /**
     * Discovers storage targets first and stops with a failure message if that throws. On confirm
     * the dialog enters its saving state, storage permission is ensured, and
     * performLocalWhiteboardSave runs; afterSave lets the open and exit flows continue after the
     * save.
     */
    private fun requestSaveLocalWb(
        initialAction: LocalWhiteboardSaveAction = LocalWhiteboardSaveAction.SAVE,
        afterSave: (() -> Unit)? = null,
    ) {
        if (!isViewModelReady() || surfaceViewWhiteboard == null) return

        val exporter = LocalWhiteboardFileExporter(requireContext().applicationContext)
        val storageTargets = try {
            exporter.discoverStorageTargets()
        } catch (error: Throwable) {
            Log.e(TAG, "Unable to discover storage targets", error)
            showLocalWbMessage(getString(R.string.local_whiteboard_save_failed))
            return
        }

        LocalWhiteboardSaveDialogLauncher.show(
            hostContext = requireContext(),
            initialAction = initialAction,
            storageTargets = storageTargets,
            onConfirm = { dialog, request ->
                dialog.setSaving(true)
                ensureLocalSaveStoragePermission(
                    onGranted = {
                        performLocalWhiteboardSave(
                            dialog = dialog,
                            request = request,
                            exporter = exporter,
                            afterSave = afterSave,
                        )
                    },
                    onDenied = {
                        dialog.setSaving(false)
                        showLocalWbMessage(getString(R.string.local_whiteboard_save_failed))
                    },
                )
            },
        )
    }

    private fun ensureLocalSaveStoragePermission(
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        // Writing to shared storage needs the legacy permission only up to Android 10.
        val needsLegacyPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
        // From Android 11 (SDK above 29), or when the permission is already granted, onGranted
        // runs synchronously here.
        if (!needsLegacyPermission) {
            onGranted()
            return
        }

        // Overwrites any pair left by checkAndRequestPermission; the launcher delivers to
        // whichever pair was stored last.
        pendingStoragePermissionGranted = onGranted
        pendingStoragePermissionDenied = onDenied
        localSavePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The canvas size is read on the main thread when the save is confirmed; the save coroutine is
     * cancelled with the view.
     */
    internal fun performLocalWhiteboardSave(
        dialog: LocalWhiteboardSaveDialog,
        request: LocalWhiteboardSaveRequest,
        exporter: LocalWhiteboardFileExporter,
        afterSave: (() -> Unit)?,
    ) {
        val canvasWidth = mViewBind.surfaceViewLocal.width
        val canvasHeight = mViewBind.surfaceViewLocal.height
        viewLifecycleOwner.lifecycleScope.launch {
            saveLocalWhiteboard(request, this@WhiteboardLocalFragment, canvasWidth, canvasHeight, dialog, exporter, afterSave)
        }
    }

    /**
     * A clean document opens the picker directly; a dirty one asks first, and save-and-open shows
     * the picker only from the save's afterSave.
     */
    private fun requestOpenLocalWb() {
        if (!isViewModelReady()) return
        if (!mViewModel.localWbDocumentState.value.isDirty) {
            showLocalWbOpenPicker()
            return
        }

        UnsavedWhiteboardOpenDialogLauncher.show(
            hostContext = requireContext(),
            onDiscardAndOpen = {
                showLocalWbOpenPicker()
            },
            onSaveAndOpen = {
                requestSaveLocalWb(
                    initialAction = LocalWhiteboardSaveAction.SAVE_AND_OPEN,
                    afterSave = { showLocalWbOpenPicker() },
                )
            },
        )
    }

    /**
     * Exits without asking when the view model isn't ready or nothing is unsaved; discard calls
     * shutdownWhiteboard directly, save-and-exit calls it through afterSave.
     */
    internal fun requestExitLocalWhiteboard() {
        if (!isViewModelReady() || !mViewModel.localWbDocumentState.value.isDirty) {
            shutdownWhiteboard()
            return
        }

        UnsavedWhiteboardExitDialogLauncher.show(
            hostContext = requireContext(),
            onDiscardAndExit = {
                shutdownWhiteboard()
            },
            onSaveAndExit = {
                requestSaveLocalWb(
                    initialAction = LocalWhiteboardSaveAction.SAVE_AND_EXIT,
                    afterSave = { shutdownWhiteboard() },
                )
            },
        )
    }

    /**
     * Offers only whiteboard-category files with the .wb extension, and opens only the first
     * selected one.
     */
    internal fun showLocalWbOpenPicker() {
        val fileManager = MSFileManager.create(requireContext())
        fileManager.show(
            fragmentManager = childFragmentManager,
            request = MSFileManagerRequest(
                mode = MSFileManagerMode.OPEN_FILE,
                initialCategory = MSFileCategory.WHITEBOARD,
                allowedCategories = setOf(MSFileCategory.WHITEBOARD),
                filter = MSExtensionFileFilter(setOf(LOCAL_WB_EXTENSION)),
            ),
        ) { result ->
            when (result) {
                is MSFileManagerResult.Selected -> result.files.firstOrNull()?.let(::prepareAndOpenLocalWb)
                is MSFileManagerResult.Failed -> {
                    Log.e(TAG, "Local .wb picker failed: ${result.error.code}")
                    showLocalWbMessage(getString(R.string.local_whiteboard_open_failed))
                }

                MSFileManagerResult.Canceled,
                is MSFileManagerResult.Saved -> Unit
            }
        }
    }

    /**
     * Shows the HUD, waits one frame and asks the view model to prepare the file; Busy and
     * failures each show their own message. The finally block dismisses the HUD even on
     * cancellation, going through _binding because the view may be gone.
     */
    private fun prepareAndOpenLocalWb(source: MSFileReference) {
        if (surfaceViewWhiteboard == null) return

        val canvasWidth = mViewBind.surfaceViewLocal.width
        val canvasHeight = mViewBind.surfaceViewLocal.height
        mViewBind.loadingHudLocal.show("")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                delay(LOCAL_WB_LOADING_FRAME_DELAY_MS)
                when (val result = mViewModel.prepareLocalWbOpen(source, canvasWidth, canvasHeight)) {
                    is MSLocalWbOperationResult.Success -> commitLocalWbOpen(result.value)
                    MSLocalWbOperationResult.Busy ->
                        showLocalWbMessage(getString(R.string.local_whiteboard_operation_busy))

                    is MSLocalWbOperationResult.Failure -> {
                        Log.e(TAG, "Unable to open local .wb file", result.cause)
                        showLocalWbMessage(getString(R.string.local_whiteboard_open_failed))
                    }
                }
            } finally {
                _binding?.loadingHudLocal?.dismiss()
            }
        }
    }

    /**
     * Swaps page managers in order: the selection is cleared and thumbnail generation stopped
     * first, the fragment's page listener is removed before the view model commit and added to the
     * prepared manager after it, then the surface is switched and thumbnails rebuilt for the
     * current canvas size.
     */
    private fun commitLocalWbOpen(preparedOpen: MSLocalWbPreparedOpen) {
        selectedGraphicController.gestureSelect?.unSelectedAll()
        mViewModel.pageManager.pageThumbnailGenerator.stop()
        mViewModel.pageManager.removePageListener(this)
        mViewModel.commitLocalWbOpen(preparedOpen)
        preparedOpen.pageManager.addPageListener(this)
        surfaceViewWhiteboard.setPageManager(preparedOpen.pageManager)
        mViewModel.generateLocalWbRestoredThumbnails(
            mViewBind.surfaceViewLocal.width,
            mViewBind.surfaceViewLocal.height,
        )
        showLocalWbMessage(getString(R.string.local_whiteboard_open_success))
    }

    /**
     * Shows a bottom toast and schedules its cancellation; a newer message cancels the older
     * timer, so that timer can't cut the newer toast short.
     */
    internal fun showLocalWbMessage(message: String) {
        val ctx = context ?: return
        Toaster.showToast(ctx, message, Gravity.BOTTOM, LOCAL_WB_MESSAGE_DURATION_MS.toInt())
        localWbMessageDismissJob?.cancel()
        localWbMessageDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(LOCAL_WB_MESSAGE_DURATION_MS)
            Toaster.cancelToast()
            localWbMessageDismissJob = null
        }
    }

    /**
     * Used by onDestroyView, so the timer and the toast don't outlive the view.
     */
    internal fun dismissLocalWbMessage() {
        localWbMessageDismissJob?.cancel()
        localWbMessageDismissJob = null
        Toaster.cancelToast()
    }

    /**
     * Refuses at maxPageCount with a toast; after creating a page both toolbar page items are
     * refreshed.
     */
    internal fun addPage(){
        if (!isViewModelReady()) {
            Log.w(TAG, "addPage skip, mViewModel not ready")
            return
        }
        if (mViewModel.pageManager.pageCount == mViewModel.maxPageCount) {
            Toaster.showToastCenter(requireContext(), getString(R.string.new_page_max_tips))
            return
        }
        mViewModel.createNewPage()
        updateNewPageItem()
        updatePageListText()
    }

    internal fun goPrePage(){

    }

    internal fun goNextPage(){

    }

    /**
     * Refused while a whiteboard operation is active; this dialog clears only its own slot on
     * dismiss.
     */
    internal fun showScan2SaveDialog() {
        if (popupViewHolder.scan2SaveDialog != null) {
            return
        }

        if (mViewModel.getActiveOperation() != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(requireContext(), getString(R.string.whiteboard_operation_busy))
            return
        }

        context?.let { ctx ->
            // 1. 创建 Dialog 实例
            val scan2SaveDialog = Scan2SaveDialog(ctx, mViewModel)
            popupViewHolder.scan2SaveDialog = scan2SaveDialog

            scan2SaveDialog.setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    popupViewHolder.scan2SaveDialog = null
                }

            })
            XPopup.Builder(ctx)
                .asCustom(scan2SaveDialog)
                .show()
        }
    }
    /**
     * No thumbnail list is shown for a single page or while an operation is active. Any active
     * gesture is stopped first, and errors from show are printed instead of thrown.
     */
    internal fun showPageThumbPopup() {
        if (!isViewModelReady()) {
            Log.w(TAG, "showPageThumbPopup skip, mViewModel not ready")
            return
        }
        if (mViewModel.pageManager.pageCount == 1) return
        if (mViewModel.getActiveOperation() != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(requireContext(), getString(R.string.whiteboard_operation_busy))
            return
        }
        mViewModel.stopActiveGesture()
        val context = context ?: return
        if (popupViewHolder.thumbPopup != null) return
        PageThumbPopup(context, mViewModel).also {
            popupViewHolder.thumbPopup = it
            val weakContext = WeakReference(this.context)
            it.setOnPopupDismissListener(LocalPageThumbPopupListener(weakContext, this@WhiteboardLocalFragment))
            it.setPageDelCheckPopupListener(object : PageDelCheckPopupListener {
                override fun onDeleteClicked(clickedView: View, index: Int, snapshotAdapter: SnapshotAdapter) {
                    showDeleteCheckPopup(
                        clickedView,
                        index,
                        snapshotAdapter
                    )
                }
            })
        }.apply {
            try {
                show(mViewBind.actionViewLocal.getPageListItem())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Preselects 0 when the dot background uses darkBgColor and 1 for any other dot color; non-dot
     * backgrounds keep 0. Action index 0 passes true to setPageBackgroundDrawable, any other index
     * false, and dismissing cancels an active background upload.
     */
    private fun showBgSelectPopup() {
        context?.let { ctx ->
            if (popupViewHolder.backgroundSelectPopup != null)
                return

            val curPage = mViewModel.pageManager.getSelectedPage()

            var selected = 0
            if (curPage.background.type == WBBgType.DOT_TYPE) {
                (curPage.background as? DotDrawable)?.apply {
                    selected = if (bgColor == ColorConstants.darkBgColor) 0 else 1
                }
            }

            BackgroundSelectPopup(ctx, selected).also {
                popupViewHolder.backgroundSelectPopup = it
                it.setOnPopupDismissListener(object : PopupListener {
                    override fun onPopupDismissed() {
                        cancelActiveBackgroundUpload()
                        popupViewHolder.releaseAllPopup()
                    }

                    override fun onActionClick(index: Int) {
                        val pageIndex = mViewModel.selectedPageIndex
                        mViewModel.setPageBackgroundDrawable(pageIndex, WBBgType.DOT_TYPE, index == 0)
                        updateLocalPenMenuIcon()
                    }
                })
            }.also {
                XPopup.Builder(ctx)
                    .offsetY(popupOffsetY)
                    .atView(mViewBind.actionViewLocal.getSettingsItem())
                    .asCustom(it)
                    .show()
            }
        }
    }

    /**
     * Seeds the popup with the current color, pattern, id and picture URL. The popup's upload
     * lifecycle end cancels any background upload, and adding a custom image goes through the file
     * manager into startFullUploadFlow.
     */
    internal fun showBgSelectPopup02() {
        context?.let { ctx ->
            if (popupViewHolder.backgroundSelectPopup4Local != null)
                return

            BackgroundSelectPopup4Local(
                ctx,
                mViewModel.backgroundColor,
                mViewModel.bgDrawableType,
                mViewModel.viitalkNumber,
                mViewModel.picBgDownloadUrl
            ).also {
                popupViewHolder.backgroundSelectPopup4Local = it
                it.setUploadLifecycleEndListener {
                    cancelActiveBackgroundUpload()
                }
                it.setOnPopupDismissListener(object : PopupListener {
                    override fun onPopupDismissed() {
                        popupViewHolder.releaseAllPopup()
                    }

                    override fun onActionClick(index: Int) {}
                })
                it.setBackgroundSelectedPopupListener(object : BackgroundSelectedPopupListener {
                    override fun onPicItemClicked(model: WhiteboardBGPicModel) {
                        mViewModel.setUrl4Background(model.originalUrl, ctx) {}
                    }

                    // A color choice keeps the current pattern and a pattern choice keeps the
                    // current color, so each pick changes only its own half.
                    override fun onColorItemClicked(colorInt: Int) {
                        val pageIndex = mViewModel.selectedPageIndex
                        mViewModel.setPageBackgroundDrawable02(pageIndex, mViewModel.bgDrawableType, colorInt)
                        updateLocalPenMenuIcon()
                    }

                    override fun onPatternItemClicked(type: Int) {
                        val pageIndex = mViewModel.selectedPageIndex
                        mViewModel.setPageBackgroundDrawable02(pageIndex, type, mViewModel.backgroundColor)
                        updateLocalPenMenuIcon()
                    }

                    override fun onAddCustomImageRequested() {
                        openImageFileManager(ImagePickTarget.BACKGROUND)
                    }

                    override fun onCustomPicClicked(model: CustomWhiteboardBGPicModel) {
                        Log.i(TAG, "点击了自定义背景图 -> ${model.url}")
                        mViewModel.setUrl4Background(model.url, ctx) {}
                    }

                    override fun onCustomPicDeleted(model: CustomWhiteboardBGPicModel) {
                        // The pen icon is refreshed only when deleting the picture made the page
                        // fall back to another background.
                        val didFallback = mViewModel.handleDeletedCustomBackground(model)
                        if (didFallback) {
                            updateLocalPenMenuIcon()
                        }
                    }
                })
            }.also {
                XPopup.Builder(ctx)
                    .offsetY(popupOffsetY)
                    .atView(mViewBind.actionViewLocal.getSettingsItem())
                    .asCustom(it)
                    .show()
            }
        }
    }

    /**
     * Needs the local background popup open, since loading and results are shown there. Any
     * earlier upload is cancelled first, then a new transaction becomes activeBackgroundUpload and
     * its job runs in the view lifecycle scope, so destroying the view cancels it.
     */
    private fun startFullUploadFlow(uri: Uri) {
        Log.i(TAG, "startFullUploadFlow -> $uri")
        if (!isViewModelReady()) {
            Log.w(TAG, "startFullUploadFlow skip, mViewModel not ready")
            return
        }

        val currentPopup = popupViewHolder.backgroundSelectPopup4Local ?: return

        val appContext = requireContext().applicationContext
        cancelActiveBackgroundUpload()
        currentPopup.showLoading()
        val transaction = BackgroundUploadTransaction(mViewModel.bgCacheManager)
        activeBackgroundUpload = transaction

        transaction.job = viewLifecycleOwner.lifecycleScope.launch {
            startCustomBackgroundUpload(this, appContext, uri, transaction)
        }
    }

    /**
     * A successful finish deletes the temp files but keeps the cached file, then reloads the
     * popup's list.
     */
    internal fun finishBackgroundUploadSuccess(transaction: BackgroundUploadTransaction) {
        // Only the first finish counts; a late result just cleans up unless it already succeeded.
        if (!transaction.finished.compareAndSet(false, true)) {
            if (!transaction.succeeded) {
                cleanupFailedBackgroundUpload(transaction)
            }
            return
        }
        transaction.succeeded = true
        if (activeBackgroundUpload === transaction) {
            activeBackgroundUpload = null
        }
        cleanupBackgroundUploadTempFiles(transaction)
        popupViewHolder.backgroundSelectPopup4Local?.loadData()
    }

    /**
     * Only the first finish cancels the request and job, hides loading and may show a toast, which
     * also needs the fragment attached. Every call on a transaction that never succeeded rolls
     * back the cache entry and deletes temp files again.
     */
    internal fun finishBackgroundUploadFailure(
        transaction: BackgroundUploadTransaction,
        message: String,
        showToast: Boolean,
    ) {
        val firstFailure = transaction.finished.compareAndSet(false, true)
        if (firstFailure) {
            if (activeBackgroundUpload === transaction) {
                activeBackgroundUpload = null
            }
            transaction.request?.cancel()
            transaction.job?.cancel()
            popupViewHolder.backgroundSelectPopup4Local?.hideLoading()
            if (showToast && isAdded) {
                context?.let { ctx -> Toaster.showToastCenter(ctx, message) }
            }
        }
        if (!transaction.succeeded) {
            cleanupFailedBackgroundUpload(transaction)
        }
    }

    /**
     * localPath is null when caching never completed, and rollbackPendingUpload receives it as is.
     */
    internal fun cleanupFailedBackgroundUpload(transaction: BackgroundUploadTransaction) {
        transaction.cacheManager.rollbackPendingUpload(transaction.localPath)
        cleanupBackgroundUploadTempFiles(transaction)
    }

    /**
     * setOfNotNull skips unset fields and keeps one entry when no compression ran, because both
     * fields then hold the same File.
     */
    internal fun cleanupBackgroundUploadTempFiles(transaction: BackgroundUploadTransaction) {
        setOfNotNull(transaction.sourceTempFile, transaction.preparedUploadFile).forEach { file ->
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "删除背景上传临时文件失败: ${file.absolutePath}")
            }
        }
    }

    /**
     * Ends the active upload quietly as cancelled; does nothing when none is active.
     */
    private fun cancelActiveBackgroundUpload() {
        activeBackgroundUpload?.let { transaction ->
            finishBackgroundUploadFailure(transaction, "请求已取消", showToast = false)
        }
    }

    /**
     * 删除页面确认弹窗
     */
    private fun showDeleteCheckPopup(attachView: View, index: Int, snapshotAdapter: SnapshotAdapter) {
        // Index 1 confirms: the page is removed from the view model and the adapter with the same
        // captured index, the thumbnail popup closes and both page items refresh.
        val pageDelCheckPopup = PageDelCheckPopup(this.context ?: return)
        pageDelCheckPopup.setOnPopupListener(object : PopupListener {
            override fun onPopupDismissed() {
                // 弹窗消失时回调
                popupViewHolder.releaseAllPopup()

            }


            override fun onActionClick(tIndex: Int) {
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
        // Clears only when the page reports clearing enabled and limited to the user's own
        // content; both flags come from onPageClearEnable.
        if (!isViewModelReady()) {
            Log.w(TAG, "clearAll skip, mViewModel not ready")
            return
        }
        if (!mViewModel.isClearItemEnable) {
            return
        }

        if (mViewModel.isClearItemOnlySelf) {
            mViewModel.clearAll()
        }

    }

    /**
     * Relayout and drawer toolbar refresh run only with an abstract surface drawer, while the page
     * items are refreshed in either case.
     */
    override fun onPageManagerChange(
        paramMSPageManager1: MSPageManager?,
        paramMSPageManager2: MSPageManager?
    ) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageManagerChange skip, mViewModel not ready")
            return
        }
        if (!::surfaceViewWhiteboard.isInitialized) {
            Log.w(TAG, "onPageManagerChange skip, surface not ready")
            return
        }
        Log.i(TAG, "onPageManagerChange")
        val drawer = surfaceViewWhiteboard.drawer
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

    /**
     * Page creation and deletion, committed local actions and the page created after deleting the
     * last one all mark the document dirty, which makes open and exit ask before discarding.
     */
    override fun onPageCreated(page: MSPage?) {
        Log.i(TAG, "onPageCreated")
        mViewModel.markLocalWbDirty()

    }

    override fun onPageDeleted(page: MSPage?) {
        Log.i(TAG, "onPageDeleted")
        mViewModel.markLocalWbDirty()
    }

    /**
     * The instrument gesture is cancelled before any readiness check, so a gesture started on the
     * old page ends there.
     */
    override fun onPageSelected(page1: MSPage?, page2: MSPage?) {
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

    /**
     * Undo, redo and clear updates apply only when they come for the selected page; state from
     * other pages would put the toolbar out of step with what is shown.
     */
    override fun onPageUndoEnable(page: MSPage?, enable: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onPageUndoEnable skip, mViewModel not ready")
            return
        }
        if (page == null) {
            Log.e(TAG, "onPageUndoEnable page 为空");
            return
        }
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

    /**
     * Keeps the surface on the dispatcher the view model just generated, once the surface exists.
     */
    override fun gestureDispatcherDidGenerate(msGestureDispatcher: MSGestureDispatcher) {
        if (::surfaceViewWhiteboard.isInitialized) {
            surfaceViewWhiteboard.setGestureDispatcher(msGestureDispatcher)
        }
    }

    override fun onServerConnectStatus(status: MarsServerStatus) {
        Log.e(TAG, "onServerConnectStatus Not yet implemented");

    }

    /**
     * False until initWhiteboard has created the surface.
     */
    override fun onWhiteboardStatusCheck(): Boolean {
        if (!::surfaceViewWhiteboard.isInitialized) {
            return false
        }
        return surfaceViewWhiteboard.isWhiteboardReady

    }

    /**
     * History data replaces the page manager, so the instrument scene and its stored snapshot are
     * cleared.
     */
    override fun onPageManagerChangedFromHistoryData(msPageManager: MSPageManager) {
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

    /**
     * Redraws the selected page and refreshes the same toolbar state as onPageManagerChange,
     * without the relayout.
     */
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

    /**
     * Refreshes thumbnails only while the thumbnail popup is open.
     */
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
        // Tears down the app-wide pieces that initView set up: the AI observers, the scale overlay
        // and the three executor pools.
        super.onDestroy()
        NotificationCenter.removeObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.removeObserver("AI_HUD_HIDE", aiObserver)
        scaleOverlayView?.release()
        scaleOverlayView = null
        ExecutorPool.destroy()
        RemoveableExecutorPool.destroy()
        PicLoadExecutorPool.destroy()

    }

    /**
     * Order matters: imports and uploads stop and pending callbacks are dropped first, then the
     * instrument scene is captured while its controller still exists, and only then is the
     * controller detached and released. Delegate and listener removal swallow errors so
     * super.onDestroyView always runs.
     */
    override fun onDestroyView() {
        isImageImportReady = false
        pendingImageDrainJob?.cancel()
        pendingImageDrainJob = null
        cancelActiveBackgroundUpload()
        pendingStoragePermissionGranted = null
        pendingStoragePermissionDenied = null

        // dismissLocalWbMessage runs only while a timer is pending.
        localWbMessageDismissJob?.let { dismissLocalWbMessage() }
        foregroundRestoreJob?.cancel()
        foregroundRestoreJob = null
        NotificationCenter.removeObserver("AI_HUD_SHOW", aiObserver)
        NotificationCenter.removeObserver("AI_HUD_HIDE", aiObserver)
        mViewBind.loadingAigcHud.setOnCloseListener(null)

        if (isViewModelReady()) {
            // After shutdownWhiteboard no snapshot is kept; otherwise the scene is stored for
            // initInstrumentLayer to restore in the next view.
            val instrumentSnapshot = if (instrumentSessionEnding) {
                null
            } else {
                instrumentController?.captureSceneSnapshot()
            }
            mViewModel.instrumentSceneSnapshot = instrumentSnapshot
        }

        mViewBind.instrumentOverlayLocal.setController(null)
        instrumentController?.release()
        instrumentController = null
        releaseSelectedGraphicController()
        if (isViewModelReady()) {
            try {
                mViewModel.clearDelegateIf(this)
            } catch (_: Throwable) {
            }
            try {
                mViewModel.pageManager.removePageListener(this)
            } catch (_: Throwable) {
            }
        }
        super.onDestroyView()
    }

    /** OCR 模型后台更新时居中提示，显示 5 秒。 */
    internal fun showOcrDownloadingToast5s() {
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
        // Example: going from 1.0000 to 1.0005 differs by under 0.001 and is not shown, while
        // 1.0000 to 1.002 is shown; the first scale always shows because lastShownScale starts as
        // NaN.
        pendingScale = page.getCurrentScale()

        val now = SystemClock.uptimeMillis()

        if (lastShownScale.isNaN() || !(Math.abs(pendingScale - lastShownScale) < 0.001f)) {
            if (now - lastUiUpdateTime >= UI_FRAME_INTERVAL_MS) {
                lastUiUpdateTime = now
                lastShownScale = pendingScale

                // 按需创建缩放浮层
                if (scaleOverlayView == null) {
                    // Built with the activity on the first shown change; released on shutdown and
                    // in onDestroy.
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

    override fun setVersionString(versionString: String) {
        this.versionString = versionString
    }

    /**
     * Drops every TYPE_SELECTED graphic left on the page before a new selection frame is added,
     * and does nothing when none remain.
     */
    private fun cleanupSelectedUiBeforeAutoSelect(page: MSPage, gestureSelect: MSGestureSelect) {
    // 先让选择手势退出当前选择态，再移除页面上残留的选中框图元。
    gestureSelect.unSelectedAll()

    val graphicManager = page.graphicManager
    // filter copies the matches first, so removeGraphic doesn't change the list being iterated.
    val orphanSelectedUis = graphicManager.graphics.filter {
        it.type == MSGraphicType.TYPE_SELECTED
    }

    if (orphanSelectedUis.isEmpty()) return

    orphanSelectedUis.forEach { selectedUi ->
        graphicManager.removeGraphic(selectedUi)
        Log.i(TAG, "cleanup orphan selected ui -> ${selectedUi.id}")
    }
}

    /**
     * Auto-selects a newly loaded NORMAL picture flagged isNeedSelected, clearing the flag so it
     * happens once. A select action and frame are built around the picture's bounds; only when a
     * select gesture exists are they installed, the frame added to the page and the toolbar
     * switched to select mode on the main thread.
     */
    override fun onPicLoadSuccess(msGraphic: MSGraphic?) {


        // 在图片创建完成后，判断是否需要自动选中并执行对应流程。
        if (msGraphic == null || msGraphic !is MSGraphicPic) return
        if (msGraphic.picCategory != MSPicCategory.NORMAL) return
        if (!msGraphic.isNeedSelected) return
        msGraphic.isNeedSelected = false

        val msCopyActionSelect : MSActionSelect = MSActionAppGenerator.generateAction(mViewModel.pageManager.selectedPage, MSActionType.ACTION_SELECT,
                mViewModel.userManager.currentUserInfo.msGestureDispatcher.userInfo) as MSActionSelect
        val selectedGraphs : ArrayList<MSGraphic> = ArrayList()
        selectedGraphs.add(msGraphic)
        msCopyActionSelect.setSelectedGraphics(selectedGraphs)

        val msCopySelectedGraphic : MSGraphicSelected = MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_SELECTED) as MSGraphicSelected
        msCopySelectedGraphic.setSelectedRect(msGraphic.getBound())
        msCopyActionSelect.setSelectedUI(msCopySelectedGraphic)

        if ((mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture((MSGestureIndexs.GESTURE_SELECT)) is MSGestureSelect)){
            val page : MSPage? = mViewModel.pageManager.selectedPage
            val msGestureSelect : MSGestureSelect = mViewModel.userManager.currentUserInfo.msGestureDispatcher.getGesture(MSGestureIndexs.GESTURE_SELECT) as MSGestureSelect
            page?.let { cleanupSelectedUiBeforeAutoSelect(it, msGestureSelect) }

            // The frame takes its handle radius and length from the live select gesture.
            msCopySelectedGraphic.setCircleRadius(msGestureSelect.getCircleRadius())
            msCopySelectedGraphic.setCircleLength(msGestureSelect.getCircleLength())
            msCopyActionSelect.selected()
            msGestureSelect.setSelectAction(msCopyActionSelect)
            msCopyActionSelect.page.graphicManager.addGraphic(msCopySelectedGraphic)
            // Toolbar and controller updates run on the main thread and are skipped when the view
            // is gone.
            MainThread.runOnMainThread {
                _binding?.let { binding ->
                    // 切换到选择工具，并让工具栏显示选择项为按下状态。
                    mViewModel.selectSelectTool()
                    binding.actionViewLocal.setTouchItemDisable()
                    binding.actionViewLocal.pressedSelectItem()
                    selectedGraphicController.onSelected(msCopyActionSelect, msGestureSelect)
                }
            }

        }

    }

    override fun updateUpgradeInfo(info: UpgradeInfo) {
        UpdateCenter.update(info)
    }

    /**
     * Thrown inside startCustomBackgroundUpload when an image stays above the limit, and caught
     * there to show the too-large message.
     */
    class BackgroundImageTooLargeException : Exception()

    /**
     * State of one background upload, written by the IO block and read by the finish methods,
     * hence the volatile fields. finished is set once by whichever finish comes first, and
     * succeeded then keeps later finishes from rolling back the cache. As a data class its equals
     * compares fields, but the fragment compares transactions with ===.
     */
    data class BackgroundUploadTransaction(
        val cacheManager: BgCacheManager,
        val finished: AtomicBoolean = AtomicBoolean(false),

        @Volatile
        var succeeded: Boolean = false,

        @Volatile
        var sourceTempFile: File? = null,

        @Volatile
        var preparedUploadFile: File? = null,

        @Volatile
        var localPath: String? = null,

        @Volatile
        var request: Call<*>? = null,

        @Volatile
        var job: Job? = null
    )


    /**
     * Queue entry for an external import; the hint is used only when the provider has no display
     * name.
     */
    private data class PendingImportedImage(
        val uri: Uri,
        val displayNameHint: String?
    )

    /**
     * Result of preparing an import: the file written and its pixel size after any resize.
     */
    data class ImportedImageFile(
        val file: File,
        val width: Int,
        val height: Int
    )

}
