package com.gartanix.mswhiteboardsdk.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.net.Uri
import android.util.Log
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.action.MSActionDrawPic
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.ocr.RecognizeResult
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.dialog.AboutDialog
import com.gartanix.mswhiteboardsdk.dialog.PenCalibrationDialog
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.ocr.OcrModelUpdateManager
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup02
import com.gartanix.mswhiteboardsdk.utils.FileUtils
import com.gartanix.mswhiteboardsdk.utils.WhiteboardImageLimitHelper
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

/**
 * 本地白板Fragment
 */
class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener,
    OnGestureChangeListener,
    PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener,
    ILocalConfigInterface
{
    internal val TAG = "WhiteboardLocalFragment"
    internal val popupViewHolder: PopupViewHolder = PopupViewHolder()
    internal var selectedPenPanelIsLeft = false

    /** OCR 功能开关 */
    private var ocrFeatureEnabled: Boolean = false
    private var popupOffsetY = 0

    /** 白板版本号，用于关于弹窗展示 */
    private var versionString: String? = null
    private var hasShownOcrDownloadingToast = false

    @Throws(IOException::class)
    private fun prepareImportedImageFile(uri: Uri, displayNameHint: String): ImportedImageFile? {
        val context = requireContext()
        val tempInputFile = FileUtils.createTempFileFromUri(context, uri)
        if (tempInputFile == null || !tempInputFile.exists()) {
            Log.e(TAG, "prepareImportedImageFile temp copy failed for uri: $uri")
            return null
        }

        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight. An
        // unreadable file leaves them non-positive, which the next check rejects.
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(tempInputFile.absolutePath, boundsOptions)
        val sourceWidth = boundsOptions.outWidth
        val sourceHeight = boundsOptions.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            Log.e(TAG, "prepareImportedImageFile invalid bounds from temp file -> $sourceWidth x $sourceHeight, path=${tempInputFile.absolutePath}")
            tempInputFile.delete()
            return null
        }

        val safeDir = ensureSandboxDocumentsDir() ?: return null
        val resolver = context.contentResolver
        val displayName = queryDisplayName(uri) ?: displayNameHint
        val mimeType = resolver.getType(uri).orEmpty()
        val sourceExt = guessExtension(mimeType, displayName)
        val outputFile = File(safeDir, "wb_import_${System.currentTimeMillis()}.${sourceExt}")

        // Images within the limit are copied byte for byte and keep their source extension. Only
        // larger ones are decoded and re-encoded.
        val sizeLimit = getImportSizeLimit(sourceWidth, sourceHeight)
        val needResize = sourceWidth > sizeLimit.first || sourceHeight > sizeLimit.second
        if (!needResize) {
            tempInputFile.copyTo(outputFile, overwrite = true)
            tempInputFile.delete()
            return ImportedImageFile(outputFile, sourceWidth, sourceHeight)
        }

        // Subsampling first keeps the decoded bitmap near the limit instead of loading it at full
        // size. Example: for 4000x3000 with a 1920x1080 limit, the sample size is 2, so about
        // 2000x1500 is decoded.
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

        // Exact fit after subsampling, never upscaling. Continuing the example: min(1920/2000,
        // 1080/1500, 1) = 0.72, which gives 1440x1080.
        val scale = minOf(
            sizeLimit.first.toFloat() / sampledBitmap.width,
            sizeLimit.second.toFloat() / sampledBitmap.height,
            1f
        )
        // Rounding can reach 0 for very thin images, and a bitmap needs at least one pixel per
        // side.
        val targetWidth = (sampledBitmap.width * scale).roundToInt().coerceAtLeast(1)
        val targetHeight = (sampledBitmap.height * scale).roundToInt().coerceAtLeast(1)
        val finalBitmap = if (targetWidth == sampledBitmap.width && targetHeight == sampledBitmap.height) {
            sampledBitmap
        } else {
            Bitmap.createScaledBitmap(sampledBitmap, targetWidth, targetHeight, true)
        }

        // Alpha forces PNG so transparency survives. Everything else becomes JPEG at quality 90,
        // and the file extension follows the format actually written.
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
        // Recycling happens only after compress() has written the file. The sampled bitmap is
        // recycled separately only when scaling produced a new one, so the same bitmap is never
        // recycled twice.
        if (finalBitmap !== sampledBitmap) {
            sampledBitmap.recycle()
        }
        finalBitmap.recycle()

        // These are the pixel dimensions of the file written, which insertImportedImage uses for
        // centering.
        return ImportedImageFile(finalOutputFile, targetWidth, targetHeight)
    }

    /**
     * 把本地导入图片转换成 DrawPic action，并居中放置到画布上。
     */
    internal fun insertImportedImage(importedImage: ImportedImageFile) {
        val selectedPage = mViewModel.getPageManager().selectedPage ?: return
        // The picture limit is checked before an action is generated, so a rejected import creates
        // nothing on the page.
        if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(selectedPage, 1)) {
            WhiteboardImageLimitHelper.showLimitReachedToast(context)
            return
        }
        val userInfo = mViewModel.getUserManager().getCurrentUserInfo().msGestureDispatcher.userInfo.clone()
        val action = MSActionAppGenerator.generateAction(selectedPage, MSActionType.ACTION_DRAWPIC, userInfo) as MSActionDrawPic
        action.isNeedSelected = true

        // When the drawer size is not yet known (0 or less), the image size stands in. The image
        // is then placed at 0,0.
        val drawerWidth = GlobalDataManager.getInstance().drawerWidth.takeIf { it > 0 } ?: importedImage.width
        val drawerHeight = GlobalDataManager.getInstance().drawerHeight.takeIf { it > 0 } ?: importedImage.height
        // Centers the image on the drawer. Example: drawer 1920x1080 with image 1440x1080 gives
        // left 240, top 0. An image larger than the drawer gets negative offsets.
        val left = (drawerWidth - importedImage.width) / 2f
        val top = (drawerHeight - importedImage.height) / 2f
        val targetBounds = RectF(
            left,
            top,
            left + importedImage.width,
            top + importedImage.height
        )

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

    private fun getImportSizeLimit(width: Int, height: Int): Pair<Int, Int> {
        // A square image counts as landscape. The long side is capped at 1920 and the short side
        // at 1080.
        return if (width >= height) {
            1920 to 1080
        } else {
            1080 to 1920
        }
    }

    private fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            var halfHeight = height / 2
            var halfWidth = width / 2
            // Doubles the sample size while both halves still meet the requested size. The result
            // is always a power of two, and 1 when no reduction is needed.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
                halfHeight = maxOf(1, halfHeight)
                halfWidth = maxOf(1, halfWidth)
            }
        }
        return maxOf(1, inSampleSize)
    }

    private fun queryDisplayName(uri: Uri): String? {
        // Any failure from the provider or cursor yields null, and the caller falls back to the
        // display-name hint.
        return runCatching {
            requireContext().contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
        }.getOrNull()
    }

    private fun guessExtension(mimeType: String, displayName: String?): String {
        // An extension in the display name wins over the MIME type. A name without a dot yields ""
        // and falls through. An empty or unknown MIME type ends at "jpg".
        displayName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.isNotEmpty() }?.let { return it }
        return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)?.lowercase() ?: "jpg"
    }

    internal fun showPenCalibrationDialog() {
        // At most one calibration dialog at a time. The holder slot is cleared through
        // releaseAllPopup when it is dismissed.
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
            // Fallbacks 6, 20 and 40 apply only when the asset defaults cannot be loaded. Current
            // values fall back to 0 when no threshold data exists.
            setInitialThresholdValues(
                defaultData?.getPenThreasHolder(0) ?: 6f,
                defaultData?.getPenThreasHolder(1) ?: 20f,
                defaultData?.getRectErasureThreasHolder(0) ?: 40f
            )
            // 设置重置按钮点击监听
            setOnResetClickListener { }
            // 设置保存按钮点击监听
            setOnSaveClickListener { de1, de3, re2 ->
                // 创建新的阈值数据并应用
                val newThresholdData = com.gartanix.mswbframework.utils.penthresholder.PenThresHolderData().apply {
                    // de1 and de3 become pen thresholds 0 and 1, and re2 becomes rectangle-erasure
                    // threshold 0, in a fresh data object rather than the current one.
                    updatePenThres(floatArrayOf(de1, de3))
                    updateRectErasureThres(floatArrayOf(re2))
                }
                
                com.gartanix.mswbframework.utils.penthresholder.PenThresSetting.get().setThresHolderData(newThresholdData)
                android.util.Log.d("PenCalibration", "Threshold data saved and applied: de1=$de1, de3=$de3, re2=$re2")
            }
        }
        
        XPopup.Builder(context).asCustom(popupViewHolder.penCalibrationDialog).show()
    }
    
    // 关于弹窗
    internal fun showAboutDialog() {
        // At most one about dialog. Any dismissal clears every popup slot.
        if (popupViewHolder.aboutDialog != null) {
            return
        }
        val context = context ?: return
        val aboutDialog = AboutDialog(context).apply {
            setDelegate(object : DialogListener {
                override fun onPopupDismissed() {
                    popupViewHolder.releaseAllPopup()
                }
            })
        }
        popupViewHolder.aboutDialog = aboutDialog
        XPopup.Builder(context).asCustom(aboutDialog).show()
        // The version string is set in a posted block, so it runs on the view's queue after show()
        // has been called.
        aboutDialog.post {
            aboutDialog.setVersionString(versionString)
        }
    }

    // 画笔设置面板
    internal fun showPenPanel() {
        val context = context ?: return
        // A panel already held in the holder is not shown again.
        if (popupViewHolder.penPanelPopup02 != null) {
            return
        }
        popupViewHolder.penPanelPopup02 = PenPanelPopup02(context).apply {
            // All delegates and the initial refresh are installed inside post, so they run after
            // the current message completes.
            post {
                selectedPenPanelIsLeft = true
                setPenModeSwitchViewDelegate { penMode ->
                    if (mViewModel.getGestureController().currentPenMode == penMode) {
                        return@setPenModeSwitchViewDelegate
                    }
                    mViewModel.getGestureController().setPenMode(penMode)
                }
                setBigPenErasureSwitchListener { bigPenErasureState ->
                    mViewModel.getGestureController().setBigPenErasureState(bigPenErasureState)
                }
                setPenToolSelectViewDelegate { penTool ->
                    if (mViewModel.getGestureController().currentTool == penTool) {
                        return@setPenToolSelectViewDelegate
                    }
                    mViewModel.getGestureController().setPenTool(penTool, mViewModel.getPageManager().pageScaleValue)
                }
                setStrokeViewDelegate { penStroke ->
                    if (mViewModel.getGestureController().currentTool == GestureController.PenTool.TEXT) {
                        val textElementColor = WhiteboardToolingHelper.getTextElementColor(requireContext())
                        val textPenStroke = WhiteboardToolingHelper.getPenStrokeByUnifiedThickness(
                            penStroke,
                            textElementColor,
                            WhiteboardTextToolManager.TEXT_THICKNESS_COEFFICIENT
                        )
                        mViewModel.getGestureController().penStroke = textPenStroke
                    }
                    else if (mViewModel.getGestureController().currentTool == GestureController.PenTool.SHAPE) {
                        val selectedAction = mViewModel.getPageManager().selectedPage?.selectedAction
                        // For shapes, the stroke keeps the selected shape's color. The selected
                        // shape is modified only when the stroke type actually changed.
                        val shapeActions = selectedAction != null && isShapeActionType(selectedAction.actionType)
                        val shapeStroke = if (shapeActions) {
                            WhiteboardToolingHelper.getPenStrokeByUnifiedThickness(
                                penStroke,
                                selectedAction.stroke.argb,
                                WhiteboardToolingHelper.SHAPE_THICKNESS_COEFFICIENT
                            )
                        } else {
                            penStroke
                        }
                        mViewModel.getGestureController().penStroke = shapeStroke
                        if (shapeActions && selectedAction!!.stroke.msType != shapeStroke.msType) {
                            mViewModel.getPageManager().selectedPage?.modifyActionStroke(
                                selectedAction,
                                shapeStroke
                            )
                        }
                    } else {
                        mViewModel.getGestureController().penStroke = penStroke

                        // Only plain pen tools update the eraser size, which is derived from the
                        // stroke type.
                        mViewModel.getGestureController().onPenStrokeChanged(
                            EraserSizeManager.getEraserSizeForStroke(
                                requireContext(),
                                penStroke.msType
                            )
                        )
                    }
                }
                setColorViewDelegate { penColor ->
                    if (mViewModel.getGestureController().currentTool == GestureController.PenTool.TEXT) {
                        WhiteboardToolingHelper.setTextElementColor(requireContext(), penColor)
                        val textPenStroke = WhiteboardToolingHelper.getPenStrokeByUnifiedThickness(
                            mViewModel.getGestureController().penStroke,
                            penColor,
                            WhiteboardTextToolManager.TEXT_THICKNESS_COEFFICIENT
                        )
                        mViewModel.getGestureController().penStroke = textPenStroke
                        this@apply.updateTextColor(penColor);
                    }
                    else if (mViewModel.getGestureController().currentTool == GestureController.PenTool.SHAPE) {
                        this@apply.updateShapeColor(penColor);
                    }else {
                        mViewModel.getGestureController().penStrokeColor = penColor
                        this@apply.updateColor(penColor);
                    }
                }

                setOnPopupDismissListener {
                    // Closing the panel returns the extension view to pointer mode when an
                    // extension is present.
                    if (isHasExtension()) {
                        ActionViews.changeExtensionViewPointerModeState(true)
                    }
                }

                refreshPenPanelForCurrentLocalState()
            }
        }
        val btnPen = IntArray(2)
        mViewBind.actionViewLocal.penItem.getLocationOnScreen(btnPen)
        // Shifts the popup left by the pen button's on-screen x, less the R.dimen.xm12 dimension.
        val offset = btnPen[0] - context.resources.getDimension(R.dimen.xm12).toInt()
        XPopup.Builder(context)
            .offsetX(-offset)
            .offsetY(popupOffsetY)
            .atView(mViewBind.actionViewLocal.penItem)
            .asCustom(popupViewHolder.penPanelPopup02)
            .show()
    }

    /**
     * 更新 OCR 功能开关，视图已创建时刷新画笔面板
     */
    fun setOcrFeatureEnabled(enabled: Boolean) {
        ocrFeatureEnabled = enabled
        // Before the view exists, only the flag is stored, and no panel refresh is attempted.
        if (isAdded && view != null) {
            refreshPenPanelForCurrentLocalState()
        }
    }

    fun onOcrModelProgress(modelKey: String, phase: OcrModelUpdateManager.UpdatePhase, progress: Int) {
        Log.d(TAG, "OCR模型更新进度 model=$modelKey phase=$phase progress=$progress")
        // The downloading toast is shown once per download cycle. READY or FAILED re-arms it for
        // the next download.
        if (phase == OcrModelUpdateManager.UpdatePhase.DOWNLOADING && !hasShownOcrDownloadingToast) {
            hasShownOcrDownloadingToast = true
            showOcrDownloadingToast5s()
        }
        if (phase == OcrModelUpdateManager.UpdatePhase.READY || phase == OcrModelUpdateManager.UpdatePhase.FAILED) {
            hasShownOcrDownloadingToast = false
        }
    }

    fun onOcrModelsHotUpdated(updatedModelKeys: Set<String>) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onOcrModelsHotUpdated skip, mViewModel not ready")
            return
        }
        // Hot updates force a reload even if OCR is already loaded. An empty key set changes
        // nothing.
        if (updatedModelKeys.isEmpty()) return
        requestOcrReload(reason = "models_hot_updated", force = true)
    }

    fun onOcrModelReadyChanged(allRequiredReady: Boolean) {
        if (!isViewModelReady()) {
            Log.w(TAG, "onOcrModelReadyChanged skip, mViewModel not ready")
            return
        }
        // Losing any required model turns the OCR feature off. Readiness only requests a
        // non-forced reload.
        if (!allRequiredReady) {
            setOcrFeatureEnabled(false)
            return
        }
        requestOcrReload(reason = "ready_changed", force = false)
    }
}
