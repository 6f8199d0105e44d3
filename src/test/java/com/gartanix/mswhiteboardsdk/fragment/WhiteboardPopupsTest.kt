package com.gartanix.mswhiteboardsdk.fragment

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentType
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerDialogFragment

import java.time.Duration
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
import standin.StandIns

/**
 * Each toolbar popup of the local whiteboard as the app hosts it: MainActivity shows
 * WhiteboardLocalFragment, a toolbar tap opens the popup, and the option picked in it reaches the
 * view model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WhiteboardPopupsTest {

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
        wheel.draw(Canvas(Bitmap.createBitmap(wheel.width, wheel.height, Bitmap.Config.ARGB_8888))) // as the screen would
        val before = board.mViewModel.smallPenColor
        val now = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(
            MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.width * 0.75f, wheel.height / 2f, 0)
        )
        assertNotEquals(before, board.mViewModel.smallPenColor)
    }

    @Test
    fun erasePanelSwitchesBigPenErasure() {
        val erase = board.mViewBind.actionViewLocal.getEraseItem()
        press(erase)
        press(erase)
        val before = PenThresSetting.get().thresHolderData.isBigPenErasureOpen
        tap(popupView(R.id.switch_coarse_erase))
        assertNotEquals(before, PenThresSetting.get().thresHolderData.isBigPenErasureOpen)
    }

    @Test
    fun linePanelSetsTheLineType() {
        val line = board.mViewBind.actionViewLocal.getLineItem()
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
        press(board.mViewBind.actionViewLocal.findViewById(R.id.new_item))
        assertEquals(1, board.mViewModel.selectedPageIndex)
        idle(Duration.ofSeconds(1)) // the page list ignores taps right after another
        press(board.mViewBind.actionViewLocal.getPageListItem())
        val thumbnails = popupView<RecyclerView>(R.id.recyclerViewSnapshots)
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
        waitFor { board.popupViewHolder.thumbPopup?.snapshotAdapter?.data?.size == 2 }
        idle(Duration.ofSeconds(1))
        press(share)
        assertNull(board.popupViewHolder.scan2SaveDialog)

        board.popupViewHolder.thumbPopup!!.dismiss()
        idle(Duration.ofSeconds(1))
        press(share)
        assertNotNull(board.popupViewHolder.scan2SaveDialog)
    }

    @Test
    fun joinMeetingHandsTheBoardToTheMeetingApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES) // the storage permission on SDK 35
        val meeting = ComponentName("com.gartanix.mtalk", "com.gartanix.mtalk.MeetingActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(meeting)
        shadowOf(app.packageManager).addIntentFilterForActivity(meeting, IntentFilter("com.gartanix.mtalk.ACTION.MEETING").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/x-whiteboard")
        })
        tap(board.mViewBind.joinMeetingBtn)
        tap(popupView(R.id.clickable_area2))
        var started: Intent? = null
        waitFor {
            // The app's own start asks for permissions first; the meeting launch comes after.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.action == "com.gartanix.mtalk.ACTION.MEETING" }?.let { started = it }
            started != null
        }
        assertEquals(0, started!!.getIntExtra("type", -1))
    }

    @Test
    fun menuOpenAsksAboutUnsavedChangesThenShowsTheFilePicker() {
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
