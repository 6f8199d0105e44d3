package com.gartanix.mswhiteboardsdk.fragment

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManager
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerResult
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.utils.Toaster
import com.gartanix.mswhiteboardsdk.utils.WhiteboardImageLimitHelper
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import java.io.File
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener, ILocalConfigInterface {
    private var isImageImportReady = false
    private var pendingImageDrainJob: Job? = null
    private var isWhiteboardShuttingDown = false
    lateinit var surfaceViewWhiteboard: MSSurfaceViewWhiteboard
    val TAG = "WhiteboardLocalFragment"
    private val pendingImportedImages = ArrayDeque<PendingImportedImage>()

    private fun openImageDocumentPicker() {
        openImageFileManager(ImagePickTarget.WHITEBOARD)
    }

    private fun launchViiUpload() {
        val intent = Intent("com.gartanix.viiupload.action.SHOW_OVERLAY").apply {
            component = ComponentName(
                "com.gartanix.viiupload",
                "com.gartanix.viiupload.ui.permission.PermissionActivity",
            )
        }
        try {
            // The explicit component targets one activity in another package, so a missing package
            // and a refused launch both end in the same toast.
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

    private fun openImageFileManager(target: ImagePickTarget) {
        // requireContext() would throw if the fragment were detached.
        if (!isAdded || !isViewModelReady()) return
        MSFileManager.create(requireContext())
            .show(
                childFragmentManager,
                MSFileManagerRequest(
                    mode = MSFileManagerMode.OPEN_FILE,
                    initialCategory = MSFileCategory.IMAGE,
                    filterCategories = setOf(MSFileCategory.IMAGE),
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

    private fun handleSelectedImageFile(file: MSFileReference, target: ImagePickTarget) {
        if (!isAdded || !isViewModelReady()) return
        // Path locators become file URIs, while content locators are parsed unchanged.
        val uri = when (val locator = file.locator) {
            is MSStorageLocator.AbsolutePath -> Uri.fromFile(File(locator.value))
            is MSStorageLocator.ContentUri -> Uri.parse(locator.value)
        }
        when (target) {
            ImagePickTarget.BACKGROUND -> startFullUploadFlow(uri)
            ImagePickTarget.WHITEBOARD -> handleImportedImageUri(uri)
        }
    }

    private fun ensureSandboxDocumentsDir(): File? {
        val target = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
            ?: File(requireContext().filesDir, "Documents")
        // Returns null only when the directory is missing and cannot be created.
        if (!target.exists() && !target.mkdirs()) {
            Log.e(TAG, "ensureSandboxDocumentsDir mkdirs failed: ${target.absolutePath}")
            return null
        }
        return target
    }

    fun importImageFromExternalApp(uri: Uri, displayNameHint: String? = null): Boolean {
        // Returns true once the image is queued, even if it cannot be drained yet.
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

    private fun schedulePendingImportedImageDrain() {
        // At most one drain runs at a time. Without an added fragment and a view there is no
        // viewLifecycleOwner, so the image just waits in the queue.
        if (pendingImageDrainJob?.isActive == true || !isAdded || view == null) {
            return
        }
        // Imports queued images in order, polling until the whiteboard is able to accept them.
        pendingImageDrainJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                while (isActive && pendingImportedImages.isNotEmpty()) {
                    if (!canProcessPendingImportedImage()) {
                        if (isWhiteboardShuttingDown) {
                            // On shutdown the loop stops polling and leaves the remaining images
                            // queued.
                            break
                        }
                        delay(IMAGE_IMPORT_DRAIN_INTERVAL_MS)
                        continue
                    }

                    // Images are dequeued only once the whiteboard can accept them, so they are
                    // imported in arrival order and none is lost while polling.
                    val pendingImport = pendingImportedImages.removeFirst()
                    handleImportedImageUri(
                        uri = pendingImport.uri,
                        displayNameHint = pendingImport.displayNameHint,
                    )
                }
            } finally {
                // Clearing the reference in finally, including on cancellation, lets the next
                // schedule call start a new drain.
                pendingImageDrainJob = null
            }
        }
    }

    private fun canProcessPendingImportedImage(): Boolean {
        // Every check must pass, including a selected page and an initialized, ready surface view,
        // before a queued image is handed on.
        return isImageImportReady &&
            !isWhiteboardShuttingDown &&
            isAdded &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            isViewModelReady() &&
            mViewModel.pageManager.selectedPage != null &&
            ::surfaceViewWhiteboard.isInitialized &&
            surfaceViewWhiteboard.isWhiteboardReady()
    }

    private fun handleImportedImageUri(uri: Uri, displayNameHint: String? = null) {
        if (!isViewModelReady()) {
            Log.w(TAG, "handleImportedImageUri skip, mViewModel not ready")
            return
        }
        val currentPage = mViewModel.pageManager.selectedPage
        // The image limit is checked for one more image on the current page before any file work
        // starts.
        if (!WhiteboardImageLimitHelper.canAddRuntimeNormalPics(currentPage, 1)) {
            WhiteboardImageLimitHelper.showLimitReachedToast(context)
            return
        }
        // File preparation runs on IO; any exception counts as a failure, and both outcomes are
        // delivered back on Main.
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
                    handleImportFailure()
                }
                return@launch
            }

            withContext(Dispatchers.Main) {
                handleImportedImage(imported)
            }
        }
    }

    private enum class ImagePickTarget {
        BACKGROUND,
        WHITEBOARD,
    }

    companion object {
        /**
         * 16 ms is about one frame at 60 Hz.
         */
        private const val IMAGE_IMPORT_DRAIN_INTERVAL_MS = 16L
    }
}
