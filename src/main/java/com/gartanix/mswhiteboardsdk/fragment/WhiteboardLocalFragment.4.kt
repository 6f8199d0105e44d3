package com.gartanix.mswhiteboardsdk.fragment

import android.os.Process
import android.util.Log
import android.view.ViewGroup
import android.view.WindowManager
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.gesture.MSGestureIndexs
import com.gartanix.mswbframework.gesture.MSGestureSelect
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.instrument.MSInstrumentController
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.popup.ErasePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.popup.SettingsPopup
import com.gartanix.mswhiteboardsdk.popup.ToolsPopup
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.view.LineConstants
import com.gartanix.mswhiteboardsdk.view.ScaleOverlayView
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.lang.ref.WeakReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener, ILocalConfigInterface {

    var foregroundRestoreJob: Job? = null
    var instrumentController: MSInstrumentController? = null
    private var instrumentSessionEnding = false
    private var isImageImportReady = false
    private var isWhiteboardShuttingDown = false
    private var joinMeetingBtn: ViewGroup? = null
    private var ocrFeatureEnabled = false
    private var pendingImageDrainJob: Job? = null
    private var popupOffsetY = 0
    private var scaleOverlayView: ScaleOverlayView? = null
    private var selectedGraphicControllerRegistered = false
    lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    val TAG = "WhiteboardLocalFragment"
    val popupViewHolder = PopupViewHolder()
    var selectedPenPanelIsLeft = false

    /**
     * Only one instrument of each type is kept. Asking for one that already exists moves it back
     * to its reset position instead of adding a duplicate. With no controller this does nothing.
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
     * Guarded by the registration flag, so a second call does nothing. If removing the listener
     * fails, the failure is only logged and the controller is still released.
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
     * Clearing the snapshot as well as the scene means this scene is not brought back later. With
     * no view model, only the live scene is cleared.
     */
    private fun clearInstrumentScene() {
        instrumentController?.removeAll()
        if (isViewModelReady()) {
            mViewModel.instrumentSceneSnapshot = null
        }
    }

    /**
     * Order matters here. The flags are set and the jobs cancelled first, so that pending image
     * drains and foreground restores stop before the resources they touch are released.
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
        // Instruments are cleared and the snapshot dropped before the surface is released, so
        // nothing is restored into a surface that is being torn down.
        clearInstrumentScene()
        if (::surfaceViewWhiteboard.isInitialized) {
            // Each release step is wrapped on its own, so one failure is logged and the later
            // steps still run.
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
                // A fresh dispatcher replaces the released one, so later code that reads the
                // gesture dispatcher gets a new object rather than the released one.
                mViewModel.userManager.currentUserInfo.msGestureDispatcher = MSGestureDispatcher()
            }.onFailure {
                Log.e(TAG, "reset local gesture dispatcher failed", it)
            }
        }
        popupViewHolder.releaseAllPopup()
        // Killing the process must stay last, because nothing after it runs.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        requireActivity().finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }

    /**
     *编写操作菜单
     */
    private fun initActionView() {
        // The delegate holds the context only through a weak reference, so it does not keep the
        // context alive.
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
            delegate = ActionViewDelegate(mContext,this@WhiteboardLocalFragment)
            initDefaultSelectItem()
        }
    }

    fun updateLocalPenMenuIcon() {
        val isBigPenErasureEnabled = isLocalBigPenErasureEnabled()
        // While big-pen erasure is on, the big-pen icon uses the erasure color instead of the
        // stored pen color.
        val bigPenIconColor = if (isBigPenErasureEnabled) ColorConstants.colorTypeOne else mViewModel.penColor
        mViewBind.actionViewLocal.setDualColorPenIcon(
            mViewModel.smallPenColor,
            bigPenIconColor,
            isBigPenErasureEnabled
        )
    }

    /**
     * Missing threshold data counts as disabled.
     */
    private fun isLocalBigPenErasureEnabled(): Boolean {
        return PenThresSetting.get().thresHolderData?.isBigPenErasureOpen == true
    }

    /**
     * Settings are saved only when the value actually changes. The panel and icon are refreshed
     * either way, unless there is no threshold data, in which case nothing happens.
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
     * The left tab shows the small pen and the right tab shows the big pen. While big-pen erasure
     * is on, the big pen is shown with strokeSizeTwo and colorTypeOne whatever its stored width
     * and color are.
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
        penPanel.setDarkMode(mViewModel.isDarkMode())
        penPanel.setOcrToolsEnabled(ocrFeatureEnabled)
    }

    /**
     * 显示擦除工具面板
     */
    fun showErasePanel() {
        context?.let { mContext ->
            val erasePanelPopup = ErasePanelPopup(mContext)

            //监听点击回调
            erasePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {}

                override fun onActionClick(index: Int) {
                    val thresHolderData = PenThresSetting.get().thresHolderData
                    // 100 and 101 switch big-pen erasure on and off. 102 and 103 set and save
                    // erasure slot 0. 104 clears the board and closes the panel. Other values are
                    // ignored.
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

            // State is bound through post so it is applied after the popup view has been queued
            // for showing, not while it is still being built.
            erasePanelPopup.post {
                val thresHolderData = PenThresSetting.get().thresHolderData
                erasePanelPopup.bindState(
                    thresHolderData?.isBigPenErasureOpen == true,
                    thresHolderData?.isErasureOpen(0) == true
                )
            }

            XPopup.Builder(mContext)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.eraseItem)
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
                        // These actions are launched in GlobalScope, so they are not cancelled
                        // when the fragment goes away.
                        0 -> GlobalScope.launch(block = settingsActionOne)
                        1 -> GlobalScope.launch(block = settingsActionTwo)
                        2 -> GlobalScope.launch(block = settingsActionThree)
                        else -> {}
                    }
                }
            })

            XPopup.Builder(mContext)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.settingsItem)
                .asCustom(settingPopup)
                .show()
        }
    }

    fun showToolsPopup() {
        // Only one tools popup is open at a time. The dismiss callback clears the holder, and only
        // after that can it be opened again.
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
                .atView(mViewBind.actionViewLocal.toolsItem)
                .asCustom(toolsPopup)
                .show()
        }
    }

}
