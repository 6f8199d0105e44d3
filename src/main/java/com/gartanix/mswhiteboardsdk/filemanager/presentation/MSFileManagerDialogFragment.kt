/*
 * Shows a file-browser dialog that lets the user pick, import or save files and optionally create,
 * rename, delete, copy or move entries, returning one result to the caller. All behaviour runs
 * through a view model: clicks become MSFileManagerUiIntent values passed to dispatch, and two
 * flows come back. The state flow is passed to render, which rebuilds the sidebar, breadcrumbs,
 * list, sort headers and button bars on each emission. The effects flow is passed to handleEffect
 * for toasts, confirmation dialogs and closing with a result. The companion's create must set the
 * request, component and callback before the fragment is shown, and deliverResult makes sure the
 * callback fires once.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerResult
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortDirection
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortField
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.MSFileManagerAndroidComponent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

/**
 * Views are built in code rather than inflated. Every view field below is lateinit and assigned in
 * buildContent, so they may only be touched after onCreateView has returned the built content.
 */
internal class MSFileManagerDialogFragment : DialogFragment() {

    /**
     * Set only by create and cleared by deliverResult after its single use, so the fragment drops
     * the caller's lambda once a result has been handed back.
     */
    private var resultCallback: ((MSFileManagerResult) -> Unit)? = null

    /**
     * Assigned in onCreate only when request and component are present. Lifecycle callbacks that
     * reach it first check initializationFailed, because reading an unset lateinit throws.
     */
    internal lateinit var viewModel: MSFileManagerViewModel

    /**
     * Written only by create and never put into a Bundle. When the framework re-creates the
     * fragment with its no-arg constructor, this stays unset and onCreate takes the failure path.
     */
    private lateinit var request: MSFileManagerRequest

    private lateinit var component: MSFileManagerAndroidComponent

    /**
     * Set when onCreate finds request or component unset. onCreateView then shows a
     * session-expired message and onViewCreated dismisses the dialog.
     */
    private var initializationFailed = false

    /**
     * One-shot guard for deliverResult. onCancel and the closing effects can both run for the same
     * dialog, and only the first caller's result reaches the callback.
     */
    private var resultDelivered = false

    /**
     * Created with the fragment instance and kept across view re-creation. Its callbacks are bound
     * to this fragment's handlers, which turn taps into view model intents.
     */
    private val entriesAdapter = EntryAdapter(
        onClick = ::onEntryClicked,
        onLongClick = ::onEntryLongClicked
    )

    /**
     * Local UI state only, not part of the view model state. It is flipped by the view-mode button
     * through setGridMode, which keeps it in step with the layout manager and the adapter.
     */
    private var gridMode = false

    private lateinit var headerFolderButton: ImageView

    private lateinit var searchButton: ImageButton

    private lateinit var viewModeButton: ImageButton

    private lateinit var upButton: ImageButton

    private lateinit var categoriesContainer: LinearLayout

    private lateinit var breadcrumbContainer: LinearLayout

    /**
     * Wraps breadcrumbContainer so a long path can scroll sideways. renderBreadcrumbs scrolls it
     * to the right end after every rebuild.
     */
    private lateinit var breadcrumbScroll: HorizontalScrollView

    private lateinit var entriesView: RecyclerView

    private lateinit var progressView: ProgressBar

    private lateinit var emptyView: TextView

    private lateinit var saveNameView: EditText

    private lateinit var confirmButton: Button

    private lateinit var operationBar: LinearLayout

    private lateinit var operationStatusView: TextView

    private lateinit var createFolderButton: Button

    private lateinit var renameButton: Button

    private lateinit var deleteButton: Button

    private lateinit var copyButton: Button

    private lateinit var moveButton: Button

    private lateinit var confirmTransferButton: Button

    private lateinit var cancelTransferButton: Button

    private lateinit var cancelOperationButton: Button

    /**
     * Besides showing the name sort label, its parent is the whole header row, which setGridMode
     * hides in grid mode.
     */
    private lateinit var nameHeader: TextView

    private lateinit var dateHeader: TextView

    private lateinit var sizeHeader: TextView

