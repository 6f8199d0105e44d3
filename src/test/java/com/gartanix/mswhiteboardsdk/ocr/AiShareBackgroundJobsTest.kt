/*
 * Runs the local board's AI-picture, background-picture and share-by-QR jobs against a server
 * started by StandIns over a temporary folder, with the app pointed at that server through a
 * system property. Strokes are added as MSGraphicTrace point lists and selected with a dispatched
 * lasso touch, then the selection toolbar's AI item is tapped and the tests poll the page's
 * pictures. Backgrounds go through the settings popup, the file-manager dialog's view model and
 * the server's custom-background list. Sharing reads the QR code back from the dialog's bitmap
 * with ZXing and follows its link to the uploaded file. After each test the server stops and the
 * AI provider and daily limit go back to the values the tests start from.
 */
package com.gartanix.mswhiteboardsdk.ocr

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.gartanix.Defines
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicTrace
import com.gartanix.mswbframework.graphic.PenPoint
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswhiteboardsdk.PdfPagesAsJpeg
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerDialogFragment
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerUiIntent
import com.gartanix.mswhiteboardsdk.fragment.ReadySurfaceView
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment
import com.gartanix.mswhiteboardsdk.fragment.idle
import com.gartanix.mswhiteboardsdk.fragment.popupView
import com.gartanix.mswhiteboardsdk.fragment.press
import com.gartanix.mswhiteboardsdk.fragment.shownWhole
import com.gartanix.mswhiteboardsdk.fragment.startBoard
import com.gartanix.mswhiteboardsdk.fragment.tap
import com.gartanix.mswhiteboardsdk.fragment.waitFor
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.URI
import java.time.Duration
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.AiStandIn
import standin.RestStandIn
import standin.StandIns

