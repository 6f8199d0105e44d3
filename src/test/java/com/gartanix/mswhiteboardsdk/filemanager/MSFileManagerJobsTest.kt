/*
 * Drives MSFileManagerViewModel the way its dialog does. Each test builds the view model through
 * MSFileManagerAndroidComponent, dispatches intents, then polls until the state settles and a
 * predicate holds, collecting every effect it sends into one shared list. Files are made and
 * checked directly under Robolectric's external storage root, so each assertion covers both the
 * view model's listing and the real file system. Three flows run: browse operations with a move
 * conflict and its retry, refusals for a bad name and for copying into itself, and a save that
 * asks before replacing.
 */
package com.gartanix.mswhiteboardsdk.filemanager

import android.os.Environment
import android.os.Looper
import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSource
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.MSFileManagerAndroidComponent
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerContentState
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerUiEffect
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerUiIntent
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerUiState
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The file manager as its dialog drives it: intents into the view model over real storage, the
 * state and effects it gives back.
 */
@RunWith(RobolectricTestRunner::class)
class MSFileManagerJobsTest {
    /**
     * The folder the manager lists. mkdirs makes sure it exists before the first Load.
     */
    private val root: File = Environment.getExternalStorageDirectory().canonicalFile.apply { mkdirs() }
    /**
     * Every effect received so far, in order and never cleared. Later checks such as effects.size
     * == 2 therefore count from the start of the test.
     */
    private val effects = mutableListOf<MSFileManagerUiEffect>()

    /**
     * Load has to come first. The wait for a current directory ensures the first listing is in
     * before a test reads entries.
     */
    private fun open(request: MSFileManagerRequest): MSFileManagerViewModel =
        MSFileManagerAndroidComponent(RuntimeEnvironment.getApplication()).createViewModel(request).also {
            it.dispatch(MSFileManagerUiIntent.Load)
            await(it) { s -> s.currentDirectory != null }
        }

