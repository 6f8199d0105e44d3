package com.gartanix.mswhiteboardsdk.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lxj.xpopup.XPopup
import com.gartanix.mswbframework.MSSurfaceViewWhiteboard
import com.gartanix.mswbframework.PageManagerSwitchListener
import com.gartanix.mswbframework.gesture.OnGestureChangeListener
import com.gartanix.mswbframework.page.OnPageListener
import com.gartanix.mswbframework.page.OnPageScaleListener
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseFragment
import com.gartanix.mswhiteboardsdk.databinding.FragmentWhiteboardlocalBinding
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialog
import com.gartanix.mswhiteboardsdk.dialog.LocalWhiteboardSaveDialogLauncher
import com.gartanix.mswhiteboardsdk.dialog.UnsavedWhiteboardExitDialogLauncher
import com.gartanix.mswhiteboardsdk.dialog.UnsavedWhiteboardOpenDialogLauncher
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManager
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerResult
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSExtensionFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.interfaces.IWhiteboardViewModelListener
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardFileExporter
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveAction
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbOperationResult
import com.gartanix.mswhiteboardsdk.popup.LocalWhiteboardMenuAction
import com.gartanix.mswhiteboardsdk.popup.LocalWhiteboardMenuPopup
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardLocalViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WhiteboardLocalFragment : BaseFragment<WhiteboardLocalViewModel, FragmentWhiteboardlocalBinding>(),
    OnPageListener, OnGestureChangeListener, PageManagerSwitchListener, IWhiteboardViewModelListener,
    OnPageScaleListener, ILocalConfigInterface {
    private val TAG = "WhiteboardLocalFragment"

    private var surfaceViewWhiteboard: MSSurfaceViewWhiteboard? = null

    private var localWhiteboardMenuPopup: LocalWhiteboardMenuPopup? = null
    private var popupOffsetY = 0

    private var pendingStoragePermissionGranted: (() -> Unit)? = null
    private var pendingStoragePermissionDenied: (() -> Unit)? = null

    private fun showMorePopupView() {
        // Only one menu popup at a time; the dismiss listener clears the field so the menu can be
        // opened again.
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
            .atView(mViewBind.actionViewLocal.localMenuItem)
            .offsetY(popupOffsetY)
            .asCustom(localWhiteboardMenuPopup)
            .show()
    }

    /**
     * Registered as a property initializer so it exists before the fragment starts, which the
     * Activity Result API requires; registering later from a click handler would throw.
     */
    private val localSavePermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val onGranted = pendingStoragePermissionGranted
            val onDenied = pendingStoragePermissionDenied
            // The pending callbacks are copied and cleared before either runs, so a callback that
            // starts another permission request keeps its own pair instead of having it wiped
            // afterwards.
            pendingStoragePermissionGranted = null
            pendingStoragePermissionDenied = null

            if (granted) onGranted?.invoke() else onDenied?.invoke()
        }

    private fun requestSaveLocalWb(
        initialAction: LocalWhiteboardSaveAction = LocalWhiteboardSaveAction.SAVE,
        afterSave: (() -> Unit)? = null,
    ) {
        // Saving needs both the view model and the whiteboard surface; without either the request
        // is dropped silently.
        if (!isViewModelReady() || surfaceViewWhiteboard == null) return

        val exporter = LocalWhiteboardFileExporter(requireContext().applicationContext)
        // If storage targets cannot be listed, the save dialog is never shown and only a failure
        // message appears.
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
        // From Android 11 on, or when the permission is already held, the save continues at once
        // without a system prompt.
        if (!needsLegacyPermission) {
            onGranted()
            return
        }

        // Only one pending pair is kept; a second request made before the first result arrives
        // replaces the first pair, and those callbacks never run.
        pendingStoragePermissionGranted = onGranted
        pendingStoragePermissionDenied = onDenied
        localSavePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun performLocalWhiteboardSave(
        dialog: LocalWhiteboardSaveDialog,
        request: LocalWhiteboardSaveRequest,
        exporter: LocalWhiteboardFileExporter,
        afterSave: (() -> Unit)?,
    ) {
        // The canvas size is read before launching, so the save uses the view's size at confirm
        // time.
        val canvasWidth = mViewBind.surfaceViewLocal.width
        val canvasHeight = mViewBind.surfaceViewLocal.height
        viewLifecycleOwner.lifecycleScope.launch {
            saveLocalWbWithCanvas(request, canvasWidth, canvasHeight, dialog, exporter, afterSave)
        }
    }

    private fun requestOpenLocalWb() {
        if (!isViewModelReady()) return
        // A clean document goes straight to the picker; a dirty one first asks whether to discard
        // or save.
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

    private fun requestExitLocalWhiteboard() {
        // Exits without a prompt when the view model is not ready or nothing is unsaved.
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

    private fun showLocalWbOpenPicker() {
        val fileManager = MSFileManager.create(requireContext())
        // Only `.wb` whiteboard files are offered. Only the first selected file is opened, and an
        // empty selection does nothing.
        fileManager.show(
            fragmentManager = childFragmentManager,
            request = MSFileManagerRequest(
                mode = MSFileManagerMode.OPEN_FILE,
                category = MSFileCategory.WHITEBOARD,
                allowedCategories = setOf(MSFileCategory.WHITEBOARD),
                filter = MSExtensionFileFilter(setOf("wb")),
            ),
        ) { result ->
            when (result) {
                is MSFileManagerResult.Selected -> result.files.firstOrNull()?.let(::prepareAndOpenLocalWb)
                is MSFileManagerResult.Failed -> {
                    Log.e(TAG, "Local .wb picker failed: ${result.error.code}")
                    showLocalWbMessage(getString(R.string.local_whiteboard_open_failed))
                }

                // Cancelling the picker, or a save result, leaves the current board untouched.
                MSFileManagerResult.Canceled,
                is MSFileManagerResult.Saved -> Unit
            }
        }
    }

    private fun prepareAndOpenLocalWb(source: MSFileReference) {
        // Without a whiteboard surface the file is not opened and no loading HUD is shown.
        if (surfaceViewWhiteboard == null) return

        val canvasWidth = mViewBind.surfaceViewLocal.width
        val canvasHeight = mViewBind.surfaceViewLocal.height
        mViewBind.loadingHudLocal.show("")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Waits about one 60 Hz frame after showing the HUD before preparation starts.
                delay(16)
                // The HUD is dismissed in the finally block, so it goes away on Success, Busy,
                // Failure, or if the coroutine is cancelled.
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
                // The binding is reached through a safe call because the view may already be
                // destroyed when this block runs, including after the coroutine is cancelled.
                _binding?.loadingHudLocal?.dismiss()
            }
        }
    }
}