    /**
     * Builds the view model only when create supplied both the request and the component.
     * Otherwise it records the failure and leaves viewModel unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses Kotlin's isInitialized check on the lateinit properties. A fragment restored by the
        // framework skips create, so at least one of them is unset here.
        if (!::component.isInitialized || !::request.isInitialized) {
            initializationFailed = true
            return
        }
        // The provider is scoped to this fragment, so the same view model instance, and the state
        // it holds, survives configuration changes. The factory only runs when no instance exists
        // yet.
        viewModel = ViewModelProvider(
            this,
            MSFileManagerViewModelFactory(component, request)
        )[MSFileManagerViewModel::class.java]
        // Starts cancelable. render later sets this from state.canDismiss on every emission.
        isCancelable = true
    }

    /**
     * Uses a bare platform Dialog with no title. The back key is intercepted so it walks up the
     * directory tree before it closes the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCanceledOnTouchOutside(true)
            // Reacts only to the key-up of Back and returns true to consume it. With a busy state
            // (canDismiss false) Back does nothing. Otherwise it navigates up while that is
            // possible, and only at the top does it cancel, which reaches onCancel and a Canceled
            // result.
            setOnKeyListener { dialog, keyCode, event ->
                if (
                    keyCode == KeyEvent.KEYCODE_BACK &&
                    event.action == KeyEvent.ACTION_UP &&
                    !initializationFailed
                ) {
                    // Checked before canNavigateUp, so while an operation blocks dismissal even
                    // directory navigation by Back is suppressed.
                    if (!viewModel.state.value.canDismiss) {
                        true
                    } else if (viewModel.state.value.canNavigateUp) {
                        viewModel.dispatch(MSFileManagerUiIntent.NavigateUp)
                        true
                    } else {
                        dialog.cancel()
                        true
                    }
                } else {
                    false
                }
            }
        }
    }

    /**
     * Returns either the full browser layout from buildContent or, after a failed initialization,
     * a padded, centered message. That message is visible only until onViewCreated's posted
     * dismissal runs.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // buildContent reads request, which is unset in this case, so the fallback view must be
        // returned before it is reached.
        if (initializationFailed) {
            return TextView(requireContext()).apply {
                text = getString(R.string.ms_file_manager_session_expired)
                gravity = Gravity.CENTER
                setPadding(
                    dimenPixels(R.dimen.xm40),
                    dimenPixels(R.dimen.xm40),
                    dimenPixels(R.dimen.xm40),
                    dimenPixels(R.dimen.xm40)
                )
            }
        }
        return buildContent(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (initializationFailed) {
            // Posted to the view's queue so the dismissal runs after the current lifecycle pass
            // finishes. dismissAllowingStateLoss does not throw if state has already been saved.
            view.post { dismissAllowingStateLoss() }
            return
        }

        // Two separate coroutines tied to the view lifecycle: one renders each state and one
        // handles one-off effects. They run while the view is at least started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.state.collect(::render)
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.effects.collect(::handleEffect)
        }
        // A Load is dispatched only on a fresh start. After a configuration change the retained
        // view model already holds its state, and the state collector re-renders it.
        if (savedInstanceState == null) {
            viewModel.dispatch(MSFileManagerUiIntent.Load)
        }
    }

    /**
     * Sizes the window to the smaller of a dimension resource and 90% of the screen in each axis.
     * For example, on a screen 1200 px wide, 90% is 1080 px, so the width is 1080 px unless the
     * dimension resolves to fewer pixels. The dialog also gets a transparent frame so the rounded
     * content background shows, and a dim behind it.
     */
    override fun onStart() {
        super.onStart()
        val metrics = resources.displayMetrics
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setDimAmount(0.38f)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setLayout(
                min(
                    dimenPixels(R.dimen.xm1000),
                    (metrics.widthPixels * 0.9f).toInt()
                ),
                min(
                    dimenPixels(R.dimen.xm828),
                    (metrics.heightPixels * 0.9f).toInt()
                )
            )
        }
        // Skipped while no directory is known, so the first start relies on the Load from
        // onViewCreated instead of a foreground refresh.
        if (!initializationFailed && viewModel.state.value.currentDirectory != null) {
            viewModel.dispatch(MSFileManagerUiIntent.HostForegrounded)
        }
    }

    /**
     * Paired with HostForegrounded in onStart. The intent is dispatched before super.onStop while
     * the view model is still reachable.
     */
    override fun onStop() {
        if (!initializationFailed) {
            viewModel.dispatch(MSFileManagerUiIntent.HostBackgrounded)
        }
        super.onStop()
    }

    /**
     * Reached from Back at the top level, from an outside touch or from any other cancel.
     * deliverResult ignores it if a result was already returned.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        deliverResult(MSFileManagerResult.Canceled)
    }

    /**
     * Builds the whole content tree: a fixed-width sidebar on the left and, taking the remaining
     * width, a column holding the toolbar with title and breadcrumbs, the sort header row, the
     * list area, the operation bar and the confirmation bar. Listeners are attached here, but
     * enabled and visible states are mostly left to render.
     */
    private fun buildContent(context: Context): View {
        // saveMode controls only the file-name field, while confirmationBar controls the whole
        // bottom bar, which appears for both SAVE_FILE and IMPORT_FILE. In any other mode the bar
        // is GONE and has zero height.
        val saveMode = request.mode == MSFileManagerMode.SAVE_FILE
        val confirmationBar = request.mode == MSFileManagerMode.SAVE_FILE ||
            request.mode == MSFileManagerMode.IMPORT_FILE
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            background = roundedBackground(SURFACE, dimenPixels(R.dimen.xm8).toFloat())
            // Clips children to the rounded background so the sidebar's own corners and the
            // content stay inside the outer radius.
            clipToOutline = true
            // The sidebar column: a location button at the top, then categoriesContainer, which
            // renderCategories refills on each state.
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(
                        dimenPixels(R.dimen.xm16),
                        dimenPixels(R.dimen.xm24),
                        dimenPixels(R.dimen.xm16),
                        dimenPixels(R.dimen.xm16)
                    )
                    background = roundedBackground(
                        SIDEBAR_SURFACE,
                        dimenPixels(R.dimen.xm8).toFloat()
                    )
                    headerFolderButton = ImageView(context).apply {
                        contentDescription = context.getString(R.string.ms_file_manager_locations)
                        scaleType = ImageView.ScaleType.CENTER_INSIDE
                        setImageResource(R.drawable.ic_file_manager_header_folder)
                        isClickable = true
                        isFocusable = true
                    }
                    addView(
                        headerFolderButton,
                        LinearLayout.LayoutParams(dimenPixels(R.dimen.xm48), dimenPixels(R.dimen.xm48))
                            .apply {
                                gravity = Gravity.CENTER_HORIZONTAL
                                bottomMargin = dimenPixels(R.dimen.xm24)
                            }
                    )
                    categoriesContainer = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER_HORIZONTAL
                    }
                    addView(categoriesContainer)
                },
                LinearLayout.LayoutParams(dimenPixels(R.dimen.xm160), LinearLayout.LayoutParams.MATCH_PARENT)
            )
            // The main column takes all remaining width through weight 1 with zero width.
            addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    val startPadding = dimenPixels(R.dimen.xm44)
                    val topPadding = dimenPixels(R.dimen.xm24)
                    setPadding(
                        startPadding,
                        topPadding,
                        dimenPixels(R.dimen.xm32),
                        dimenPixels(R.dimen.xm20)
                    )
                    // The toolbar row: a weighted block with the title above the breadcrumb strip,
                    // followed by three square icon buttons.
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.TOP
                            addView(
                                LinearLayout(context).apply {
                                    orientation = LinearLayout.VERTICAL
                                    addView(
                                        TextView(context).apply {
                                            text = context.getString(R.string.ms_file_manager_file_list)
                                            setXmTextSize(R.dimen.xm24)
                                            setTextColor(TEXT_PRIMARY)
                                            setTypeface(typeface, Typeface.BOLD)
                                            gravity = Gravity.CENTER_VERTICAL
                                        },
                                        LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            dimenPixels(R.dimen.xm40)
                                        )
                                    )
                                    breadcrumbContainer = LinearLayout(context).apply {
                                        orientation = LinearLayout.HORIZONTAL
                                        gravity = Gravity.CENTER_VERTICAL
                                    }
                                    breadcrumbScroll = HorizontalScrollView(context).apply {
                                        isHorizontalScrollBarEnabled = false
                                        overScrollMode = View.OVER_SCROLL_NEVER
                                        addView(
                                            breadcrumbContainer,
                                            FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                                FrameLayout.LayoutParams.MATCH_PARENT
                                            )
                                        )
                                    }
                                    addView(
                                        breadcrumbScroll,
                                        LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            dimenPixels(R.dimen.xm36)
                                        )
                                    )
                                },
                                LinearLayout.LayoutParams(
                                    0,
                                    dimenPixels(R.dimen.xm88),
                                    1f
                                )
                            )
                            // Built without an action, so toolbarIconButton leaves it neither
                            // clickable nor focusable. It is also hidden.
                            searchButton = toolbarIconButton(
                                R.drawable.ic_file_manager_search,
                                R.string.ms_file_manager_search
                            ).apply {
                                visibility = View.GONE
                            }
                            // Toggles between list and grid on each tap. The state lives in
                            // gridMode, not in the view model.
                            viewModeButton = toolbarIconButton(
                                R.drawable.ic_file_manager_view_list,
                                R.string.ms_file_manager_grid_view
                            ) {
                                setGridMode(!gridMode)
                            }
                            upButton = toolbarIconButton(
                                R.drawable.ic_file_manager_navigate_up,
                                R.string.ms_file_manager_up
                            ) {
                                viewModel.dispatch(MSFileManagerUiIntent.NavigateUp)
                            }
                            // Adds the three icon buttons in order. Only the first two (indexes 0
                            // and 1) get an end margin, so the last sits flush with the row's end.
                            listOf(searchButton, viewModeButton, upButton).forEachIndexed { index, button ->
                                addView(
                                    button,
                                    LinearLayout.LayoutParams(
                                        dimenPixels(R.dimen.xm48),
                                        dimenPixels(R.dimen.xm48)
                                    ).apply {
                                        if (index < 2) {
                                            marginEnd = dimenPixels(R.dimen.xm8)
                                        }
                                    }
                                )
                            }
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dimenPixels(R.dimen.xm96)
                        )
                    )

                    // Sort header row. The weights 5.5, 2.3 and 1.5 match the list row's name,
                    // date and size columns in EntryAdapter, so the headers line up with the
                    // values. Each header is wired to changeSort for its field.
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(0, 0, dimenPixels(R.dimen.xm8), 0)
                            nameHeader = tableHeader(context, R.string.ms_file_manager_sort_name, MSFileSortField.NAME)
                            dateHeader = tableHeader(context, R.string.ms_file_manager_sort_date, MSFileSortField.DATE)
                            sizeHeader = tableHeader(context, R.string.ms_file_manager_sort_size, MSFileSortField.SIZE)
                            addView(nameHeader, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.5f))
                            addView(dateHeader, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.3f))
                            addView(sizeHeader, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f))
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dimenPixels(R.dimen.xm44)
                        )
                    )
                    // Stacked layers: the list fills the frame, the progress spinner is centered
                    // above it, and the empty or error message covers the frame when shown. render
                    // switches the spinner and message on and off.
                    addView(
                        FrameLayout(context).apply {
                            entriesView = RecyclerView(context).apply {
                                layoutManager = LinearLayoutManager(context)
                                adapter = entriesAdapter
                                overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                                setPadding(0, 0, 0, dimenPixels(R.dimen.xm4))
                                // With clipToPadding off, the bottom padding adds scroll room
                                // after the last row instead of clipping rows.
                                clipToPadding = false
                                isVerticalScrollBarEnabled = false
                            }
                            progressView = ProgressBar(context).apply { visibility = View.GONE }
                            emptyView = TextView(context).apply {
                                gravity = Gravity.CENTER
                                setXmTextSize(R.dimen.xm18)
                                setTextColor(TEXT_SECONDARY)
                                visibility = View.GONE
                            }
                            addView(entriesView, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            ))
                            addView(progressView, FrameLayout.LayoutParams(
                                dimenPixels(R.dimen.xm48),
                                dimenPixels(R.dimen.xm48),
                                Gravity.CENTER
                            ))
                            addView(emptyView, FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                            ))
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1f
                        )
                    )
                    // Built in every mode, but shown and given height only when the request allows
                    // file operations. renderOperationBar decides which of its buttons are visible
                    // at a time.
                    operationBar = LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        visibility = if (request.allowFileOperations) View.VISIBLE else View.GONE
                        // Asks for a name and dispatches CreateFolder with whatever was typed,
                        // even an empty string. No name checking happens here.
                        createFolderButton = operationButton(context, R.string.ms_file_manager_new_folder) {
                            showNameInput(R.string.ms_file_manager_new_folder, "") { name ->
                                viewModel.dispatch(MSFileManagerUiIntent.CreateFolder(name))
                            }
                        }
                        // Prefills with the display name of the single selected entry. With zero
                        // or several selected, singleOrNull yields null and the prefill is empty,
                        // though renderOperationBar enables this button only when exactly one
                        // entry is selected.
                        renameButton = operationButton(context, R.string.ms_file_manager_rename) {
                            val entry = viewModel.state.value.selectedEntries.singleOrNull()
                            showNameInput(
                                R.string.ms_file_manager_rename,
                                entry?.displayName.orEmpty()
                            ) { name ->
                                viewModel.dispatch(MSFileManagerUiIntent.RenameSelection(name))
                            }
                        }
                        // Asks for confirmation first. DeleteSelection is dispatched only from the
                        // positive button, and the negative button simply closes the prompt.
                        deleteButton = operationButton(context, R.string.ms_file_manager_delete) {
                            AlertDialog.Builder(requireContext())
                                .setMessage(R.string.ms_file_manager_delete_confirm)
                                .setNegativeButton(R.string.ms_file_manager_cancel, null)
                                .setPositiveButton(R.string.ms_file_manager_delete) { _, _ ->
                                    viewModel.dispatch(MSFileManagerUiIntent.DeleteSelection)
                                }
                                .show()
                        }
                        copyButton = operationButton(context, R.string.ms_file_manager_copy) {
                            viewModel.dispatch(MSFileManagerUiIntent.BeginCopy)
                        }
                        moveButton = operationButton(context, R.string.ms_file_manager_move) {
                            viewModel.dispatch(MSFileManagerUiIntent.BeginMove)
                        }
                        // Paste and cancel for a pending copy or move. They replace the five edit
                        // buttons while a transfer is pending.
                        confirmTransferButton = operationButton(context, R.string.ms_file_manager_paste_here) {
                            viewModel.dispatch(MSFileManagerUiIntent.ConfirmTransfer)
                        }
                        cancelTransferButton = operationButton(context, R.string.ms_file_manager_cancel_transfer) {
                            viewModel.dispatch(MSFileManagerUiIntent.CancelTransfer)
                        }
                        cancelOperationButton = operationButton(context, R.string.ms_file_manager_cancel_operation) {
                            viewModel.dispatch(MSFileManagerUiIntent.CancelOperation)
                        }
                        operationStatusView = TextView(context).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            setPadding(dimenPixels(R.dimen.xm12), 0, dimenPixels(R.dimen.xm12), 0)
                            setXmTextSize(R.dimen.xm14)
                            setTextColor(TEXT_SECONDARY)
                        }
                        // All eight buttons get the same fixed size and end margin. Invisible ones
                        // are GONE, so they take no space, and the status text takes the remaining
                        // width.
                        listOf(
                            createFolderButton,
                            renameButton,
                            deleteButton,
                            copyButton,
                            moveButton,
                            confirmTransferButton,
                            cancelTransferButton,
                            cancelOperationButton
                        ).forEach { button ->
                            addView(
                                button,
                                LinearLayout.LayoutParams(
                                    dimenPixels(R.dimen.xm112),
                                    dimenPixels(R.dimen.xm44)
                                ).apply {
                                    marginEnd = dimenPixels(R.dimen.xm8)
                                }
                            )
                        }
                        addView(
                            operationStatusView,
                            LinearLayout.LayoutParams(0, dimenPixels(R.dimen.xm44), 1f)
                        )
                    }
                    // Height is zero as well as GONE when operations are off, so the bar cannot
                    // reserve space in either case.
                    addView(
                        operationBar,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            if (request.allowFileOperations) dimenPixels(R.dimen.xm52) else 0
                        )
                    )
                    // Bottom bar with the file-name field and the confirm button, aligned to the
                    // end. Visible only for save and import requests.
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL or Gravity.END
                            visibility = if (confirmationBar) View.VISIBLE else View.GONE
                            // Prefilled from the request's suggested name, or left empty. Shown
                            // only in save mode, and render disables it while an operation runs.
                            saveNameView = EditText(context).apply {
                                hint = context.getString(R.string.ms_file_manager_file_name)
                                setText(request.suggestedFileName.orEmpty())
                                isSingleLine = true
                                setXmTextSize(R.dimen.xm16)
                                setPadding(
                                    dimenPixels(R.dimen.xm16),
                                    0,
                                    dimenPixels(R.dimen.xm16),
                                    0
                                )
                                background = roundedBackground(
                                    INPUT_SURFACE,
                                    dimenPixels(R.dimen.xm8).toFloat(),
                                    DIVIDER
                                )
                                visibility = if (saveMode) View.VISIBLE else View.GONE
                            }
                            // Starts disabled. render enables it once a writable directory is open
                            // (save) or something is selected (other modes).
                            confirmButton = Button(context).apply {
                                text = when (request.mode) {
                                    MSFileManagerMode.SAVE_FILE -> context.getString(
                                        R.string.ms_file_manager_save
                                    )
                                    MSFileManagerMode.IMPORT_FILE -> context.getString(
                                        R.string.ms_file_manager_import
                                    )
                                    else -> context.getString(R.string.ms_file_manager_open)
                                }
                                isEnabled = false
                                setXmTextSize(R.dimen.xm16)
                                setTextColor(Color.WHITE)
                                background = roundedBackground(
                                    PRIMARY,
                                    dimenPixels(R.dimen.xm8).toFloat()
                                )
                                visibility = if (confirmationBar) View.VISIBLE else View.GONE
                            }
                            addView(
                                saveNameView,
                                LinearLayout.LayoutParams(
                                    0,
                                    dimenPixels(R.dimen.xm48),
                                    1f
                                ).apply {
                                    marginEnd = dimenPixels(R.dimen.xm12)
                                }
                            )
                            addView(
                                confirmButton,
                                LinearLayout.LayoutParams(
                                    dimenPixels(R.dimen.xm144),
                                    dimenPixels(R.dimen.xm48)
                                )
                            )
                            // In save mode it sends the typed name with the request's conflict
                            // policy. Otherwise it asks the view model to confirm the current
                            // selection, and the outcome comes back as an effect.
                            confirmButton.setOnClickListener {
                                if (request.mode == MSFileManagerMode.SAVE_FILE) {
                                    viewModel.dispatch(
                                        MSFileManagerUiIntent.SaveFile(
                                            saveNameView.text?.toString().orEmpty(),
                                            request.conflictPolicy
                                        )
                                    )
                                } else {
                                    viewModel.dispatch(MSFileManagerUiIntent.ConfirmSelection)
                                }
                            }
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            if (confirmationBar) dimenPixels(R.dimen.xm52) else 0
                        )
                    )
                },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            )
        }
    }

    /**
     * Applies one state snapshot to every view. The sidebar, breadcrumbs and categories are
     * rebuilt from scratch each time, the list is fully resubmitted, and enabled, alpha and
     * visibility flags are recomputed, so nothing depends on the previous state.
     */
    private fun render(state: MSFileManagerUiState) {
        renderLocations(state)
        renderCategories(state)
        renderBreadcrumbs(state)
        upButton.isEnabled = state.canNavigateUp
        upButton.alpha = if (state.canNavigateUp) 1f else 0.45f
        entriesAdapter.submit(state.entries, state.selectedIds)
        // Save needs a directory whose canWrite is true and no active operation. A null directory
        // counts as not writable. Other modes need only a non-empty selection.
        confirmButton.isEnabled = if (request.mode == MSFileManagerMode.SAVE_FILE) {
            state.currentDirectory?.canWrite == true &&
                state.activeOperation == null
        } else {
            state.selectedIds.isNotEmpty()
        }
        confirmButton.alpha = if (confirmButton.isEnabled) 1f else DISABLED_ALPHA
        saveNameView.isEnabled = state.activeOperation == null
        renderOperationBar(state)
        // Both outside-touch cancel and general cancelability follow canDismiss, so during a
        // blocking operation the dialog can be closed neither by touch nor by cancel.
        dialog?.setCanceledOnTouchOutside(state.canDismiss)
        isCancelable = state.canDismiss

        // The spinner shows while locations or a directory load, and during any active operation,
        // even over a populated list.
        progressView.visibility = if (
            state.contentState == MSFileManagerContentState.LOADING_LOCATIONS ||
            state.contentState == MSFileManagerContentState.LOADING_DIRECTORY ||
            state.activeOperation != null
        ) View.VISIBLE else View.GONE
        // EMPTY and ERROR share one view. Only its text differs, and it is chosen just below.
        emptyView.visibility = if (
            state.contentState == MSFileManagerContentState.EMPTY ||
            state.contentState == MSFileManagerContentState.ERROR
        ) View.VISIBLE else View.GONE
        emptyView.text = if (state.contentState == MSFileManagerContentState.ERROR) {
            getString(R.string.ms_file_manager_load_failed)
        } else {
            getString(R.string.ms_file_manager_empty)
        }
        renderSortHeaders(state)
    }

    /**
     * Points the header folder button at the location that holds the current directory, matched by
     * storageLocationId. It falls back to the first location and is disabled when the list is
     * empty.
     */
    private fun renderLocations(state: MSFileManagerUiState) {
        val activeLocation = state.locations.firstOrNull {
            it.root.storageLocationId == state.currentDirectory?.storageLocationId
        }
        val targetLocation = activeLocation ?: state.locations.firstOrNull()
        headerFolderButton.isEnabled = targetLocation != null
        headerFolderButton.alpha = if (targetLocation != null) 1f else DISABLED_ALPHA
        headerFolderButton.contentDescription = targetLocation?.name
            ?: getString(R.string.ms_file_manager_locations)
        // The listener is replaced on every render, so it always captures this render's
        // targetLocation. A disabled button does not fire it.
        headerFolderButton.setOnClickListener {
            targetLocation?.let {
                viewModel.dispatch(MSFileManagerUiIntent.SelectLocation(it))
            }
        }
    }

    /**
     * Rebuilds the path strip on each render. In the ALL category it lists the real directory
     * chain, and only ancestors are tappable. In any other category it shows just the location
     * name and the category name, and no crumb is tappable.
     */
    private fun renderBreadcrumbs(state: MSFileManagerUiState) {
        breadcrumbContainer.removeAllViews()

        // The all category shows the real directory path, other categories show a virtual category path.
        val rootBreadcrumb = state.breadcrumbs.firstOrNull()
        val rootLocationName = state.locations
            .firstOrNull { it.root.storageLocationId == rootBreadcrumb?.storageLocationId }
            ?.name

        // Example: breadcrumbs "root", "Docs" and "Work", with the matching location named
        // "Storage", give Storage › Docs › Work. The same path under the IMAGE category gives the
        // location name followed by the image category label. The first crumb's own name is used
        // whenever no non-blank location name is found.
        val labels = if (state.category == MSFileCategory.ALL) {
            state.breadcrumbs.mapIndexed { index, breadcrumb ->
                if (index == 0 && !rootLocationName.isNullOrBlank()) {
                    rootLocationName
                } else {
                    breadcrumb.displayName
                }
            }
        } else {
            val rootName = rootLocationName ?: state.breadcrumbs.firstOrNull()?.displayName.orEmpty()
            listOf(rootName, categoryLabel(state.category))
        }.filter { it.isNotBlank() }

        // A separator is inserted before every label except the first, so n labels produce 2n-1
        // child views.
        labels.forEachIndexed { index, label ->
            if (index > 0) {
                breadcrumbContainer.addView(
                    TextView(requireContext()).apply {
                        text = "  ›  "
                        setXmTextSize(R.dimen.xm16)
                        setTextColor(TEXT_SECONDARY)
                        gravity = Gravity.CENTER
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
            }

            // The last label is the current place. It is tinted and slightly faded, and never
            // clickable.
            val isCurrent = index == labels.lastIndex
            val canNavigate = state.category == MSFileCategory.ALL && !isCurrent

            breadcrumbContainer.addView(
                TextView(requireContext()).apply {
                    text = label
                    setXmTextSize(R.dimen.xm16)
                    setTextColor(if (isCurrent) PRIMARY else Color.BLACK)
                    gravity = Gravity.CENTER_VERTICAL
                    isSingleLine = true
                    isClickable = canNavigate
                    isFocusable = canNavigate
                    alpha = if (isCurrent) 0.82f else 1f
                    if (canNavigate) {
                        setOnClickListener {
                            viewModel.dispatch(MSFileManagerUiIntent.NavigateToBreadcrumb(index))
                        }
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Posted so the scroll happens after the new children have been laid out. Otherwise the
        // right edge is not yet known and the deepest crumb may stay off-screen.
        breadcrumbScroll.post {
            breadcrumbScroll.fullScroll(android.view.View.FOCUS_RIGHT)
        }
    }

    /**
     * Draws one sidebar button per requested category, in the request's order. The entry equal to
     * the state's category is highlighted, and a tap dispatches ChangeCategory.
     */
    private fun renderCategories(state: MSFileManagerUiState) {
        categoriesContainer.removeAllViews()
        request.displayedCategories.forEach { category ->
            categoriesContainer.addView(
                sidebarButton(
                    label = categoryLabel(category),
                    selected = category == state.category,
                    iconRes = categoryIcon(category)
                ) {
                    viewModel.dispatch(MSFileManagerUiIntent.ChangeCategory(category))
                }
            )
        }
    }

    /**
     * Builds one sidebar tile with an icon above a single-line label that ellipsizes at the end.
     * The selected tile gets a filled rounded background, others a transparent one of the same
     * shape.
     */
    private fun sidebarButton(
        label: String,
        selected: Boolean,
        iconRes: Int,
        action: () -> Unit
    ): LinearLayout {
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            background = if (selected) {
                roundedBackground(SELECTED_SURFACE, dimenPixels(R.dimen.xm8).toFloat())
            } else {
                roundedBackground(Color.TRANSPARENT, dimenPixels(R.dimen.xm8).toFloat())
            }
            addView(
                ImageView(context).apply {
                    contentDescription = label
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    setImageResource(iconRes)
                },
                LinearLayout.LayoutParams(
                    dimenPixels(R.dimen.xm28),
                    dimenPixels(R.dimen.xm28)
                ).apply { bottomMargin = dimenPixels(R.dimen.xm6) }
            )
            addView(
                TextView(context).apply {
                    text = label
                    setXmTextSize(R.dimen.xm15)
                    setTextColor(TEXT_PRIMARY)
                    isSingleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dimenPixels(R.dimen.xm24)
                )
            )
            setOnClickListener { action() }
            // The tile sets its own layout params, so categoriesContainer.addView, called without
            // params, uses this height and bottom margin.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dimenPixels(R.dimen.xm76)
            ).apply { bottomMargin = dimenPixels(R.dimen.xm2) }
        }
    }

    /**
     * An exhaustive when over the categories, so adding a category fails to compile until it gets
     * a label here. categoryIcon below follows the same rule.
     */
    private fun categoryLabel(category: MSFileCategory): String = getString(
        when (category) {
            MSFileCategory.ALL -> R.string.ms_file_manager_all
            MSFileCategory.WHITEBOARD -> R.string.ms_file_manager_whiteboard
            MSFileCategory.IMAGE -> R.string.ms_file_manager_image
            MSFileCategory.DOCUMENT -> R.string.ms_file_manager_document
            MSFileCategory.VIDEO -> R.string.ms_file_manager_video
            MSFileCategory.AUDIO -> R.string.ms_file_manager_audio
            MSFileCategory.ARCHIVE -> R.string.ms_file_manager_archive
            MSFileCategory.APK -> R.string.ms_file_manager_apk
        }
    )

    /**
     * Derives the next sort policy from the current state value. Tapping the active field flips
     * its direction, and tapping another field switches to it ascending. Example: sorted by NAME
     * ascending, a tap on Name gives NAME descending, and a tap on Date gives DATE ascending.
     */
    private fun changeSort(field: MSFileSortField) {
        val current = viewModel.state.value.sortPolicy
        val next = if (current.field == field) {
            current.copy(
                direction = if (current.direction == MSFileSortDirection.ASCENDING) {
                    MSFileSortDirection.DESCENDING
                } else {
                    MSFileSortDirection.ASCENDING
                }
            )
        } else {
            // A newly selected field starts ascending.
            current.copy(field = field, direction = MSFileSortDirection.ASCENDING)
        }
        viewModel.dispatch(MSFileManagerUiIntent.ChangeSort(next))
    }

    /**
     * Refreshes all three headers, so the arrow moves off the old field when the sort field
     * changes.
     */
    private fun renderSortHeaders(state: MSFileManagerUiState) {
        bindSortHeader(nameHeader, R.string.ms_file_manager_sort_name, MSFileSortField.NAME, state)
        bindSortHeader(dateHeader, R.string.ms_file_manager_sort_date, MSFileSortField.DATE, state)
        bindSortHeader(sizeHeader, R.string.ms_file_manager_sort_size, MSFileSortField.SIZE, state)
    }

    /**
     * Shows a plain label for inactive fields. The active field gets its label, a thin space
     * (U+2009) and an arrow, and only the arrow is shrunk to 70% and given the secondary color.
     */
    private fun bindSortHeader(
        header: TextView,
        labelRes: Int,
        field: MSFileSortField,
        state: MSFileManagerUiState
    ) {
        // Clears any compound drawables so the header shows only its text.
        header.setCompoundDrawables(null, null, null, null)
        val label = getString(labelRes)
        if (state.sortPolicy.field != field) {
            header.text = label
            return
        }

        // Ascending shows the down arrow and descending the up arrow. With a four-letter label,
        // the text has six characters (label, thin space, arrow), so marker is 5 and both spans
        // cover index 5 up to 6, the arrow only.
        val arrow = if (state.sortPolicy.direction == MSFileSortDirection.ASCENDING) "↓" else "↑"
        val text = "$label\u2009$arrow"
        header.text = SpannableString(text).apply {
            val marker = text.lastIndex
            setSpan(RelativeSizeSpan(0.7f), marker, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(TEXT_SECONDARY),
                marker,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it swaps the list for a five-column grid
     * (or back), switches the adapter's view type, flips the button's description to the opposite
     * view, and hides the sort header row in grid mode, where rows have no date or size columns.
     */
    private fun setGridMode(enabled: Boolean) {
        if (gridMode == enabled) return
        gridMode = enabled
        entriesView.layoutManager = if (enabled) {
            GridLayoutManager(requireContext(), GRID_COLUMN_COUNT)
        } else {
            LinearLayoutManager(requireContext())
        }
        entriesAdapter.setGridMode(enabled)
        viewModeButton.contentDescription = getString(
            if (enabled) R.string.ms_file_manager_list_view else R.string.ms_file_manager_grid_view
        )
        // nameHeader's parent is the header row built in buildContent, so this hides or shows all
        // three headers at once.
        val headerVisibility = if (enabled) View.GONE else View.VISIBLE
        (nameHeader.parent as? View)?.visibility = headerVisibility
    }

    /**
     * Creates one clickable sort header whose tap runs changeSort for its field. The label is
     * replaced by bindSortHeader on each render.
     */
    private fun tableHeader(
        context: Context,
        labelRes: Int,
        field: MSFileSortField
    ): TextView {
        return TextView(context).apply {
            text = context.getString(labelRes)
            setXmTextSize(R.dimen.xm16)
            setTextColor(TEXT_PRIMARY)
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setOnClickListener { changeSort(field) }
        }
    }

    /**
     * Builds a square, frameless icon button with no minimum size and no padding. Without an
     * action it is neither clickable nor focusable, which is how the search button is made inert.
     */
    private fun toolbarIconButton(
        iconRes: Int,
        contentDescriptionRes: Int,
        action: (() -> Unit)? = null
    ): ImageButton {
        return ImageButton(requireContext()).apply {
            contentDescription = context.getString(contentDescriptionRes)
            setImageResource(iconRes)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            minimumWidth = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            background = null
            isClickable = action != null
            isFocusable = action != null
            if (action != null) setOnClickListener { action() }
        }
    }

    private fun categoryIcon(category: MSFileCategory): Int = when (category) {
        MSFileCategory.ALL -> R.drawable.ic_file_manager_category_all
        MSFileCategory.WHITEBOARD -> R.drawable.ic_file_manager_category_whiteboard
        MSFileCategory.IMAGE -> R.drawable.ic_file_manager_category_image
        MSFileCategory.DOCUMENT -> R.drawable.ic_file_manager_category_document
        MSFileCategory.VIDEO -> R.drawable.ic_file_manager_category_video
        MSFileCategory.AUDIO -> R.drawable.ic_file_manager_category_audio
        MSFileCategory.ARCHIVE -> R.drawable.ic_file_manager_category_archive
        MSFileCategory.APK -> R.drawable.ic_file_manager_category_apk
    }

    /**
     * A single tap always becomes ActivateEntry. How that is handled for folders and files is left
     * to the view model.
     */
    private fun onEntryClicked(entry: MSFileEntry) {
        viewModel.dispatch(MSFileManagerUiIntent.ActivateEntry(entry))
    }

    /**
     * Returns false when operations are disabled, so the long press is not consumed and no
     * selection is toggled.
     */
    private fun onEntryLongClicked(entry: MSFileEntry): Boolean {
        if (!request.allowFileOperations) return false
        viewModel.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(entry))
        return true
    }

    /**
     * Returns early when operations are off, since the bar is hidden. The bar has three states:
     * idle shows the five edit buttons, a pending transfer shows paste and cancel transfer, and an
     * active operation shows only cancel operation plus a status line. An active operation
     * overrides a pending transfer.
     */
    private fun renderOperationBar(state: MSFileManagerUiState) {
        if (!request.allowFileOperations) return
        val selectedCount = state.selectedIds.size
        val pendingTransfer = state.pendingTransfer
        val operation = state.activeOperation
        createFolderButton.visibility = if (pendingTransfer == null && operation == null) View.VISIBLE else View.GONE
        renameButton.visibility = if (pendingTransfer == null && operation == null) View.VISIBLE else View.GONE
        deleteButton.visibility = if (pendingTransfer == null && operation == null) View.VISIBLE else View.GONE
        copyButton.visibility = if (pendingTransfer == null && operation == null) View.VISIBLE else View.GONE
        moveButton.visibility = if (pendingTransfer == null && operation == null) View.VISIBLE else View.GONE
        confirmTransferButton.visibility = if (pendingTransfer != null && operation == null) View.VISIBLE else View.GONE
        cancelTransferButton.visibility = if (pendingTransfer != null && operation == null) View.VISIBLE else View.GONE
        cancelOperationButton.visibility = if (operation != null) View.VISIBLE else View.GONE
        operationStatusView.visibility = if (operation != null) View.VISIBLE else View.GONE
        // A Running state with a known total shows processed and total counts. A Running state
        // with an unknown total, or any other operation state, shows a generic in-progress text,
        // and no operation shows an empty string.
        operationStatusView.text = when (operation) {
            is MSFileOperationState.Running -> operation.progress.totalItems?.let { total ->
                getString(
                    R.string.ms_file_manager_operation_progress,
                    operation.progress.processedItems,
                    total
                )
            } ?: getString(R.string.ms_file_manager_operation_in_progress)
            null -> ""
            else -> getString(R.string.ms_file_manager_operation_in_progress)
        }

        // Create folder and paste both need a writable current directory, and a null directory
        // counts as not writable. Rename needs exactly one selected entry, while delete, copy and
        // move need at least one.
        val canWrite = state.currentDirectory?.canWrite == true
        createFolderButton.isEnabled = canWrite
        renameButton.isEnabled = selectedCount == 1
        deleteButton.isEnabled = selectedCount > 0
        copyButton.isEnabled = selectedCount > 0
        moveButton.isEnabled = selectedCount > 0
        confirmTransferButton.isEnabled = canWrite
        // Dims every disabled button. The two cancel buttons are never disabled here, so they
        // always stay fully opaque.
        listOf(
            createFolderButton,
            renameButton,
            deleteButton,
            copyButton,
            moveButton,
            confirmTransferButton,
            cancelTransferButton,
            cancelOperationButton
        ).forEach { it.alpha = if (it.isEnabled) 1f else DISABLED_ALPHA }
    }

    /**
     * Builds one compact, rounded operation button whose click runs the given action. Size and
     * margins are set where it is added.
     */
    private fun operationButton(
        context: Context,
        textRes: Int,
        action: () -> Unit
    ): Button {
        return Button(context).apply {
            text = context.getString(textRes)
            setXmTextSize(R.dimen.xm13)
            setTextColor(TEXT_PRIMARY)
            minWidth = 0
            minHeight = 0
            setPadding(dimenPixels(R.dimen.xm6), 0, dimenPixels(R.dimen.xm6), 0)
            background = roundedBackground(OPERATION_SURFACE, dimenPixels(R.dimen.xm8).toFloat())
            setOnClickListener { action() }
        }
    }

    /**
     * Shows a single-line text prompt prefilled with initialValue and fully selected, so typing
     * replaces it. onConfirm receives the raw text, possibly empty, only when OK is pressed.
     */
    private fun showNameInput(
        titleRes: Int,
        initialValue: String,
        onConfirm: (String) -> Unit
    ) {
        val input = EditText(requireContext()).apply {
            setText(initialValue)
            isSingleLine = true
            selectAll()
        }
        AlertDialog.Builder(requireContext())
            .setTitle(titleRes)
            .setView(input)
            .setNegativeButton(R.string.ms_file_manager_cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onConfirm(input.text?.toString().orEmpty())
            }
            .show()
    }

    /**
     * Reacts to one-off effects. Messages and completions show toasts, conflicts ask before
     * retrying with replace, and the three closing effects hand back a result before dismissing.
     */
    private fun handleEffect(effect: MSFileManagerUiEffect) {
        when (effect) {
            is MSFileManagerUiEffect.ShowMessage -> Toast.makeText(
                requireContext(),
                errorMessage(effect.error.code),
                Toast.LENGTH_SHORT
            ).show()
            is MSFileManagerUiEffect.ReturnSelection -> {
                // The result is delivered before dismiss. dismiss does not go through onCancel, so
                // this is the only result sent.
                deliverResult(MSFileManagerResult.Selected(effect.files))
                dismiss()
            }
            is MSFileManagerUiEffect.ReturnSaved -> {
                deliverResult(MSFileManagerResult.Saved(effect.file))
                dismiss()
            }
            MSFileManagerUiEffect.CloseDialog -> {
                // A programmatic close still reports Canceled, and the resultDelivered guard keeps
                // it to one delivery.
                deliverResult(MSFileManagerResult.Canceled)
                dismiss()
            }
            is MSFileManagerUiEffect.ShowConflictDialog -> {
                // Retries the save with the same file name but MSConflictPolicy.REPLACE,
                // regardless of the request's policy. Cancel simply leaves the dialog open.
                AlertDialog.Builder(requireContext())
                    .setMessage(
                        getString(
                            R.string.ms_file_manager_replace_confirm,
                            effect.fileName
                        )
                    )
                    .setNegativeButton(R.string.ms_file_manager_cancel, null)
                    .setPositiveButton(R.string.ms_file_manager_replace) { _, _ ->
                        viewModel.dispatch(
                            MSFileManagerUiIntent.SaveFile(
                                effect.fileName,
                                MSConflictPolicy.REPLACE
                            )
                        )
                    }
                    .show()
            }
            is MSFileManagerUiEffect.ShowOperationConflict -> {
                // For copy or move conflicts, the view model's command is sent back unchanged
                // through RetryOperation when the user agrees to replace.
                AlertDialog.Builder(requireContext())
                    .setMessage(
                        getString(
                            R.string.ms_file_manager_replace_confirm,
                            effect.fileName
                        )
                    )
                    .setNegativeButton(R.string.ms_file_manager_cancel, null)
                    .setPositiveButton(R.string.ms_file_manager_replace) { _, _ ->
                        viewModel.dispatch(
                            MSFileManagerUiIntent.RetryOperation(effect.command)
                        )
                    }
                    .show()
            }
            MSFileManagerUiEffect.OperationCompleted -> Toast.makeText(
                requireContext(),
                R.string.ms_file_manager_operation_completed,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Maps an error code to a message. TARGET_INSIDE_SOURCE and SOURCE_EQUALS_TARGET share one
     * message, and any code not listed falls back to the generic operation-failed text.
     */
    private fun errorMessage(code: MSFileManagerErrorCode): String = getString(
        when (code) {
            MSFileManagerErrorCode.PERMISSION_DENIED -> R.string.ms_file_manager_permission_denied
            MSFileManagerErrorCode.TYPE_NOT_ALLOWED -> R.string.ms_file_manager_type_not_allowed
            MSFileManagerErrorCode.SELECTION_COUNT_INVALID -> R.string.ms_file_manager_select_file
            MSFileManagerErrorCode.STORAGE_UNMOUNTED -> R.string.ms_file_manager_storage_removed
            MSFileManagerErrorCode.INVALID_FILE_NAME -> R.string.ms_file_manager_invalid_file_name
            MSFileManagerErrorCode.INSUFFICIENT_SPACE -> R.string.ms_file_manager_insufficient_space
            MSFileManagerErrorCode.WRITE_FAILED -> R.string.ms_file_manager_write_failed
            MSFileManagerErrorCode.FILE_ALREADY_EXISTS -> R.string.ms_file_manager_file_exists
            MSFileManagerErrorCode.TARGET_INSIDE_SOURCE,
            MSFileManagerErrorCode.SOURCE_EQUALS_TARGET -> R.string.ms_file_manager_invalid_target
            MSFileManagerErrorCode.PARTIAL_SUCCESS -> R.string.ms_file_manager_partial_success
            else -> R.string.ms_file_manager_operation_failed
        }
    )

    /**
     * Sends at most one result per fragment instance. Clearing the callback afterwards also drops
     * the caller's lambda.
     */
    private fun deliverResult(value: MSFileManagerResult) {
        if (resultDelivered) return
        resultDelivered = true
        resultCallback?.invoke(value)
        resultCallback = null
    }

    /**
     * Builds a rounded rectangle fill. When strokeColor is given it adds a border of the xm1
     * dimension's width, which only the file-name field uses.
     */
    private fun roundedBackground(
        color: Int,
        radius: Float,
        strokeColor: Int? = null
    ): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = radius
            if (strokeColor != null) {
                setStroke(dimenPixels(R.dimen.xm1), strokeColor)
            }
        }
    }

    /**
     * getDimensionPixelSize rounds the resource to whole pixels, and a non-zero size never becomes
     * 0. Layout sizes use this.
     */
    private fun dimenPixels(dimenRes: Int): Int {
        return resources.getDimensionPixelSize(dimenRes)
    }

    /**
     * Text sizes use the unrounded float dimension in raw pixels, so the resource is not scaled a
     * second time as sp.
     */
    private fun TextView.setXmTextSize(dimenRes: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimenRes))
    }

    /**
     * Colors are plain ARGB ints shared by the fragment and the nested adapter.
     */
    companion object {
        /**
         * Public so callers can use it as the fragment tag when showing the dialog.
         */
        const val TAG = "MSFileManagerDialog"

        /**
         * Alpha for disabled controls. The up button uses its own 0.45 instead.
         */
        private const val DISABLED_ALPHA = 0.42f

        private val SURFACE = Color.WHITE

        private val SIDEBAR_SURFACE = Color.rgb(246, 248, 252)

        private val INPUT_SURFACE = Color.WHITE

        private val SELECTED_SURFACE = Color.rgb(224, 238, 249)

        private val OPERATION_SURFACE = Color.rgb(238, 241, 243)

        private val DIVIDER = Color.rgb(220, 225, 229)

        private val TEXT_PRIMARY = Color.rgb(45, 49, 54)

        private val TEXT_SECONDARY = Color.rgb(105, 112, 119)

        private val PRIMARY = Color.rgb(52, 140, 184)

        /**
         * Only supported way to build the dialog. It sets the request, a new component built from
         * the context, and the callback directly on the instance, so they exist when onCreate runs
         * but are not restored if the framework re-creates the fragment.
         */
        fun create(
            context: Context,
            request: MSFileManagerRequest,
            callback: (MSFileManagerResult) -> Unit
        ): MSFileManagerDialogFragment {
            return MSFileManagerDialogFragment().apply {
                this.request = request
                this.component = MSFileManagerAndroidComponent(context)
                this.resultCallback = callback
            }
        }

        /**
         * Column count for grid mode. In list mode a plain linear manager is used instead.
         */
        private const val GRID_COLUMN_COUNT = 5
    }

    /**
     * Holds the current entries and selection and rebinds everything on each change. The view type
     * follows gridMode, so switching modes makes RecyclerView build holders of the other layout.
     */
    private class EntryAdapter(
        private val onClick: (MSFileEntry) -> Unit,
        private val onLongClick: (MSFileEntry) -> Boolean
    ) : RecyclerView.Adapter<EntryAdapter.Holder>() {
        private var entries: List<MSFileEntry> = emptyList()
        private var selectedIds: Set<String> = emptySet()

        private var gridMode = false

        /**
         * The notify is needed because getItemViewType reads gridMode. Without a rebind, existing
         * holders would keep the old layout.
         */
        fun setGridMode(enabled: Boolean) {
            if (gridMode == enabled) return
            gridMode = enabled
            notifyDataSetChanged()
        }

        /**
         * Replaces both lists and rebinds every row, so a selection change alone redraws all rows.
         */
        fun submit(entries: List<MSFileEntry>, selectedIds: Set<String>) {
            this.entries = entries
            this.selectedIds = selectedIds
            notifyDataSetChanged()
        }

        /**
         * Builds either a grid cell (large icon over a centered name) or a list row (icon and
         * name, date, size) in code. The list row uses the same 5.5, 2.3 and 1.5 weights as the
         * sort headers. The date and size views are created in grid mode too but never attached.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val context = parent.context
            val name = TextView(context).apply {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.xm16)
                )
                setTextColor(TEXT_PRIMARY)
                isSingleLine = true
                // Middle ellipsis keeps both the start and the end of a long name, such as its
                // extension, visible.
                ellipsize = TextUtils.TruncateAt.MIDDLE
                gravity = if (viewType == VIEW_TYPE_GRID) {
                    Gravity.CENTER
                } else {
                    Gravity.CENTER_VERTICAL
                }
            }
            val date = TextView(context).apply {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.xm16)
                )
                setTextColor(TEXT_SECONDARY)
                isSingleLine = true
                gravity = Gravity.CENTER_VERTICAL
            }
            val size = TextView(context).apply {
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    context.resources.getDimension(R.dimen.xm16)
                )
                setTextColor(TEXT_SECONDARY)
                isSingleLine = true
                gravity = Gravity.CENTER_VERTICAL
            }
            val icon = ImageView(context).apply {
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }
            // The grid cell's icon switches to FIT_CENTER so thumbnails scale up to fill the
            // 72-unit box.
            val root = if (viewType == VIEW_TYPE_GRID) {
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(
                        0,
                        dimenPixels(context, R.dimen.xm6),
                        dimenPixels(context, R.dimen.xm8),
                        dimenPixels(context, R.dimen.xm6)
                    )
                    isClickable = true
                    isFocusable = true
                    icon.scaleType = ImageView.ScaleType.FIT_CENTER
                    addView(
                        icon,
                        LinearLayout.LayoutParams(
                            dimenPixels(context, R.dimen.xm72),
                            dimenPixels(context, R.dimen.xm72)
                        ).apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                            bottomMargin = dimenPixels(context, R.dimen.xm12)
                        }
                    )
                    addView(
                        name,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dimenPixels(context, R.dimen.xm28)
                        )
                    )
                }
            } else {
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(
                        0,
                        dimenPixels(context, R.dimen.xm6),
                        dimenPixels(context, R.dimen.xm8),
                        dimenPixels(context, R.dimen.xm6)
                    )
                    isClickable = true
                    isFocusable = true
                    addView(
                        LinearLayout(context).apply {
                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            addView(
                                icon,
                                LinearLayout.LayoutParams(
                                    dimenPixels(context, R.dimen.xm36),
                                    dimenPixels(context, R.dimen.xm36)
                                ).apply {
                                    marginEnd = dimenPixels(context, R.dimen.xm14)
                                }
                            )
                            addView(
                                name.apply {
                                    setPadding(0, 0, dimenPixels(context, R.dimen.xm24), 0)
                                },
                                LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT
                                )
                            )
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.5f)
                    )
                    addView(
                        date,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.3f)
                    )
                    addView(
                        size,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f)
                    )
                }
            }
            return Holder(root, icon, name, date, size)
        }

        override fun getItemCount(): Int = entries.size

        /**
         * Every position has the same type, and it changes only through setGridMode.
         */
        override fun getItemViewType(position: Int): Int {
            return if (gridMode) VIEW_TYPE_GRID else VIEW_TYPE_LIST
        }

        /**
         * Fills a holder from its entry. Date and size are blank when the reference lacks them,
         * the thumbnail is requested at the icon's pixel size, the background marks selection by
         * stableId, and click listeners are rebound to this entry. Layout params are set here
         * because the cell height depends on the mode.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val entry = entries[position]
            val reference: MSFileReference = entry.reference
            holder.name.text = reference.displayName
            // lastModified and size are nullable. The let calls run the formatter only for present
            // values, and orEmpty turns a missing one into an empty string.
            holder.date.text = reference.lastModified?.let(::formatDate).orEmpty()
            holder.size.text = reference.size?.let(::formatSize).orEmpty()
            // Must match the icon boxes built in onCreateViewHolder (72 for grid, 36 for list), so
            // the loader is asked for the size actually shown.
            val iconSizeRes = if (gridMode) R.dimen.xm72 else R.dimen.xm36
            val iconSize = dimenPixels(holder.itemView.context, iconSizeRes)
            MSFileThumbnailLoader.load(reference, holder.icon, iconSize, iconSize)
            holder.itemView.background = roundedBackground(
                holder.itemView.context,
                if (reference.stableId in selectedIds) SELECTED_SURFACE else Color.TRANSPARENT,
                R.dimen.xm8
            )
            holder.itemView.setOnClickListener { onClick(entry) }
            holder.itemView.setOnLongClickListener { onLongClick(entry) }
            // Grid cells are taller and inset by a 4-unit margin on each side, while list rows
            // have no margin.
            holder.itemView.layoutParams = if (gridMode) {
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dimenPixels(holder.itemView.context, R.dimen.xm124)
                ).apply {
                    setMargins(
                        dimenPixels(holder.itemView.context, R.dimen.xm4),
                        dimenPixels(holder.itemView.context, R.dimen.xm4),
                        dimenPixels(holder.itemView.context, R.dimen.xm4),
                        dimenPixels(holder.itemView.context, R.dimen.xm4)
                    )
                }
            } else {
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dimenPixels(holder.itemView.context, R.dimen.xm64)
                )
            }
        }

        /**
         * Clears the thumbnail before the holder is reused, so a recycled icon view is released
         * from its previous entry's image.
         */
        override fun onViewRecycled(holder: Holder) {
            MSFileThumbnailLoader.clear(holder.icon)
            super.onViewRecycled(holder)
        }

        /**
         * Keeps direct references to the views bound on each row, so binding needs no view
         * lookups.
         */
        class Holder(
            view: View,
            val icon: ImageView,
            val name: TextView,
            val date: TextView,
            val size: TextView
        ) : RecyclerView.ViewHolder(view)

        companion object {
            private const val VIEW_TYPE_LIST = 0

            private const val VIEW_TYPE_GRID = 1

            /**
             * Adapter-side copy of the rounded background that reads dimensions through the item's
             * context, because the adapter has no fragment resources.
             */
            private fun roundedBackground(context: Context, color: Int, dimenRes: Int): GradientDrawable {
                return GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(color)
                    cornerRadius = context.resources.getDimension(dimenRes)
                }
            }

            private fun dimenPixels(context: Context, dimenRes: Int): Int {
                return context.resources.getDimensionPixelSize(dimenRes)
            }

            /**
             * Builds a new formatter on each call. The timestamp is read as epoch milliseconds and
             * shown as year/month/day in the default locale's time zone.
             */
            private fun formatDate(timestamp: Long): String {
                return SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date(timestamp))
            }

            /**
             * Uses binary steps of 1024 with one decimal and drops a trailing ".0". Examples:
             * 1_572_864 bytes gives 1.5MB, 1_048_576 gives "1.0MB" and then 1MB, and 1_023 gives
             * 1023 B.
             */
            private fun formatSize(bytes: Long): String {
                return when {
                    // Thresholds are checked from largest to smallest, so each size gets the
                    // biggest unit it reaches.
                    bytes >= 1_073_741_824L -> "%.1fGB".format(bytes / 1_073_741_824.0).replace(".0GB", "GB")
                    bytes >= 1_048_576L -> "%.1fMB".format(bytes / 1_048_576.0).replace(".0MB", "MB")
                    bytes >= 1_024L -> "%.1fKB".format(bytes / 1_024.0).replace(".0KB", "KB")
                    else -> "$bytes B"
                }
            }
        }
    }
}
