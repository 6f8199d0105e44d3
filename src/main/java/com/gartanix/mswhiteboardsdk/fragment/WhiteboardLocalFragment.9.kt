package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.bg.DotDrawable
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.dialog.Scan2SaveDialog
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.interfaces.WhiteboardOperation
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedOpen
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectPopup4Local
import com.gartanix.mswhiteboardsdk.popup.BackgroundSelectedPopupListener
import com.gartanix.mswhiteboardsdk.popup.DialogListener
import com.gartanix.mswhiteboardsdk.popup.PageDelCheckPopupListener
import com.gartanix.mswhiteboardsdk.popup.PageThumbPopup
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.view.ColorConstants
import com.gartanix.mswhiteboardsdk.viewmodel.state.PopupViewHolder
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.lang.ref.WeakReference
import kotlin.collections.setOfNotNull
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener,
    IWhiteboardViewModelListener, OnPageScaleListener, ILocalConfigInterface {

    private val TAG = "WhiteboardLocalFragment"
    private val popupViewHolder = PopupViewHolder()
    private var popupOffsetY = 0
    private var activeBackgroundUpload: BackgroundUploadTransaction? = null
    private var localWbMessageDismissJob: Job? = null
    private lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard

    private enum class ImagePickTarget {
        BACKGROUND,
        WHITEBOARD,
    }

    /**
     * The listener is removed from the current page manager before the commit and added to
     * preparedOpen's manager after it, so the fragment listens to one manager at a time. Selection
     * and thumbnail generation are stopped before the switch.
     */
    private fun commitLocalWbOpen(preparedOpen: MSLocalWbPreparedOpen) {
        selectedGraphicController.gestureSelect?.unSelectedAll()
        mViewModel.pageManager.pageThumbnailGenerator.stop()
        mViewModel.pageManager.removePageListener(this)
        mViewModel.commitLocalWbOpen(preparedOpen)
        preparedOpen.pageManager.addPageListener(this)
        surfaceViewWhiteboard.setPageManager(preparedOpen.pageManager)
        // Thumbnails are regenerated using the current size of the local surface view.
        mViewModel.generateLocalWbRestoredThumbnails(
            mViewBind.surfaceViewLocal.width,
            mViewBind.surfaceViewLocal.height,
        )
        showLocalWbMessage(getString(R.string.local_whiteboard_open_success))
    }

    private fun showLocalWbMessage(message: String) {
        // Without an attached context, no message is shown and no timer is started.
        val ctx = context ?: return
        Toaster.showToast(ctx, message, Gravity.BOTTOM, 1500)
        // The previous timer is cancelled so that an older timer cannot dismiss this newer toast
        // early. The timer matches the 1500 ms toast duration and is bound to the view lifecycle.
        localWbMessageDismissJob?.cancel()
        localWbMessageDismissJob = viewLifecycleOwner.lifecycleScope.launch {
            delay(1500)
            Toaster.cancelToast()
            localWbMessageDismissJob = null
        }
    }

    private fun dismissLocalWbMessage() {
        localWbMessageDismissJob?.cancel()
        localWbMessageDismissJob = null
        Toaster.cancelToast()
    }

    private fun addPage(){
        if (!isViewModelReady()) {
            Log.w(TAG, "addPage skip, mViewModel not ready")
            return
        }
        // A new page is refused once pageCount reaches maxPageCount.
        if (mViewModel.pageManager.pageCount == mViewModel.maxPageCount) {
            Toaster.showToastCenter(requireContext(), getString(R.string.new_page_max_tips))
            return
        }
        mViewModel.createNewPage()
        updateNewPageItem()
        updatePageListText()
    }

    private fun goPrePage(){

    }

    private fun goNextPage(){

    }

    private fun showScan2SaveDialog() {
        // Only one dialog is kept at a time; the holder is cleared when it is dismissed.
        if (popupViewHolder.scan2SaveDialog != null) {
            return
        }

        if (mViewModel.activeOperation != WhiteboardOperation.IDLE) {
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
    private fun showPageThumbPopup() {
        if (!isViewModelReady()) {
            Log.w(TAG, "showPageThumbPopup skip, mViewModel not ready")
            return
        }
        // With only one page there is nothing to switch to, so no thumbnail popup opens.
        if (mViewModel.pageManager.pageCount == 1) return
        if (mViewModel.activeOperation != WhiteboardOperation.IDLE) {
            Toaster.showToastCenter(requireContext(), getString(R.string.whiteboard_operation_busy))
            return
        }
        // The gesture in progress is stopped before the busy check result is acted on further.
        // Note that this runs even when a thumb popup is already open.
        mViewModel.stopActiveGesture()
        val context = context ?: return
        if (popupViewHolder.thumbPopup != null) return
        PageThumbPopup(context, mViewModel).also {
            popupViewHolder.thumbPopup = it
            val weakContext = WeakReference(this.context)
            it.setOnPopupDismissListener(object : PopupListener {
                override fun onPopupDismissed() {
                    // If the context has already been collected, the popups are not released here.
                    if (weakContext.get() == null) return
                    popupViewHolder.releaseAllPopup()
                }

                override fun onActionClick(index: Int) {}
            })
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
                show(mViewBind.actionViewLocal.pageListItem)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    private fun showBgSelectPopup() {
        context?.let { ctx ->
            if (popupViewHolder.backgroundSelectPopup != null)
                return

            val curPage = mViewModel.pageManager.getSelectedPage()

            // Index 0 stands for the dark dot color and 1 for any other dot color. Backgrounds
            // that are not dots default to 0.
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
                        // Dismissing the popup also ends any upload in progress.
                        cancelActiveBackgroundUpload()
                        popupViewHolder.releaseAllPopup()
                    }

                    override fun onActionClick(index: Int) {
                        val pageIndex = mViewModel.selectedPageIndex
                        // Index 0 selects the dark variant, which matches the selection computed
                        // when the popup opened.
                        mViewModel.setPageBackgroundDrawable(pageIndex, WBBgType.DOT_TYPE, index == 0)
                        updateLocalPenMenuIcon()
                    }
                })
            }.also {
                XPopup.Builder(ctx)
                    .offsetY(popupOffsetY)
                    .atView(mViewBind.actionViewLocal.settingsItem)
                    .asCustom(it)
                    .show()
            }
        }
    }

    private fun showBgSelectPopup02() {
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
                // When the popup signals that its upload lifecycle has ended, the active
                // transaction is finished as cancelled.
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
                        val didFallback = mViewModel.handleDeletedCustomBackground(model)
                        // The menu icon is refreshed only when deleting the image made the page
                        // fall back to another background.
                        if (didFallback) {
                            updateLocalPenMenuIcon()
                        }
                    }
                })
            }.also {
                XPopup.Builder(ctx)
                    .offsetY(popupOffsetY)
                    .atView(mViewBind.actionViewLocal.settingsItem)
                    .asCustom(it)
                    .show()
            }
        }
    }

    private fun startFullUploadFlow(uri: Uri) {
        Log.i(TAG, "startFullUploadFlow -> $uri")
        if (!isViewModelReady()) {
            Log.w(TAG, "startFullUploadFlow skip, mViewModel not ready")
            return
        }

        // Uploads only run while the local background popup is open; otherwise the picked URI is
        // dropped.
        val currentPopup = popupViewHolder.backgroundSelectPopup4Local ?: return

        // The application context is captured so the IO copy does not use the fragment's context.
        val appContext = requireContext().applicationContext
        // Any earlier upload is finished as a failure first, so only one transaction is ever held
        // in activeBackgroundUpload.
        cancelActiveBackgroundUpload()
        currentPopup.showLoading()
        val transaction = BackgroundUploadTransaction(mViewModel.bgCacheManager)
        activeBackgroundUpload = transaction

        transaction.job = viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    transaction.sourceTempFile = BackgroundImageManager.saveUriToInternalStorage(
                        appContext,
                        uri
                    )
                }
                // Stops here if the transaction was cancelled during the copy, which throws
                // CancellationException instead of continuing to resize.
                ensureActive()

                val rawFile = transaction.sourceTempFile ?: return@launch
                Log.i(TAG, "第一步：文件下载并存本地成功，准备上传到服务器...")

                withContext(Dispatchers.IO) {
                    transaction.preparedUploadFile = viitalk.resizeImageIfNeeded(rawFile)
                }
                ensureActive()
                val fileToUpload = transaction.preparedUploadFile ?: return@launch

                // With no args or no token, the upload is attempted with an empty token.
                val activeToken = mViewModel.getArgs()?.token ?: ""
                transaction.request = WhiteboardUploadManager.executeUploadStep(
                    activeToken,
                    fileToUpload
                ) { data ->
                    finishBackgroundUploadSuccess(transaction)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than handled as an error, so a cancelled upload
                // shows no toast; the finally block still rolls it back.
                throw cancelled
            } catch (e: Exception) {
                Log.e(TAG, "上传流程异常: ${e.message}")
                finishBackgroundUploadFailure(
                    transaction,
                    e.message ?: getString(R.string.common_error_retry),
                    showToast = true,
                )
            } finally {
                // Covers every exit that never produced an upload request: a null temp or resized
                // file, cancellation, or an exception. Because finish is guarded by compareAndSet,
                // a second call after the catch block only repeats cleanup and shows no second
                // toast.
                if (transaction.request == null) {
                    finishBackgroundUploadFailure(
                        transaction,
                        getString(R.string.common_error_retry),
                        showToast = false,
                    )
                }
            }
        }
    }

    private fun finishBackgroundUploadSuccess(transaction: BackgroundUploadTransaction) {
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

    private fun finishBackgroundUploadFailure(
        transaction: BackgroundUploadTransaction,
        message: String,
        showToast: Boolean,
    ) {
        // Only the first finish cancels the request and job, hides the loading state and may show
        // a toast. Cleanup below still runs on every call unless the upload succeeded.
        val firstFailure = transaction.finished.compareAndSet(false, true)
        if (firstFailure) {
            if (activeBackgroundUpload === transaction) {
                activeBackgroundUpload = null
            }
            transaction.request?.cancel()
            transaction.job?.cancel()
            popupViewHolder.backgroundSelectPopup4Local?.hideLoading()
            // The toast is shown only while the fragment is attached.
            if (showToast && isAdded) {
                context?.let { ctx -> Toaster.showToastCenter(ctx, message) }
            }
        }
        if (!transaction.succeeded) {
            cleanupFailedBackgroundUpload(transaction)
        }
    }

    private fun cleanupFailedBackgroundUpload(transaction: BackgroundUploadTransaction) {
        transaction.cacheManager.rollbackPendingUpload(transaction.localPath)
        cleanupBackgroundUploadTempFiles(transaction)
    }

    private fun cleanupBackgroundUploadTempFiles(transaction: BackgroundUploadTransaction) {
        // setOfNotNull removes duplicates, so if the resize step returned the same file it was
        // given, that file is deleted once. Null entries are skipped.
        setOfNotNull(transaction.sourceTempFile, transaction.preparedUploadFile).forEach { file ->
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "删除背景上传临时文件失败: ${file.absolutePath}")
            }
        }
    }

    private fun cancelActiveBackgroundUpload() {
        activeBackgroundUpload?.let { transaction ->
            finishBackgroundUploadFailure(transaction, "请求已取消", showToast = false)
        }
    }
}
