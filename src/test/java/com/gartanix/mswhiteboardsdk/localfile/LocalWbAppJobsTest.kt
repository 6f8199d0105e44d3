/*
 * Drives saving and opening the local board as a .wb file through its menus and dialogs on a
 * started board. Each test checks the saved file on external storage and the view model's
 * localWbDocumentState. Lines are added straight to the selected page and the board is marked
 * dirty, so the save and exit prompts have unsaved work to act on. Saving finishes asynchronously,
 * so the tests poll until the state holds a file or the activity is finishing. The last test reads
 * a saved file back the way the remote board loads it, and shows that a gzip'd map without the
 * saver's content reads as null.
 */
package com.gartanix.mswhiteboardsdk.localfile

import android.graphics.PointF
import android.os.Environment
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.gartanix.Defines
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.action.MSActionDrawLine
import com.gartanix.mswbframework.action.MSActionType
import com.gartanix.mswbframework.generator.MSActionAppGenerator
import com.gartanix.mswbframework.graphic.MSGraphicLine
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment
import com.gartanix.mswhiteboardsdk.fragment.popupView
import com.gartanix.mswhiteboardsdk.fragment.startBoard
import com.gartanix.mswhiteboardsdk.fragment.press
import com.gartanix.mswhiteboardsdk.fragment.tap
import com.gartanix.mswhiteboardsdk.fragment.waitFor
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbOperationResult
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedOpen
import com.gartanix.mswhiteboardsdk.paraser.MSNetLoaderContext
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimpleLoader4Deserialization
import com.gartanix.mswhiteboardsdk.utils.FileManager
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo
import java.io.File
import java.io.ObjectOutputStream
import java.nio.file.Files
import java.time.Duration
import java.util.Date
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import standin.StandIns

/**
 * Saving the local board as `.wb` from its menu, reopening it, and the unsaved-changes prompt on
 * exit, in MainActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LocalWbAppJobsTest {
    /**
     * A new board is set up before each test by startBoard.
     */
    private lateinit var board: WhiteboardLocalFragment

    @Before
    fun startApp() {
        board = startBoard()
        // The drawer takes its size from the board's surface, which Robolectric never creates.
        GlobalDataManager.getInstance().setDrawerWidth(board.mViewBind.surfaceViewLocal.width)
        GlobalDataManager.getInstance().setDrawerHeight(board.mViewBind.surfaceViewLocal.height)
    }

    /**
     * Adds a two-point line with a fixed id, which lets the reopen check tell which lines
     * survived, and marks the board dirty so a later save has a flag to clear.
     */
    private fun drawLine(id: String) {
        board.mViewModel.pageManager.selectedPage.graphicManager.addGraphic(MSGraphicLine().apply {
            setId(id)
            setPathPoint(0, PointF(50f, 50f))
            setPathPoint(1, PointF(300f, 200f))
        })
        board.mViewModel.markLocalWbDirty()
    }

    /**
     * The same dialog serves both plain save and save-and-exit, so the button's label is checked
     * before the file is named and the button tapped.
     */
    private fun saveFromDialog(name: String, button: String) {
        assertEquals(button, popupView<TextView>(R.id.btn_save).text.toString())
        popupView<EditText>(R.id.et_file_name).setText(name)
        tap(popupView(R.id.btn_save))
    }

    /**
     * Saves the board as lesson, draws a second line, then reopens the saved file. Only line-1
     * must remain and the state must not be dirty, so opening replaces every page's graphics and
     * clears the flag.
     */
    @Test
    fun boardSavedFromTheMenuReopensAsSaved() {
        drawLine("line-1")
        press(board.mViewBind.actionViewLocal.getLocalMenuItem())
        tap(popupView(R.id.menu_save))
        saveFromDialog("lesson", "Save")
        val state = board.mViewModel.localWbDocumentState
        // The state gets its file once the save finishes; the wait polls every 50 ms until then.
        waitFor(Duration.ofMillis(50)) { state.value.file != null }
        assertFalse(state.value.isDirty)
        assertTrue(File(Environment.getExternalStorageDirectory(), "viiboard/lesson.wb").isFile)

        drawLine("line-2")
        val width = board.mViewBind.surfaceViewLocal.width
        val height = board.mViewBind.surfaceViewLocal.height
        // Opening takes two steps: prepare runs as a blocking suspend call with the surface size,
        // then commit applies what it prepared. Any result other than Success would fail the cast.
        val prepared = runBlocking { board.mViewModel.prepareLocalWbOpen(state.value.file, width, height) }
        board.mViewModel.commitLocalWbOpen((prepared as MSLocalWbOperationResult.Success<MSLocalWbPreparedOpen>).value)
        assertEquals(listOf("line-1"), board.mViewModel.pageManager.pages.flatMap { p -> p.graphicManager.graphics.map { it.id } })
        assertFalse(state.value.isDirty)
    }

    /**
     * Exiting with a dirty board offers save-and-exit. After saving as before-exit, the activity
     * must be finishing and the file must exist.
     */
    @Test
    fun exitWithUnsavedChangesSavesBeforeLeaving() {
        drawLine("line-1")
        press(board.mViewBind.actionViewLocal.getLocalMenuItem())
        tap(popupView(R.id.menu_exit))
        tap(popupView(R.id.btn_save_and_exit))
        saveFromDialog("before-exit", "Save and exit")
        waitFor(Duration.ofMillis(50)) { board.requireActivity().isFinishing }
        assertTrue(File(Environment.getExternalStorageDirectory(), "viiboard/before-exit.wb").isFile)
    }

    /**
     * The line is drawn through a generated draw-line action with start and end, as the action
     * flow would, rather than added directly. The saved file must then decode into exactly three
     * messages in the listed order.
     */
    @Test
    fun boardSavedForTheMeetingLoadsIntoTheRemoteBoard() {
        val page = board.mViewModel.pageManager.selectedPage
        (MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWLINE, GlobalDataManager.getInstance().currentUserInfo) as MSActionDrawLine).run {
            setGraphic(MSGraphicLine().also { page.graphicManager.addGraphic(it) })
            start(mapOf("start" to PointF(50f, 50f), "end" to PointF(300f, 200f)))
            end(null)
        }
        // As on a device, Documents lies in the external storage that the app's FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).parentFile!!.toPath())
        // FileProvider keeps its storage roots in a static cache; clearing it makes the next URI
        // use the external storage directory set on the line above.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        // The remote board's load of the file: WhiteboardViewModel.loadDataFromLocalWhiteboard.
        val app = RuntimeEnvironment.getApplication()
        // saveWb2File returns a URI, and readHashMapFromUri turns that URI back into the saved
        // map.
        val wb = FileManager.readHashMapFromUri(app, board.mViewModel.saveWb2File())
        val messages = MSSimpleLoader4Deserialization(MSNetLoaderContext(app)).makeMessageList(WBUserInfo(), wb)
        assertEquals(listOf("updateCanvasSize", "updateWbStatus", "syncActionData"), messages.map { it.action })

        // a .wb holding an object that no saver writes is not read
        val foreign = File(FileManager.getLocalDir(), "foreign.wb")
        // A gzip'd, Java-serialized map holding only a save time, written in the local .wb folder.
        // Reading it back must give null.
        ObjectOutputStream(GZIPOutputStream(foreign.outputStream())).use { it.writeObject(hashMapOf("save_time" to Date())) }
        assertNull(FileManager.readHashMapFromFullPath(foreign.path))
    }

    /**
     * StandIns.ensure() runs once, before any test in the class starts a board.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            StandIns.ensure()
        }
    }
}
