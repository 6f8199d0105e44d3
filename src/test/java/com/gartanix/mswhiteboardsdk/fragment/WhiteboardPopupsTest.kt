/*
 * Each toolbar popup of the board in MainActivity. Every test starts the board afresh, presses a
 * toolbar item to open its popup, and taps a view that popupView finds by id in the newest window.
 * It then checks the view model, PenThresSetting or the fragment's popup holder. The join-meeting
 * tests register a meeting activity with Robolectric's package manager and answer runtime
 * permission requests the way the system dialog would. They then read the launch intent and the
 * .wb file it points to.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerDialogFragment
import com.gartanix.mswhiteboardsdk.utils.FileManager

import java.io.File
import java.io.ObjectInputStream
import java.time.Duration
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import standin.StandIns

/**
 * Each toolbar popup of the local whiteboard as the app hosts it: MainActivity shows
 * WhiteboardLocalFragment, a toolbar tap opens the popup, and the option picked in it reaches the
 * view model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [ReadySurfaceView::class])
class WhiteboardPopupsTest {

    /**
     * Set anew before each test, so no popup or page carries over.
     */
    private lateinit var board: WhiteboardLocalFragment

    @Before
    fun startApp() {
        board = startBoard()
    }

    @Test
    fun penPanelSetsTheToolOfEachPen() {
        press(board.mViewBind.actionViewLocal.getPenItem()) // the pen is selected, so this opens its panel
        tap(popupView(R.id.highlightpen))
        assertEquals(7, board.mViewModel.smallPenType)

        tap((popupView<ViewGroup>(R.id.penModeSwitchView)).getChildAt(1))
        tap(popupView(R.id.toolLaser))
        assertEquals(8, board.mViewModel.penType)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the wheel reads the colour from its bitmap
    fun colorWheelSetsThePenColour() {
        press(board.mViewBind.actionViewLocal.getPenItem())
        tap(popupView(R.id.colorItemWheel))
        val wheel = popupView<View>(R.id.color_wheel)
        // Both must be fully visible, not clipped by their window or by the screen's edge.
        assertTrue(shownWhole(wheel) && shownWhole(popupView(R.id.brightness_slider)))
        wheel.draw(Canvas(Bitmap.createBitmap(wheel.width, wheel.height, Bitmap.Config.ARGB_8888))) // as the screen would
        val before = board.mViewModel.smallPenColor
        val now = SystemClock.uptimeMillis()
        // A touch at three quarters of the width, on the vertical middle, lands off the wheel's
        // centre, so the colour read there differs from the starting one.
        wheel.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.width * 0.75f, wheel.height / 2f, 0)
        )
        assertNotEquals(before, board.mViewModel.smallPenColor)
    }

    @Test
    fun erasePanelSwitchesBigPenErasure() {
        val erase = board.mViewBind.actionViewLocal.getEraseItem()
        // The first press selects the eraser and the second opens its panel.
        press(erase)
        press(erase)
        val before = PenThresSetting.get().thresHolderData.isBigPenErasureOpen
        tap(popupView(R.id.switch_coarse_erase))
        assertNotEquals(before, PenThresSetting.get().thresHolderData.isBigPenErasureOpen)

        // A pen calibration saved afterwards keeps the switch and saves what the pen measured.
        press(board.mViewBind.actionViewLocal.getSettingsItem())
        tap(popupView(R.id.thres_item))
        // Moves the looper clock 400 ms, so the calibration view's delayed work runs before it is
        // touched.
        idle(Duration.ofMillis(400))
        // The touch size is what the calibration keeps: touchMajor 9 is asserted below as
        // threshold 0.
        val touch = MotionEvent.PointerCoords().apply { x = 50f; y = 50f; touchMajor = 9f }
        val now = SystemClock.uptimeMillis()
        // A single-pointer stylus down at (50, 50).
        popupView<View>(R.id.pen_sense_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
            arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_STYLUS }), arrayOf(touch),
            0, 0, 1f, 1f, 0, 0, 0, 0))
        tap(popupView(R.id.btn_save))
        assertNotEquals(before, PenThresSetting.get().thresHolderData.isBigPenErasureOpen)
        assertEquals(9f, PenThresSetting.get().thresHolderData.getPenThreasHolder(0), 0f)
    }

    @Test
    fun linePanelSetsTheLineType() {
        val line = board.mViewBind.actionViewLocal.getLineItem()
        // As with the eraser, the first press selects the tool and the second opens its panel.
        press(line)
        press(line)
        tap(popupView(R.id.solidDoubleItem))
        assertEquals(LineType.SOLID_DOUBLE, board.mViewModel.lineType)
    }

    @Test
    fun shapePanelSetsTheShape() {
        val shape = board.mViewBind.actionViewLocal.getShapeItem()
        press(shape)
        press(shape)
        tap(popupView(R.id.panel_hexagon_id))
        assertEquals(MSGraphicType.TYPE_HEXAGON, board.mViewModel.shapeType)
    }

    @Test
    fun toolsPopupPutsARulerOnTheBoard() {
        press(board.mViewBind.actionViewLocal.getToolsItem())
        tap(popupView(R.id.ruler_item))
        assertTrue(board.instrumentController!!.scene.instruments.any { it.type == MSInstrumentType.STRAIGHT_RULER })
    }

    @Test
    fun settingsPopupOpensAboutWithTheAppVersion() {
        press(board.mViewBind.actionViewLocal.getSettingsItem())
        tap(popupView(R.id.about_item))
        idle(Duration.ofMillis(400))
        assertTrue(popupView<TextView>(R.id.tv_version).text.startsWith("1.1.5(20260901)-alpha"))
    }

    @Test
    fun pageThumbnailsGoToThePagePicked() {
        // Adding a page selects it, so the index goes from 0 to 1.
        press(board.mViewBind.actionViewLocal.findViewById(R.id.new_item))
        assertEquals(1, board.mViewModel.selectedPageIndex)
        idle(Duration.ofSeconds(1)) // the page list ignores taps right after another
        press(board.mViewBind.actionViewLocal.getPageListItem())
        val thumbnails = popupView<RecyclerView>(R.id.recyclerViewSnapshots)
        // Thumbnails bind later, so the test waits until position 0 has a view holder.
        waitFor { thumbnails.findViewHolderForAdapterPosition(0) != null }
        tap(thumbnails.findViewHolderForAdapterPosition(0)!!.itemView)
        assertEquals(0, board.mViewModel.selectedPageIndex)
    }

    @Test
    fun sharingWaitsUntilThePageThumbnailsClose() {
        val share = board.mViewBind.actionViewLocal.findViewById<View>(R.id.save_item)
        press(board.mViewBind.actionViewLocal.findViewById(R.id.new_item))
        idle(Duration.ofSeconds(1)) // the page list and share ignore taps right after each other
        press(board.mViewBind.actionViewLocal.getPageListItem())
        // Two items in the adapter mean the popup has loaded both pages.
        waitFor { board.popupViewHolder.thumbPopup?.snapshotAdapter?.data?.size == 2 }
        idle(Duration.ofSeconds(1))
        // While the thumbnail popup is open, the share press makes no dialog.
        press(share)
        assertNull(board.popupViewHolder.scan2SaveDialog)

        // After dismissing it and letting a second pass, the same press opens the share dialog.
        board.popupViewHolder.thumbPopup!!.dismiss()
        idle(Duration.ofSeconds(1))
        press(share)
        assertNotNull(board.popupViewHolder.scan2SaveDialog)
    }

    @Test
    fun joinMeetingHandsTheBoardToTheMeetingApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES) // the storage permission on SDK 35
        val started = joinMeeting()
        assertEquals(0, started.getIntExtra("type", -1))
        // The .wb holds each page as the picture the board uploaded.
        val wb = ObjectInputStream(GZIPInputStream(File(FileManager.getLocalDir(), started.data!!.lastPathSegment!!).inputStream()))
            .use { it.readObject() as Map<*, *> }
        // The actions list has one item per board page.
        assertEquals(board.mViewModel.pageManager.pages.size, (wb["actions"] as List<*>).size)
    }

    @Test
    fun joinMeetingWithoutThePermissionAsksForItThenGoesOn() {
        answerPermissions(granted = false) // what the start asked
        joinMeeting {
            // The second request asks again for just READ_MEDIA_IMAGES.
            assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), answerPermissions(granted = true))
        }
    }

    @Test
    fun joinMeetingWithThePermissionDeniedTakesTheLoadingAway() {
        answerPermissions(granted = false) // what the start asked
        waitFor { board.surfaceViewWhiteboard.isWhiteboardReady }
        tap(board.mViewBind.joinMeetingBtn)
        tap(popupView(R.id.clickable_area2))
        answerPermissions(granted = false)
        // A denied permission leaves the loading overlay gone, not spinning.
        assertEquals(View.GONE, board.mViewBind.loadingHudLocal.visibility)
    }

    /** Answers the permission request that is open, as the system's dialog does; gives what it asked. */
    private fun answerPermissions(granted: Boolean): List<String> {
        val app = RuntimeEnvironment.getApplication()
        // Drains every started activity and keeps the last permission request. last throws
        // NoSuchElementException if there was none.
        val request = generateSequence { shadowOf(app).nextStartedActivity }.last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(app).grantPermissions(*names)
        // Results use 0 for granted and -1 for denied, the values of PERMISSION_GRANTED and
        // PERMISSION_DENIED. Names and results go back in the same order.
        shadowOf(board.requireActivity()).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 }))
        idle()
        return names.toList()
    }

    /** Join Meeting's first entry with the meeting app installed; [answer] runs after the tap. */
    private fun joinMeeting(answer: () -> Unit = {}): Intent {
        waitFor { board.surfaceViewWhiteboard.isWhiteboardReady } // page pictures need the board's size
        // As on a device, Documents lies in the external storage that the app's FileProvider shares;
        // Robolectric gives each test other folders, so the provider's cached roots are dropped.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).parentFile!!.toPath())
        // sCache is FileProvider's private static map of path roots by authority. Emptying it
        // makes the provider read its roots again under the new storage folder.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
        val app = RuntimeEnvironment.getApplication()
        val meeting = ComponentName("com.gartanix.mtalk", "com.gartanix.mtalk.MeetingActivity")
        // Registers an activity that takes the meeting action with type application/x-whiteboard,
        // so the launch resolves to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(meeting)
        shadowOf(app.packageManager).addIntentFilterForActivity(meeting, IntentFilter("com.gartanix.mtalk.ACTION.MEETING").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/x-whiteboard")
        })
        tap(board.mViewBind.joinMeetingBtn)
        tap(popupView(R.id.clickable_area2))
        answer()
        var started: Intent? = null
        waitFor {
            // The app's own start asks for permissions first; the meeting launch comes after.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.action == "com.gartanix.mtalk.ACTION.MEETING" }?.let { started = it }
            started != null
        }
        return started!!
    }

    @Test
    fun menuOpenAsksAboutUnsavedChangesThenShowsTheFilePicker() {
        // A dirty board makes Open ask first. Tapping btn_open_directly in that prompt still leads
        // to the file manager dialog.
        board.mViewModel.markLocalWbDirty()
        press(board.mViewBind.actionViewLocal.getLocalMenuItem())
        tap(popupView(R.id.menu_open))
        tap(popupView(R.id.btn_open_directly))
        assertTrue(board.childFragmentManager.fragments.any { it is MSFileManagerDialogFragment })
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            StandIns.ensure()
        }
    }
}