/**
 * The local board's network jobs against the stand-ins: AI pictures from drawings up to the daily
 * quota, background pictures, and share by QR code.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ReadySurfaceView::class])
class AiShareBackgroundJobsTest {
    /**
     * Root of the server's files; the share test reads uploaded copies back from under it.
     */
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandIns
    private lateinit var board: WhiteboardLocalFragment

    @Before fun startApp() {
        // Reuses the port of an address already held in the system property, or uses 0 to take any
        // free port.
        val port = System.getProperty(Defines.SERVER_SETTING)?.let { URI(it).port } ?: 0
        // The address the app may already hold; another server there leaves a free port to take.
        server = runCatching { StandIns.start(port, tmp.root) }.getOrElse { StandIns.start(0, tmp.root) }
        // The app reads the server address from this property, so it is set before the board
        // starts.
        System.setProperty(Defines.SERVER_SETTING, server.base())
        board = startBoard()
        // The touch helpers need a surface that reports itself ready.
        waitFor { board.surfaceViewWhiteboard.isWhiteboardReady }
    }

    @After fun stopServer() {
        server.stop()
        AiStandIn.provider = "qwen"
        RestStandIn.aiDailyLimit = 20
    }

    /**
     * Looked up anew on each use, so it always follows the currently selected page.
     */
    private val page get() = board.mViewModel.pageManager.selectedPage
    private fun pictures() = page.graphicManager.graphics.filterIsInstance<MSGraphicPic>()

    /** A stroke through the corners (x, y pairs). */
    private fun draw(vararg corners: Float): MSGraphicTrace {
        val trace = MSGraphicTrace()
        trace.setPointList((0 until corners.size / 2 - 1).flatMap { s ->
            (0 until 20).map { k ->
                val t = k / 20f
                PenPoint().apply {
                    point = PointF(corners[2 * s] + (corners[2 * s + 2] - corners[2 * s]) * t,
                        corners[2 * s + 1] + (corners[2 * s + 3] - corners[2 * s + 1]) * t)
                }
            }
        })
        page.graphicManager.addGraphic(trace)
        return trace
    }

    /** A stroke, a lasso around it with the select tool, then the AI item of the selection. */
    private fun drawSelectAndAskAi(vararg corners: Float) {
        val b = draw(*corners).bound
        board.mViewModel.selectSelectTool()
        touch(b.left - 30, b.top - 30, b.right + 30, b.top - 30, b.right + 30, b.bottom + 30, b.left - 30, b.bottom + 30, b.left - 30, b.top - 20)
        val ai = board.mViewBind.toolbarSelected.aiItem
        assertEquals(View.VISIBLE, ai.visibility)
        tap(ai)
    }

    /**
     * Three drawings, each sent with a different provider, must each add one picture. Each
     * picture's path must contain HandDrawGenerated and its bytes must differ from every earlier
     * picture. With the daily limit then set to the number made, a fourth request must show a
     * confirm popup and add no picture.
     */
    @Test fun aiPicturesFromDrawingsLandOnTheBoardUntilTheDailyQuota() {
        val made = mutableListOf<ByteArray>()
        val drawings = listOf(
            "qwen" to floatArrayOf(100f, 300f, 250f, 100f, 400f, 300f, 100f, 300f),
            "doubao" to floatArrayOf(550f, 120f, 750f, 120f, 750f, 320f, 550f, 320f, 550f, 120f),
            "openai" to floatArrayOf(850f, 400f, 950f, 200f, 1050f, 400f))
        for ((provider, corners) in drawings) {
            AiStandIn.provider = provider
            drawSelectAndAskAi(*corners)
            // The new picture lands selected, and the AI item goes with the strokes.
            waitFor { pictures().size == made.size + 1 && board.mViewBind.toolbarSelected.aiItem.visibility == View.GONE }
            val picture = File(pictures().last().url)
            assertTrue(picture.path.contains("HandDrawGenerated"))
            val bytes = picture.readBytes()
            made.forEach { assertFalse(it.contentEquals(bytes)) }
            made += bytes
        }

        // Three pictures have been made, so a limit of 3 puts the next request over the quota.
        RestStandIn.aiDailyLimit = made.size
        drawSelectAndAskAi(200f, 600f, 400f, 650f)
        waitFor { runCatching { popupView<View>(R.id.btn_confirm) }.isSuccess }
        assertEquals(made.size, pictures().size)
    }

    /**
     * The background popup lists four items. Item 0 applies a server picture whose URL ends in
     * /bg/bg0.png, and item 3 opens the file manager. The picked picture is uploaded as a fifth
     * item, a long press brings the list back to four, and the delete icon removes the upload from
     * the server's list.
     */
    @Test fun backgroundPictureIsAppliedAndACustomOneUploadedAndDeleted() {
        press(board.mViewBind.actionViewLocal.getSettingsItem())
        tap(popupView(R.id.bg_item))
        waitFor { runCatching { list().adapter!!.itemCount == 4 }.getOrDefault(false) }
        assertTrue((popupView<View>(R.id.imageItemOne).parent as ViewGroup).children.all(::shownWhole)) // every pattern
        tap(list().findViewHolderForAdapterPosition(0)!!.itemView)
        waitFor { (page.background as? MSPagePathBitmapDrawable)?.downloadUrlString?.endsWith("/bg/bg0.png") == true }

        // A 64 x 48 red PNG under the external Pictures folder, so the file manager lists it as
        // mine.png.
        val picked = File(Environment.getExternalStorageDirectory(), "Pictures/mine.png").apply { parentFile!!.mkdirs() }
        picked.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap(list().findViewHolderForAdapterPosition(3)!!.itemView)
        // The file-manager dialog is found among the board's child fragments and is driven through
        // its view model instead of its views.
        val files = board.childFragmentManager.fragments.filterIsInstance<MSFileManagerDialogFragment>().single().viewModel
        waitFor { files.state.value.entries.any { it.reference.displayName == "mine.png" } }
        files.dispatch(MSFileManagerUiIntent.ToggleEntrySelection(files.state.value.entries.first { it.reference.displayName == "mine.png" }))
        files.dispatch(MSFileManagerUiIntent.ConfirmSelection)
        // The upload is done once the server's list holds a url key and the adapter has grown to
        // five items.
        waitFor { customBackgrounds().contains("\"url\"") && list().adapter!!.itemCount == 5 }

        list().findViewHolderForAdapterPosition(3)!!.itemView.performLongClick()
        waitFor { list().adapter!!.itemCount == 4 }
        tap(list().findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.ivDelete))
        waitFor { !customBackgrounds().contains("\"url\"") }
    }

    /**
     * An upload with a wrong key must hand the server's reason text, unchanged, to the callback's
     * error argument.
     */
    @Test fun aRefusedPictureUploadReportsTheServersReason() {
        val picture = tmp.newFile("page.png").apply { writeBytes(byteArrayOf(1)) }
        var error: String? = null
        WhiteboardRepository().uploadWhiteboardPic(picture, "whiteboard", "not its secret") { _, e -> error = e }
        waitFor { error != null }
        assertEquals("appKey 校验失败", error)
    }

    private fun list(): RecyclerView = popupView(R.id.recyclerView)

    /**
     * Asks the server directly for the board's custom backgrounds, keyed by the board's viitalk
     * number; the tests only look for a url key in the reply text.
     */
    private fun customBackgrounds() = URL(server.base() + "/restapi/v1/lac/getCustomWhiteboardBGs?mzNumber="
        + board.mViewModel.viitalkNumber).readText()

    /**
     * Adds the PdfPagesAsJpeg shadow for this test, which exports a PDF.
     */
    @Config(shadows = [PdfPagesAsJpeg::class])
    @Test fun shareByQrCodeLinksTheUploadedJpgAndPdf() {
        draw(100f, 100f, 300f, 200f)
        idle(Duration.ofSeconds(2)) // past the menu's tap debounce
        press(board.mViewBind.actionViewLocal.findViewById(R.id.save_item))
        // The first pass keeps the default format and expects the PNG signature; the second taps
        // the PDF format and expects %PDF. Each pass reads the QR link, fetches that page, takes
        // its first href and downloads the file. It then compares the file's first four bytes, and
        // then all of its bytes, with the copy under oss/wbshare/whiteboard in the server root.
        for ((button, magic) in listOf(null to "\u0089PNG", R.id.format_pdf to "%PDF")) {
            button?.let { tap(popupView(it)) }
            var link = ""
            // Polls until a code can be read and keeps its text as the link.
            waitFor { runCatching { qrText() }.getOrNull()?.also { link = it } != null }
            val file = Regex("href=\"([^\"]+)\"").find(URL(link).readText())!!.groupValues[1]
            val bytes = URL(file).readBytes()
            assertEquals(magic, String(bytes, 0, 4, Charsets.ISO_8859_1))
            assertArrayEquals(File(tmp.root, "oss/wbshare/whiteboard/" + file.substringAfterLast('/')).readBytes(), bytes)
        }
    }

    /**
     * A task posted on the popup's root view for 1 s must still run after the code is redrawn, so
     * redrawing must not drop work that others posted on the window.
     */
    @Test fun showingTheQrCodeAgainLeavesTheWindowsOtherPostedWork() {
        draw(100f, 100f, 300f, 200f)
        idle(Duration.ofSeconds(2)) // past the menu's tap debounce
        press(board.mViewBind.actionViewLocal.findViewById(R.id.save_item))
        waitFor { runCatching { qrText() }.getOrNull() != null }
        var ran = false
        popupView<View>(R.id.qr_code_image).rootView.postDelayed({ ran = true }, 1000)
        tap(popupView(R.id.format_jpg)) // the link is kept, so the code is drawn again at once
        idle(Duration.ofSeconds(2))
        assertTrue(ran)
    }

    /** The text of the QR code the share dialog shows, once it shows one. */
    private fun qrText(): String? {
        val view = popupView<ImageView>(R.id.qr_code_image_view)
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return null
        if (view.visibility != View.VISIBLE || view.alpha < 1f) return null
        // ZXing's RGBLuminanceSource takes packed ARGB ints row by row, which is why the bitmap's
        // width is passed as the stride.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /** One finger along the polyline on the board's surface. */
    private fun touch(vararg xy: Float) {
        val surface = board.mViewBind.surfaceViewLocal
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            surface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        send(MotionEvent.ACTION_DOWN, xy[0], xy[1])
        for (i in 2 until xy.size step 2) {
            for (k in 1..10) send(MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * k / 10, xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / 10)
        }
        send(MotionEvent.ACTION_UP, xy[xy.size - 2], xy[xy.size - 1])
        idle()
    }

    /**
     * Fixes the Duration argument of the shared waitFor at 20 ms for this class.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor(Duration.ofMillis(20), condition)
}
