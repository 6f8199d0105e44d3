package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import com.lxj.xpopup.XPopup
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.ocr.OcrModelUpdateManager
import com.gartanix.mswhiteboardsdk.popup.ColorWheelPopup
import com.gartanix.mswhiteboardsdk.popup.JoinMeetingPopup
import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.utils.FileManager
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.PermissionUtils
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.io.File

class WhiteboardLocalFragment :
    BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener,
    OnGestureChangeListener,
    PageManagerSwitchListener,
    IWhiteboardViewModelListener,
    OnPageScaleListener,
    ILocalConfigInterface {

    private val TAG = this::class.java.simpleName

    /**
     * Holds the popups that are currently shown.
     */
    private val popupViewHolder = PopupViewHolder()

    private lateinit var joinMeetingBtn: ViewGroup
    private var popupOffsetY = 0

    private var ocrFeatureEnabled = false

    private var lastLoadedOcrFingerprint: String? = null
    private var isOcrReloading = false
    private var pendingOcrReloadForce = false
    /**
     * Reloads OCR models at most once at a time. When no reload is needed it still syncs the
     * feature flag and fingerprint with the current readiness.
     */
    private fun requestOcrReload(reason: String, force: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "requestOcrReload skip, mViewModel not ready")
            return
        }
        // Models ready but recognizers not ready cannot reach here, because shouldReloadOcr
        // returns true in that case.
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
            // Only a forced request survives while a reload runs; a non-forced one arriving
            // meanwhile is dropped, and several forced ones collapse into one replay.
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
        // The pending flag is cleared before recursing, so each replay runs once unless another
        // forced request arrives during it.
        if (pendingOcrReloadForce) {
            pendingOcrReloadForce = false
            requestOcrReload("pending", force = true)
        }
    }

    /**
     * Returns false when models are missing. With recognizers ready and the feature enabled, it
     * reloads only on a changed fingerprint, and `force` matters only when there is no
     * fingerprint. Otherwise it always asks for a reload.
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
        // The first time recognizers are seen ready, the current fingerprint becomes the baseline,
        // so models already loaded do not count as changed and trigger a reload.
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
     * Format is "path|file count|newest mtime", e.g. "/m/shared|3|500". Adding or removing a file,
     * or touching one, changes it. Returns null when the path is unknown or absent. The walk does
     * file I/O on the calling thread.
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

    private fun showLinePanelPopup() {
        if (null != popupViewHolder.linePanelPopup) {
            return
        }
        context?.also {
            val tmpLinePanelPopup = LinePanelPopup(it)
                .also { popup ->
                    popupViewHolder.linePanelPopup = popup
                    // Setup is posted so it runs after the popup view is attached. The holder slot
                    // is already set, which blocks a second open before then.
                    popup.post {
                        popup.setLineInfo(
                            mViewModel.lineType,
                            mViewModel.lineStrokeWidth,
                            mViewModel.lineColor
                        )
                        popup.setDarkMode(mViewModel.isDarkMode)
                        popup.setDelegate(LineTypeDelegate())
                        popup.setStrokeViewDelegate(LinePanelStrokeDelegate())
                        popup.setColorViewDelegate(LinePanelColorDelegate(popup))
                    }
                }
            tmpLinePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    // Releasing the holder frees the slot so the panel can be opened again.
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) = Unit

            })
            XPopup.Builder(it)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.lineItem)
                .asCustom(tmpLinePanelPopup)
                .show()
        }

    }

    private fun showShapePanelPopup() {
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
                        popup.setDelegate(ShapeTypeDelegate())
                        popup.setStrokeViewDelegate(ShapePanelStrokeDelegate())
                        popup.setColorViewDelegate(ShapePanelColorDelegate(popup))
                    }
                }
            tmpShapePanelPopup.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    // Shape props are pushed to the view model before the holder is released.
                    mViewModel.updateShapeToolProps()
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) = Unit
            })
            XPopup.Builder(it)
                .offsetY(popupOffsetY)
                .atView(mViewBind.actionViewLocal.shapeItem)
                .asCustom(tmpShapePanelPopup)
                .show()
        }
    }

    private fun showColorWheelPopup(attachView: View, type: Int, isLeft: Boolean = true) {
        // one time only show one color wheel popup
        if (null != popupViewHolder.colorWheelPopup) {
            return
        }
        context?.also { ctx ->
            val tmpColorWheelPopup = ColorWheelPopup(ctx).also { popup ->
                popupViewHolder.colorWheelPopup = popup
            }.apply {
                setOnColorWheelDismissedListener {
                    // Identity check so that dismissing an older wheel does not clear the slot of
                    // a newer one.
                    if (popupViewHolder.colorWheelPopup === this@apply) {
                        popupViewHolder.colorWheelPopup = null
                    }
                }
                setOnColorSelectedListener(ColorWheelSelectedDelegate(type, isLeft))
            }
            XPopup.Builder(ctx)
                .atView(attachView)
                .asCustom(tmpColorWheelPopup)
                .show()
        }
    }

    /**
     * When permission is already granted and goSaveFile is false, nothing further happens. Saving
     * always runs off the main thread.
     */
    private fun checkAndRequestPermission(
        goSaveFile: Boolean = false, callback: (Uri) -> Unit
    ) {
        context?.also { ctx ->

            if (PermissionUtils.hasWritePermission(ctx)) {
                Log.i(TAG, "本地保存目录 -> ${FileManager.getLocalDir()}")
                Log.i(TAG, "已经给了文件写入权限")
                if (goSaveFile) {
                    MainThread.runOnAsync {
                        saveWBFileAsPic2Disk(
                            SaveWbPicCallback(callback)
                        )
                    }

                }
            } else {
                PermissionUtils.requestWritePermission(
                    requireActivity(), registerForActivityResult(
                        ActivityResultContracts.RequestPermission()
                    ) { isGranted ->
                        if (isGranted) {
                            Log.i(TAG, "权限已授予，可以写入文件")
                            Log.i(TAG, "本地保存目录 -> ${FileManager.getLocalDir()}")
                            if (goSaveFile) {
                                MainThread.runOnAsync(SaveAsyncCallback(this, callback))
                            }
                        } else {
                            Log.i(TAG, "权限被拒绝，无法写入文件")
                            Toaster.showToastCenter(ctx, "写入权限被拒绝，某些功能可能无法正常使用")
                        }
                    })
            }

        }
    }

    private fun saveWBFileAsPic2Disk(uriCallback: (Uri) -> Unit) {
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
                    // Indexes other than 0 and 1 fall back to type 0.
                    val type = when (index) {
                        0 -> 0
                        1 -> 1
                        else -> 0
                    }
                    Log.i(TAG, "type类型->$type")
                    // The loading HUD is shown before the permission check, so a denied permission
                    // leaves it visible.
                    _binding?.loadingHudLocal?.show("")
                    checkAndRequestPermission(
                        true,
                        callback = JoinMeetingSaveCallback(this@WhiteboardLocalFragment, type)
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

    private fun updatePageListText() {
        if (!isViewModelReady()) {
            Log.w(TAG, "updatePageListText skip, mViewModel not ready")
            return
        }
        // selectedPageIndex is zero-based. It is shifted to one-based for display.
        val currentPageIndex = mViewModel.getPageManager().selectedPageIndex + 1
        val totalPageCount = mViewModel.getPageManager().pageCount
        val isFirstPage = currentPageIndex == 1
        val isSinglePage = totalPageCount == 1
        // The page list is disabled only when the single page is the one shown.
        val shouldDisable = isFirstPage && isSinglePage
        val enable = if (shouldDisable) {
            false
        } else {
            true
        }
        _binding?.actionViewLocal?.updatePageListItem(enable, currentPageIndex, totalPageCount)
    }

    private fun updateNewPageItem() {
        if (!isViewModelReady()) {
            Log.w(TAG, "updateNewPageItem skip, mViewModel not ready")
            return
        }
        val currentPageCount = mViewModel.getPageManager().pageCount
        // New-page is disabled once the page count equals maxPageCount.
        val needEnableNewPage = currentPageCount != mViewModel.maxPageCount
        _binding?.actionViewLocal?.updateNewPageItem(needEnableNewPage)
    }

    private fun undo() {
        if (!isViewModelReady()) {
            Log.w(TAG, "undo skip, mViewModel not ready")
            return
        }
        // Nothing is done when the selected page has nothing to undo.
        if (!mViewModel.getPageManager().selectedPage.undoEnable) {
            return
        }
        mViewModel.undo()
    }

    private fun redo() {
        if (!isViewModelReady()) {
            Log.w(TAG, "redo skip, mViewModel not ready")
            return
        }
        // Nothing is done when the selected page has nothing to redo.
        if (!mViewModel.getPageManager().selectedPage.redoEnable) {
            return
        }
        mViewModel.redo()
    }

}
