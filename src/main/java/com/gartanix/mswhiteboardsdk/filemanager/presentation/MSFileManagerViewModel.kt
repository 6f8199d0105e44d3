/*
 * Drives a file browser and picker screen: UI intents enter through dispatch, are turned into
 * use-case calls, and the results are folded into one immutable UI state held in a StateFlow,
 * while one-shot messages, returned selections and close requests go out on a buffered effect
 * channel. Directory listing, search and category scans each run as the single content job, and a
 * request counter lets results from superseded jobs be dropped. File operations and saves run in a
 * separate operation job. While an operation is active, dispatch drops almost every intent. Host
 * background and foreground intents pause loading and later re-check that the current directory
 * still exists.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSRecentLocationPort
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSExecuteFileOperationUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSListStorageLocationsUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSObserveStorageLocationsUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSOpenDirectoryRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSOpenDirectoryUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSResolveFileReferenceUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSearchFilesRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSearchFilesUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSelectFileUseCase
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategoryFilterFactory
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Only the first four use cases are required. Each nullable collaborator switches a feature off
 * when absent: no volume monitoring, saves that fail with WRITE_FAILED, file operations that are
 * ignored, no resolving of saved locators, and no remembered directory.
 */
internal class MSFileManagerViewModel(
    internal val request: MSFileManagerRequest,
    private val listLocations: MSListStorageLocationsUseCase,
    private val openDirectory: MSOpenDirectoryUseCase,
    private val searchFiles: MSSearchFilesUseCase,
    private val selectFile: MSSelectFileUseCase,
    private val observeStorageLocations: MSObserveStorageLocationsUseCase? = null,
    private val safeWriteFile: MSSafeWriteFileUseCase? = null,
    private val executeFileOperation: MSExecuteFileOperationUseCase? = null,
    private val resolveFileReference: MSResolveFileReferenceUseCase? = null,
    internal val recentLocations: MSRecentLocationPort? = null,
) : ViewModel() {
    /**
     * The initial mode and category come from the request. Every later change replaces the whole
     * value with copy(), so collectors always see a consistent snapshot.
     */
    internal val mutableState = MutableStateFlow(
        MSFileManagerUiState(
            mode = request.mode,
            category = request.initialCategory,
        ),
    )
    val state: StateFlow<MSFileManagerUiState> = mutableState.asStateFlow()

    /**
     * Effects are consumed once through receiveAsFlow. Senders use trySend, so an effect is
     * dropped rather than suspending when the buffer is full.
     */
    internal val effectChannel = Channel<MSFileManagerUiEffect>(capacity = Channel.BUFFERED)
    val effects: Flow<MSFileManagerUiEffect> = effectChannel.receiveAsFlow()

    /**
     * Holds the one running load, whether a directory listing, a search or a category scan. Every
     * new load cancels it first, so two content loads never write entries at once.
     */
    internal var contentJob: Job? = null
    /**
     * Grows by one with each content load and on backgrounding. A collector compares its captured
     * id with this value and ignores any result once a newer load has started.
     */
    internal var activeRequestId: Long = 0
    // Storage locations touched by the running file operation.
    internal var activeOperationStorageIds: Set<String> = emptySet()
    /**
     * Holds the running file operation or save. Starting a new one cancels the previous one.
     */
    private var operationJob: Job? = null
    /**
     * Stays non-null once monitoring has started, so repeated Load intents do not start a second
     * observer.
     */
    private var volumeJob: Job? = null
    /**
     * When false, reloads requested after an operation are skipped. Going back to the foreground
     * reloads through refreshAfterForeground instead.
     */
    private var isHostForeground: Boolean = true

    fun dispatch(intent: MSFileManagerUiIntent) {
        // While activeOperation is set, only CancelOperation and HostBackgrounded get through. For
        // example, NavigateUp during a copy is dropped, so the listing cannot change under the
        // running operation.
        if (mutableState.value.activeOperation != null &&
            intent != MSFileManagerUiIntent.CancelOperation &&
            intent != MSFileManagerUiIntent.HostBackgrounded
        ) {
            // HostForegrounded still restores the foreground flag so later reloads are not skipped.
            if (intent == MSFileManagerUiIntent.HostForegrounded) isHostForeground = true
            return
        }
        when (intent) {
            MSFileManagerUiIntent.Load -> loadLocations()
            MSFileManagerUiIntent.HostBackgrounded -> stopNonEssentialScanning()
            MSFileManagerUiIntent.HostForegrounded -> refreshAfterForeground()
            is MSFileManagerUiIntent.SelectLocation -> showLocationRoot(intent.location.root)
            is MSFileManagerUiIntent.ActivateEntry -> activate(intent.entry)
            is MSFileManagerUiIntent.ToggleEntrySelection -> toggleSelection(intent.entry)
            MSFileManagerUiIntent.NavigateUp -> navigateUp()
            is MSFileManagerUiIntent.NavigateToBreadcrumb -> navigateToBreadcrumb(intent.index)
            is MSFileManagerUiIntent.ChangeCategory -> {
                // The change is ignored when the category is not offered by the request or is
                // already selected. Otherwise the selection and query are cleared and the current
                // storage root is reloaded under the new category.
                if (intent.category in request.displayedCategories && mutableState.value.category != intent.category) {
                    mutableState.value = mutableState.value.copy(
                        category = intent.category,
                        selectedIds = emptySet(),
                        searchQuery = "",
                    )
                    currentStorageRoot()?.let(::showLocationRoot)
                }
            }
            is MSFileManagerUiIntent.ChangeSort -> {
                // The new sort policy is stored before reloadContent, which reads it back from the
                // state when it builds the next request.
                mutableState.value = mutableState.value.copy(sortPolicy = intent.sortPolicy)
                reloadContent()
            }
            is MSFileManagerUiIntent.Search -> search(intent.query)
            is MSFileManagerUiIntent.SaveFile -> saveFile(intent.fileName, intent.conflictPolicy)
            is MSFileManagerUiIntent.CreateFolder -> {
                // With no open directory there is no parent for the new folder, so the intent is
                // ignored.
                val directory = mutableState.value.currentDirectory ?: return
                executeOperation(MSFileOperationCommand.CreateFolder(directory, intent.name))
            }
            is MSFileManagerUiIntent.RenameSelection -> {
                // Rename needs exactly one selected entry. With zero or several selected,
                // singleOrNull gives null and nothing happens.
                val target = mutableState.value.selectedEntries.singleOrNull() ?: return
                executeOperation(MSFileOperationCommand.Rename(target, intent.newName))
            }
            MSFileManagerUiIntent.DeleteSelection -> {
                val targets = mutableState.value.selectedEntries
                if (targets.isNotEmpty()) executeOperation(MSFileOperationCommand.Delete(targets))
            }
            MSFileManagerUiIntent.BeginCopy -> beginTransfer(isMove = false)
            MSFileManagerUiIntent.BeginMove -> beginTransfer(isMove = true)
            MSFileManagerUiIntent.ConfirmTransfer -> confirmTransfer()
            // Dropping the pending transfer only clears the stored sources. Their selection was
            // already cleared when the transfer began.
            MSFileManagerUiIntent.CancelTransfer -> mutableState.value = mutableState.value.copy(pendingTransfer = null)
            MSFileManagerUiIntent.CancelOperation -> cancelOperation()
            is MSFileManagerUiIntent.RetryOperation -> executeOperation(intent.command)
            MSFileManagerUiIntent.ConfirmSelection -> confirmSelection()
            MSFileManagerUiIntent.DismissRequested -> dismiss()
        }
    }

    /**
     * Starts volume monitoring, lists the storage locations and opens an initial directory. With
     * no locations, the screen shows EMPTY and has no current directory.
     */
    private fun loadLocations() {
        startVolumeMonitoring()
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            // The error is cleared here so that a failure shown earlier does not outlive a fresh
            // load.
            mutableState.value = mutableState.value.copy(contentState = MSFileManagerContentState.LOADING_LOCATIONS, error = null)
            when (val result = listLocations()) {
                is MSFileManagerOutcome.Failure -> showFailure(result)
                is MSFileManagerOutcome.Success -> {
                    val locations = result.value
                    mutableState.value = mutableState.value.copy(locations = locations)
                    val fallback = locations.firstOrNull()
                    if (fallback == null) {
                        mutableState.value = mutableState.value.copy(entries = emptyList(), contentState = MSFileManagerContentState.EMPTY)
                    } else {
                        openInitialLocation(locations, fallback)
                    }
                }
            }
        }
    }

    /**
     * Picks the start directory in this order: the request's initialLocation, then the remembered
     * locator for this mode, then the first location. A locator that equals a storage root opens
     * directly. Any other locator is resolved and accepted only if it is a readable directory on a
     * listed storage. In that case the breadcrumbs are just [root, directory], without the folders
     * in between. When nothing fits, the remembered locator is cleared and the fallback root is
     * shown.
     */
    private suspend fun openInitialLocation(
        locations: List<MSStorageLocation>,
        fallback: MSStorageLocation,
    ) {
        val locator = request.initialLocation ?: recentLocations?.load(recentLocationKey())
        if (locator == null) {
            showLocationRoot(fallback.root)
            return
        }
        // Matching against the already listed roots avoids a resolve call when the locator is a
        // storage root.
        val matchingRoot = locations.firstOrNull { it.root.locator == locator }?.root
        if (matchingRoot != null) {
            showLocationRoot(matchingRoot)
            return
        }
        val resolveFileReference = resolveFileReference
        if (resolveFileReference != null) {
            when (val result = resolveFileReference(locator)) {
                is MSFileManagerOutcome.Success -> {
                    val directory = result.value
                    val root = locations.firstOrNull { it.id == directory.storageLocationId }?.root
                    if (directory.isDirectory && directory.canRead && root != null) {
                        // If the resolved directory is the root itself, a single crumb is used so
                        // the root does not appear twice.
                        val breadcrumbs = if (root.stableId == directory.stableId) {
                            listOf(root)
                        } else {
                            listOf(root, directory)
                        }
                        // Outside the ALL category only root-level scans are shown, so a deeper
                        // directory falls back to its storage root.
                        if (mutableState.value.category == MSFileCategory.ALL) {
                            open(directory, breadcrumbs)
                        } else {
                            showLocationRoot(root)
                        }
                        return
                    }
                }
                is MSFileManagerOutcome.Failure -> Unit
            }
        }
        // Clearing the key stops a stale or unreadable location from being retried on every later
        // launch.
        recentLocations?.clear(recentLocationKey())
        showLocationRoot(fallback.root)
    }

    private fun startVolumeMonitoring() {
        if (volumeJob != null) return
        val observe = observeStorageLocations ?: return
        // The returned job is stored, and that is what makes the guard above skip later calls.
        volumeJob = startVolumeMonitoring(observe)
    }

    /**
     * Cancels the content load and bumps the request id, so a collector that is still emitting
     * cannot write entries while the host is in the background.
     */
    private fun stopNonEssentialScanning() {
        isHostForeground = false
        contentJob?.cancel()
        contentJob = null
        activeRequestId += 1
    }

    /**
     * When no activeOperation is recorded but a job may still be running, such as a save, the job
     * is cancelled and the state is reset directly. Otherwise cancellation goes through the use
     * case, which uses the operation id.
     */
    internal fun cancelOperationForUnmount() {
        if (mutableState.value.activeOperation == null) {
            operationJob?.cancel()
            finishOperation()
        } else {
            cancelOperation()
        }
    }

    // Re-checks the current directory once the host is back in the foreground and falls back
    // to a storage root when it can no longer be opened.
    private fun refreshAfterForeground() {
        // The flag is set before the early return, so reloads after later operations work even
        // when no directory is open.
        isHostForeground = true
        val current = mutableState.value.currentDirectory ?: return
        contentJob?.cancel()
        contentJob = viewModelScope.launch {
            // The locations are listed again because a volume may have been removed while the host
            // was away.
            val locationsOutcome = listLocations()
            if (locationsOutcome is MSFileManagerOutcome.Failure) {
                showFailure(locationsOutcome)
                return@launch
            }
            if (locationsOutcome !is MSFileManagerOutcome.Success) return@launch
            val locations = locationsOutcome.value
            mutableState.value = mutableState.value.copy(locations = locations)
            // If the storage of the current directory is no longer listed, the user gets
            // STORAGE_UNMOUNTED and a fallback root.
            if (locations.none { it.id == current.storageLocationId }) {
                recoverFromUnavailableDirectory(locations, MSFileManagerErrorCode.STORAGE_UNMOUNTED)
                return@launch
            }
            val resolve = resolveFileReference
            // Without a resolver, the current directory is reopened as it is, and any failure to
            // open it surfaces through showFailure.
            if (resolve == null) {
                if (mutableState.value.category == MSFileCategory.ALL) {
                    open(current, mutableState.value.breadcrumbs)
                } else {
                    currentStorageRoot()?.let(::showLocationRoot)
                }
                return@launch
            }
            when (val resolved = resolve(current.locator)) {
                is MSFileManagerOutcome.Success -> {
                    val directory = resolved.value
                    if (directory.isDirectory && directory.canRead) {
                        if (mutableState.value.category == MSFileCategory.ALL) {
                            // Only the last crumb is replaced with the freshly resolved reference.
                            // For example, [root, docs, old] becomes [root, docs, fresh], and the
                            // crumbs before it are kept as they were. An empty list becomes
                            // [directory].
                            val breadcrumbs = mutableState.value.breadcrumbs.toMutableList()
                            if (breadcrumbs.isNotEmpty()) breadcrumbs[breadcrumbs.lastIndex] = directory
                            open(directory, breadcrumbs.ifEmpty { listOf(directory) })
                        } else {
                            currentStorageRoot()?.let(::showLocationRoot)
                        }
                    } else {
                        recoverFromUnavailableDirectory(locations, MSFileManagerErrorCode.NOT_FOUND)
                    }
                }
                is MSFileManagerOutcome.Failure -> recoverFromUnavailableDirectory(locations, MSFileManagerErrorCode.NOT_FOUND)
            }
        }
    }

    /**
     * Emits the error as a message, then shows the root of the current directory's storage if it
     * is still listed, or else the first location.
     */
    private fun recoverFromUnavailableDirectory(
        locations: List<MSStorageLocation>,
        errorCode: MSFileManagerErrorCode,
    ) {
        val error = MSFileManagerError(errorCode)
        effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(error))
        val fallback = locations.firstOrNull { it.id == mutableState.value.currentDirectory?.storageLocationId }
            ?: locations.firstOrNull()
        // With no locations at all, the screen is cleared to EMPTY and the error is kept in the
        // state, so the user still sees why.
        if (fallback == null) {
            mutableState.value = mutableState.value.copy(
                currentDirectory = null,
                breadcrumbs = emptyList(),
                entries = emptyList(),
                selectedIds = emptySet(),
                contentState = MSFileManagerContentState.EMPTY,
                error = error,
            )
        } else {
            showLocationRoot(fallback.root)
        }
    }

    /**
     * A directory is entered by appending it to the breadcrumbs. In OPEN_FILE mode with a limit of
     * one, activating a file selects it and confirms at once. In every other case, activating a
     * file toggles its selection.
     */
    private fun activate(entry: MSFileEntry) {
        if (entry.reference.isDirectory) {
            open(entry.reference, mutableState.value.breadcrumbs + entry.reference)
            return
        }
        if (request.mode == MSFileManagerMode.OPEN_FILE && request.selectionLimit.maxCount == 1) {
            mutableState.value = mutableState.value.copy(selectedIds = setOf(entry.reference.stableId))
            confirmSelection()
            return
        }
        toggleSelection(entry)
    }

    /**
     * Deselects the entry if it is already selected. With a limit of one, a new entry replaces the
     * selection.
     */
    private fun toggleSelection(entry: MSFileEntry) {
        val state = mutableState.value
        val selected = if (entry.reference.stableId in state.selectedIds) {
            state.selectedIds - entry.reference.stableId
        } else if (request.selectionLimit.maxCount == 1) {
            setOf(entry.reference.stableId)
        } else {
            (state.selectedIds + entry.reference.stableId).take(request.selectionLimit.maxCount).toSet()
        }
        mutableState.value = state.copy(selectedIds = selected)
    }

    /**
     * The sources are captured now and the selection is cleared, so the user can browse to a
     * destination. confirmTransfer then uses whichever directory is open at that moment.
     */
    private fun beginTransfer(isMove: Boolean) {
        val sources = mutableState.value.selectedEntries
        if (sources.isEmpty()) return
        mutableState.value = mutableState.value.copy(
            selectedIds = emptySet(),
            pendingTransfer = MSPendingFileTransfer(sources = sources, isMove = isMove),
        )
    }

    private fun confirmTransfer() {
        val transfer = mutableState.value.pendingTransfer ?: return
        // Without an open directory there is no destination, so the pending transfer stays in
        // place.
        val destination = mutableState.value.currentDirectory ?: return
        val command = if (transfer.isMove) {
            MSFileOperationCommand.Move(
                sources = transfer.sources,
                destination = destination,
            )
        } else {
            MSFileOperationCommand.Copy(
                sources = transfer.sources,
                destination = destination,
            )
        }
        executeOperation(command)
    }

    private fun cancelOperation() {
        // Both an active operation id and the use case are needed to cancel. If either is missing,
        // the call does nothing.
        val operationId = mutableState.value.activeOperation?.id ?: return
        val useCase = executeFileOperation ?: return
        viewModelScope.launch { cancelFileOperation(useCase, operationId) }
    }

    /**
     * Ignored when the request disallows operations or no executor is given. The storage ids are
     * recorded before launching, so the unmount handling can tell which volumes the operation
     * touches.
     */
    private fun executeOperation(command: MSFileOperationCommand) {
        if (!request.allowFileOperations) return
        val useCase = executeFileOperation ?: return
        operationJob?.cancel()
        activeOperationStorageIds = command.storageLocationIds()
        operationJob = viewModelScope.launch {
            // The whole model is passed in, so that call can update the state and finish through
            // finishOperation.
            executeFileOperation(executor = useCase, command = command, model = this@MSFileManagerViewModel)
        }
    }

    /**
     * Re-enables dismissing and clears the selection. The pending transfer survives unless
     * clearTransfer is true, which allows a failed copy or move to be retried.
     */
    internal fun finishOperation(clearTransfer: Boolean = false) {
        activeOperationStorageIds = emptySet()
        mutableState.value = mutableState.value.copy(
            activeOperation = null,
            selectedIds = emptySet(),
            pendingTransfer = if (clearTransfer) null else mutableState.value.pendingTransfer,
            canDismiss = true,
        )
    }

    /**
     * Skipped in the background. refreshAfterForeground reloads the directory when the host comes
     * back.
     */
    internal fun reloadCurrentDirectoryAfterOperation() {
        if (!isHostForeground) return
        reloadContent()
    }

    /**
     * Gives the display name of the first source of a copy or move. It gives an empty string for
     * other commands and for an empty source list.
     */
    internal fun conflictName(command: MSFileOperationCommand): String = when (command) {
        is MSFileOperationCommand.Copy -> command.sources.firstOrNull()?.displayName ?: ""
        is MSFileOperationCommand.Move -> command.sources.firstOrNull()?.displayName ?: ""
        else -> ""
    }

    /**
     * Only Copy and Move carry a conflict policy, so other commands are returned unchanged.
     */
    internal fun MSFileOperationCommand.withConflictPolicy(
        policy: MSConflictPolicy,
    ): MSFileOperationCommand = when (this) {
        is MSFileOperationCommand.Copy -> this.copy(conflictPolicy = policy)
        is MSFileOperationCommand.Move -> this.copy(conflictPolicy = policy)
        else -> this
    }

    /**
     * Collects the storage of every involved reference. For example, copying two files on s1 into
     * a folder on s2 gives {s1, s2}.
     */
    private fun MSFileOperationCommand.storageLocationIds(): Set<String> = when (this) {
        is MSFileOperationCommand.CreateFolder -> setOf(this.parent.storageLocationId)
        is MSFileOperationCommand.Rename -> setOf(this.target.storageLocationId)
        is MSFileOperationCommand.Delete -> this.targets.mapTo(mutableSetOf()) { it.storageLocationId }
        is MSFileOperationCommand.Copy -> (this.sources + this.destination)
            .mapTo(mutableSetOf()) { it.storageLocationId }
        is MSFileOperationCommand.Move -> (this.sources + this.destination)
            .mapTo(mutableSetOf()) { it.storageLocationId }
    }

    /**
     * Only works in the ALL category, where breadcrumbs follow real navigation. For example,
     * [root, a, b] opens a with [root, a]. A single crumb does nothing.
     */
    private fun navigateUp() {
        if (mutableState.value.category != MSFileCategory.ALL) return
        val crumbs = mutableState.value.breadcrumbs
        if (crumbs.size > 1) open(crumbs[crumbs.lastIndex - 1], crumbs.dropLast(1))
    }

    /**
     * Opens the chosen crumb and drops the ones after it. For example, index 0 of [root, a, b]
     * opens root with [root]. An out-of-range index or the current crumb is ignored.
     */
    private fun navigateToBreadcrumb(index: Int) {
        if (mutableState.value.category != MSFileCategory.ALL) return
        val crumbs = mutableState.value.breadcrumbs
        if (index in crumbs.indices && index != crumbs.lastIndex) {
            open(crumbs[index], crumbs.take(index + 1))
        }
    }

    /**
     * Repeats whatever the screen currently shows: a category scan from the storage root, a
     * directory listing, or the current search.
     */
    private fun reloadContent() {
        val state = mutableState.value
        if (state.category != MSFileCategory.ALL) {
            currentStorageRoot()?.let(::loadGlobalCategory)
            return
        }
        val directory = state.currentDirectory ?: return
        if (state.searchQuery.isBlank()) {
            open(directory, state.breadcrumbs)
        } else {
            search(state.searchQuery)
        }
    }

    /**
     * Uses the root of the storage that holds the current directory. It falls back to the first
     * location's root, and gives null only when no locations are known.
     */
    private fun currentStorageRoot(): MSFileReference? {
        val current = mutableState.value.currentDirectory
        return mutableState.value.locations
            .firstOrNull { it.id == current?.storageLocationId }
            ?.root
            ?: mutableState.value.locations.firstOrNull()?.root
    }

    /**
     * In ALL, opens the root as a fresh one-crumb listing. In a specific category, scans the whole
     * root for matching files.
     */
    internal fun showLocationRoot(root: MSFileReference) {
        if (mutableState.value.category == MSFileCategory.ALL) {
            open(root, listOf(root))
        } else {
            loadGlobalCategory(root)
        }
    }

    /**
     * Recursively searches the root with an empty query and a files-only filter, so the category
     * view is flat with no folders. The current directory becomes the root.
     */
    private fun loadGlobalCategory(root: MSFileReference) {
        contentJob?.cancel()
        // The id is claimed before launching, so results from any older collector fail the check
        // in the collect block.
        val requestId = activeRequestId + 1
        activeRequestId = requestId
        contentJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                currentDirectory = root,
                breadcrumbs = listOf(root),
                entries = emptyList(),
                selectedIds = emptySet(),
                searchQuery = "",
                contentState = MSFileManagerContentState.LOADING_DIRECTORY,
                error = null,
            )
            val filter = globalCategoryFilter()
            searchFiles(
                MSSearchFilesRequest(
                    directory = root,
                    query = "",
                    filter = filter,
                    sortPolicy = mutableState.value.sortPolicy,
                ),
            ).collect { result ->
                if (requestId != activeRequestId) return@collect
                when (result) {
                    is MSFileManagerOutcome.Failure -> showFailure(result)
                    is MSFileManagerOutcome.Success -> updateEntries(result.value)
                }
            }
        }
    }

    /**
     * Sets the target directory and crumbs, then collects the listing flow, which may emit more
     * than once. Each emission replaces the entries.
     */
    private fun open(directory: MSFileReference, breadcrumbs: List<MSFileReference>) {
        contentJob?.cancel()
        val requestId = activeRequestId + 1
        activeRequestId = requestId
        contentJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(
                currentDirectory = directory,
                breadcrumbs = breadcrumbs,
                entries = emptyList(),
                selectedIds = emptySet(),
                searchQuery = "",
                contentState = MSFileManagerContentState.LOADING_DIRECTORY,
                error = null,
            )
            openDirectory(
                MSOpenDirectoryRequest(
                    directory = directory,
                    filter = visibleFilter(),
                    sortPolicy = mutableState.value.sortPolicy,
                ),
            ).collect { result ->
                if (requestId != activeRequestId || directory.stableId != mutableState.value.currentDirectory?.stableId) return@collect
                when (result) {
                    is MSFileManagerOutcome.Failure -> showFailure(result)
                    is MSFileManagerOutcome.Success -> updateEntries(result.value.entries)
                }
            }
        }
    }

    /**
     * The trimmed query is stored first. An empty query therefore makes reloadContent reopen the
     * directory instead of searching again.
     */
    private fun search(query: String) {
        val trimmed = query.trim()
        mutableState.value = mutableState.value.copy(searchQuery = trimmed)
        if (trimmed.isEmpty()) {
            reloadContent()
            return
        }
        val directory = mutableState.value.currentDirectory ?: return
        contentJob?.cancel()
        val requestId = activeRequestId + 1
        activeRequestId = requestId
        contentJob = viewModelScope.launch {
            // Breadcrumbs and the current directory are kept, so clearing the search returns to
            // the same place.
            mutableState.value = mutableState.value.copy(
                contentState = MSFileManagerContentState.LOADING_DIRECTORY,
                error = null,
            )
            searchFiles(
                MSSearchFilesRequest(
                    directory = directory,
                    query = trimmed,
                    filter = visibleFilter(),
                    sortPolicy = mutableState.value.sortPolicy,
                ),
            ).collect { result ->
                if (requestId != activeRequestId) return@collect
                when (result) {
                    is MSFileManagerOutcome.Failure -> showFailure(result)
                    is MSFileManagerOutcome.Success -> updateEntries(result.value)
                }
            }
        }
    }

    /**
     * selectFile checks the selected entries against the selectable filter and the request's
     * limit. A failure becomes a message. A success returns the value to the host.
     */
    private fun confirmSelection() {
        when (val outcome = selectFile(mutableState.value.selectedEntries, selectableFilter(), request.selectionLimit)) {
            is MSFileManagerOutcome.Failure -> effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(outcome.error))
            is MSFileManagerOutcome.Success -> effectChannel.trySend(MSFileManagerUiEffect.ReturnSelection(outcome.value))
        }
    }

    /**
     * A save needs an open directory, content from the request and the write use case. If any is
     * missing, the user gets WRITE_FAILED and nothing is written.
     */
    private fun saveFile(fileName: String, conflictPolicy: MSConflictPolicy) {
        val directory = mutableState.value.currentDirectory
        val content = request.writeContent
        val save = safeWriteFile
        if (directory == null || content == null || save == null) {
            val error = MSFileManagerError(MSFileManagerErrorCode.WRITE_FAILED)
            effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(error))
            return
        }
        operationJob?.cancel()
        activeOperationStorageIds = setOf(directory.storageLocationId)
        // The save runs as the operation job, so it can be replaced or cancelled like other
        // operations.
        operationJob = saveFile(save, directory, fileName, content, conflictPolicy)
    }

    private fun dismiss() {
        // canDismiss is only set to true in the code shown by finishOperation. Until then a
        // dismiss request emits nothing.
        if (mutableState.value.canDismiss) effectChannel.trySend(MSFileManagerUiEffect.CloseDialog)
    }

    /**
     * Keeps only the selected ids that are still listed. For example, with {a, b} selected and new
     * entries a and c, the selection becomes {a}. An empty list sets EMPTY rather than CONTENT.
     */
    internal fun updateEntries(entries: List<MSFileEntry>) {
        val current = mutableState.value
        val retainedIds = entries.mapTo(mutableSetOf()) { it.reference.stableId }
        mutableState.value = current.copy(
            entries = entries,
            contentState = if (entries.isEmpty()) MSFileManagerContentState.EMPTY else MSFileManagerContentState.CONTENT,
            error = null,
            selectedIds = current.selectedIds intersect retainedIds,
        )
    }

    /**
     * The failure is both kept in the state for the error view and sent as a one-shot message.
     */
    internal fun showFailure(failure: MSFileManagerOutcome.Failure) {
        mutableState.value = mutableState.value.copy(
            entries = emptyList(),
            contentState = MSFileManagerContentState.ERROR,
            error = failure.error,
        )
        effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(failure.error))
    }

    /**
     * Directories always pass so the user can still navigate. Files must pass both the current
     * category and the request's allowed categories.
     */
    private fun visibleFilter(): MSFileFilter {
        val category = MSFileCategoryFilterFactory.create(mutableState.value.category)
        val businessCategory = businessCategoryFilter()
        return MSFileFilter { reference ->
            reference.isDirectory || (category.accepts(reference) && businessCategory.accepts(reference))
        }
    }

    /**
     * Directories can never be selected. Files must also pass the request's own filter, which the
     * visible filter does not apply, so a listed file may still be rejected on confirmation.
     */
    private fun selectableFilter(): MSFileFilter {
        val category = MSFileCategoryFilterFactory.create(mutableState.value.category)
        val businessCategory = businessCategoryFilter()
        return MSFileFilter { reference ->
            !reference.isDirectory &&
                request.filter.accepts(reference) &&
                category.accepts(reference) &&
                businessCategory.accepts(reference)
        }
    }

    private fun globalCategoryFilter(): MSFileFilter {
        val category = MSFileCategoryFilterFactory.create(mutableState.value.category)
        val businessCategory = businessCategoryFilter()
        return MSFileFilter { reference ->
            !reference.isDirectory &&
                category.accepts(reference) &&
                businessCategory.accepts(reference)
        }
    }

    /**
     * With no allowedCategories, every reference passes. Otherwise a file passes if any kept
     * category accepts it. If NotAllCategory leaves none, no file passes.
     */
    private fun businessCategoryFilter(): MSFileFilter {
        val categories = request.allowedCategories
            ?.asSequence()
            ?.filter(NotAllCategory)
            ?.map(MSFileCategoryFilterFactory::create)
            ?.toList()
            ?: return MSFileFilter { true }
        return MSFileFilter { reference -> categories.any { it.accepts(reference) } }
    }

    /**
     * SAVE_FILE uses its own key, so the directory remembered for saving is kept apart from the
     * one for opening files.
     */
    internal fun recentLocationKey(): String = when (request.mode) {
        MSFileManagerMode.SAVE_FILE -> RECENT_SAVE_DIRECTORY_KEY
        else -> RECENT_OPEN_DIRECTORY_KEY
    }

    /**
     * Keys under which the recent-location port stores the last directory for each mode.
     */
    private companion object {
        const val RECENT_OPEN_DIRECTORY_KEY = "recent_open_directory"
        const val RECENT_SAVE_DIRECTORY_KEY = "recent_save_directory"
    }
}
