/*
 * Checks that an image reaches the board's selected page by two routes: an ACTION_SEND intent
 * carrying a FileProvider URI, and the tools popup's insert-image entry through the file manager
 * dialog. Both tests write a small red PNG, start MainActivity through startBoard, and wait until
 * the page holds exactly one available picture. Native graphics mode lets the PNG be encoded and
 * decoded, and ReadySurfaceView gives the board its surface.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerDialogFragment
import java.io.File
import java.time.Duration
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandIns

/** An image reaches the board from outside the app: shared into MainActivity, or picked in the file manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ReadySurfaceView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageImportJobsTest {

    /**
     * Creates the folder first, then writes pic.png, 40 by 30 pixels of solid red.
     */
    private fun picture(dir: File) = File(dir.apply { mkdirs() }, "pic.png").apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Only available MSGraphicPic graphics count, so a picture that isn't yet available leaves the
     * count at 0.
     */
    private fun pictures(board: WhiteboardLocalFragment) =
        board.mViewModel.pageManager.selectedPage.graphicManager.graphics.count { it is MSGraphicPic && it.isAvailable }

    @Test
    fun anImageSharedIntoTheAppLandsOnTheBoard() {
        val app = RuntimeEnvironment.getApplication()
        // The authority has to match the app's own provider for the URI to be made.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.FileProvider", picture(app.cacheDir))
        val board = startBoard(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri))
        waitFor(Duration.ofMillis(20)) { pictures(board) == 1 } // the queue is polled until the board is ready
    }

    @Test
    fun toolsInsertImagePutsThePickedFileOnTheBoard() {
        picture(Environment.getExternalStorageDirectory())
        val board = startBoard()
        press(board.mViewBind.actionViewLocal.getToolsItem())
        tap(popupView(R.id.image_item))
        val files = board.childFragmentManager.fragments.filterIsInstance<MSFileManagerDialogFragment>().single()
        var row: View? = null
        // Polls until the dialog's view tree holds a TextView reading pic.png.
        waitFor { row = files.view?.find { it is TextView && it.text == "pic.png" }; row != null }
        // Climbs from the text to the nearest ancestor with a click listener, which is what the
        // tap needs.
        while (!row!!.hasOnClickListeners()) row = row!!.parent as View
        tap(row!!)
        waitFor { pictures(board) == 1 }
    }

    /**
     * Depth-first search that checks the view itself before its children.
     */
    private fun View.find(match: (View) -> Boolean): View? =
        if (match(this)) this else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(match) } }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() {
            StandIns.ensure()
        }
    }
}