    /**
     * Each turn runs queued main-looper work, then drains the effect channel without suspending,
     * then judges the state. The sleep gives work on other threads real time to finish.
     */
    private fun await(vm: MSFileManagerViewModel, done: (MSFileManagerUiState) -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // tryReceive returns a failed result when the channel is empty, so getOrNull gives
            // null and the loop breaks.
            while (true) effects += vm.effectChannel.tryReceive().getOrNull() ?: break
            val state = vm.state.value
            // Settled means content is shown or the folder is empty. Any other content state, or
            // an operation still running, keeps the loop going, so done is never judged on a
            // half-finished listing.
            val settled = state.contentState == MSFileManagerContentState.CONTENT || state.contentState == MSFileManagerContentState.EMPTY
            if (settled && vm.activeOperationStorageIds.isEmpty() && done(state)) return
            // Gives up after ten seconds and puts the last state into the failure message.
            if (System.currentTimeMillis() > deadline) fail("timed out in ${vm.state.value}")
            Thread.sleep(10)
        }
    }

    /**
     * Throws NoSuchElementException when no entry has that name.
     */
    private fun MSFileManagerViewModel.entry(name: String) =
        state.value.entries.first { it.reference.displayName == name }

    private fun MSFileManagerViewModel.names() = state.value.entries.map { it.reference.displayName }

    /**
     * done receives the state, but callers also check effects or names in it.
     */
    private fun MSFileManagerViewModel.act(intent: MSFileManagerUiIntent, done: (MSFileManagerUiState) -> Boolean) {
        dispatch(intent)
        await(this, done)
    }

    @Test
    fun browseCreateRenameCopyMoveAndDelete() {
        File(root, "a.txt").writeText("hello")
        val vm = open(MSFileManagerRequest(MSFileManagerMode.BROWSE, allowFileOperations = true))
        assertTrue("a.txt" in vm.names())

        vm.act(MSFileManagerUiIntent.CreateFolder("docs")) { "docs" in vm.names() }
        assertTrue(File(root, "docs").isDirectory)

        // Rename acts on the selection, so the entry is selected first.
        vm.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(vm.entry("a.txt")))
        vm.act(MSFileManagerUiIntent.RenameSelection("b.txt")) { "b.txt" in vm.names() }
        assertEquals("hello", File(root, "b.txt").readText())

        // Copy into docs: select, begin, open the destination, confirm.
        vm.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(vm.entry("b.txt")))
        // BeginCopy takes the selection as the source. Activating a folder opens it, taking the
        // breadcrumbs from 1 to 2, and ConfirmTransfer copies into the folder now shown.
        vm.dispatch(MSFileManagerUiIntent.BeginCopy)
        vm.act(MSFileManagerUiIntent.ActivateEntry(vm.entry("docs"))) { it.breadcrumbs.size == 2 }
        vm.act(MSFileManagerUiIntent.ConfirmTransfer) { "b.txt" in vm.names() }
        assertEquals("hello", File(root, "docs/b.txt").readText())
        // A copy leaves the source in place.
        assertTrue(File(root, "b.txt").exists())

        // Moving the same name again clashes; the retry the dialog offers replaces it.
        File(root, "b.txt").writeText("newer")
        // Back at the root, where b.txt is selected again for the move.
        vm.act(MSFileManagerUiIntent.NavigateUp) { it.breadcrumbs.size == 1 && "docs" in vm.names() }
        vm.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(vm.entry("b.txt")))
        vm.dispatch(MSFileManagerUiIntent.BeginMove)
        vm.act(MSFileManagerUiIntent.ActivateEntry(vm.entry("docs"))) { it.breadcrumbs.size == 2 && "b.txt" in vm.names() }
        // docs/b.txt already exists, so the move stops with a conflict effect instead of
        // overwriting. The old text stays until the retry.
        vm.act(MSFileManagerUiIntent.ConfirmTransfer) { effects.any { e -> e is MSFileManagerUiEffect.ShowOperationConflict } }
        // single also proves the conflict was reported exactly once.
        val conflict = effects.filterIsInstance<MSFileManagerUiEffect.ShowOperationConflict>().single()
        assertEquals("b.txt", conflict.fileName)
        assertEquals("hello", File(root, "docs/b.txt").readText())
        // The conflict effect carries the command. Retrying it replaces the target, and the move
        // then removes the source.
        vm.act(MSFileManagerUiIntent.RetryOperation(conflict.command)) { effects.contains(MSFileManagerUiEffect.OperationCompleted) }
        assertEquals("newer", File(root, "docs/b.txt").readText())
        assertFalse(File(root, "b.txt").exists())

        // The selection is made inside docs, where the listing now is.
        vm.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(vm.entry("b.txt")))
        vm.act(MSFileManagerUiIntent.DeleteSelection) { "b.txt" !in vm.names() }
        assertFalse(File(root, "docs/b.txt").exists())
    }

    @Test
    fun operationsAreRefusedWhereTheyWouldHarm() {
        File(root, "dir/inner").mkdirs()
        val vm = open(MSFileManagerRequest(MSFileManagerMode.BROWSE, allowFileOperations = true))
        // A slash in the name is refused. effects was empty before this, so the wait ends on this
        // first message.
        vm.act(MSFileManagerUiIntent.CreateFolder("bad/name")) { effects.isNotEmpty() }
        assertEquals(MSFileManagerErrorCode.INVALID_FILE_NAME, (effects.last() as MSFileManagerUiEffect.ShowMessage).error.code)

        // A folder can't be copied into itself.
        vm.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(vm.entry("dir")))
        vm.dispatch(MSFileManagerUiIntent.BeginCopy)
        vm.act(MSFileManagerUiIntent.ActivateEntry(vm.entry("dir"))) { "inner" in vm.names() }
        // effects.size == 2 waits for the second message, the first being the bad-name one.
        vm.act(MSFileManagerUiIntent.ConfirmTransfer) { effects.size == 2 }
        assertEquals(MSFileManagerErrorCode.TARGET_INSIDE_SOURCE, (effects.last() as MSFileManagerUiEffect.ShowMessage).error.code)
        // Nothing was copied: dir still holds only inner.
        assertEquals(listOf("inner"), File(root, "dir").list()!!.toList())
    }

    @Test
    fun safeWriteAsksBeforeReplacingAndLeavesNoTemporaries() {
        // Counts calls to writeTo, so the file's text shows which write produced it.
        var version = 0
        val content = MSFileWriteContent(object : MSFileContentSource {
            override suspend fun writeTo(sink: MSFileContentSink) {
                val bytes = "version ${++version}".toByteArray()
                sink.write(bytes, 0, bytes.size)
            }
        }, mimeType = "text/plain")
        val vm = open(MSFileManagerRequest(
            MSFileManagerMode.SAVE_FILE, suggestedFileName = "out", requiredExtension = "txt", writeContent = content
        ))
        // The required extension is added to the typed name: out becomes out.txt.
        vm.act(MSFileManagerUiIntent.SaveFile("out", MSConflictPolicy.ASK)) { effects.isNotEmpty() }
        assertEquals("out.txt", (effects.last() as MSFileManagerUiEffect.ReturnSaved).file.displayName)
        assertEquals("version 1", File(root, "out.txt").readText())

        // ASK on an existing out.txt raises the conflict dialog with the name as typed and writes
        // nothing. That is why the REPLACE below produces version 2, not version 3.
        vm.act(MSFileManagerUiIntent.SaveFile("out", MSConflictPolicy.ASK)) { effects.size == 2 }
        assertEquals(MSFileManagerUiEffect.ShowConflictDialog("out"), effects.last())
        assertEquals("version 1", File(root, "out.txt").readText())
        vm.act(MSFileManagerUiIntent.SaveFile("out", MSConflictPolicy.REPLACE)) { effects.size == 3 }
        assertTrue(effects.last() is MSFileManagerUiEffect.ReturnSaved)
        assertEquals("version 2", File(root, "out.txt").readText())

        // A name whose extension differs from the required txt is refused.
        vm.act(MSFileManagerUiIntent.SaveFile("out.png", MSConflictPolicy.ASK)) { effects.size == 4 }
        assertEquals(MSFileManagerErrorCode.INVALID_FILE_NAME, (effects.last() as MSFileManagerUiEffect.ShowMessage).error.code)
        // Of the names starting with out or .ms_, only out.txt remains, so no temporary file
        // outlives the writes.
        assertEquals(listOf("out.txt"), root.list()!!.filter { it.startsWith("out") || it.startsWith(".ms_") })
    }
}
