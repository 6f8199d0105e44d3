/*
 * Drives one whiteboard inside a Robolectric activity. The constructor configures and connects the
 * fragment, then plays the system's part by creating the surface and sizing it to the screen. pump
 * advances the looper and passes any new layout size on to the surface callbacks. stroke, undo,
 * clear, addPage and gridBackground act as a user would, and state renders the pages as text so
 * two boards can be compared.
 */
package com.gartanix.mars

import android.graphics.PixelFormat
import android.graphics.Point
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardFragment
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardType
import com.gartanix.mswhiteboardsdk.manager.UserManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * One embedding app's board: a WhiteboardFragment in an activity, set up as README's example
 * does; the session's owner is number 1001.
 */
class BoardHost(role: RoleType, number: String, longLinkPort: Int, shortLinkPort: Int) {
    val fragment: WhiteboardFragment = WhiteboardFragment.newInstance()
    /**
     * Event clock for synthetic touches, in milliseconds; it only grows, so each stroke comes
     * after the previous one in time.
     */
    private var time = 1000L
    private val surfaceView get() = fragment.getSurfaceView() as SurfaceView
    private val holder: SurfaceHolder
    /**
     * Last size sent to surfaceChanged; pump compares the layout params against it.
     */
    private var surfaceSize = Point()

    init {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java)
        activity.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        activity.setup()
        fragment.setWhiteboardType(WhiteboardType.Normal)
        fragment.setInfo("1001", "job-session", "user$number", number, role)
        fragment.setLonglinkSvrAddr(arrayOf(longLinkPort), "longlink.example")
        fragment.setShortlinkSvrAddr(shortLinkPort)
        fragment.startConnect()
        // commitNow creates the fragment's views synchronously, after all configuration and
        // startConnect have run.
        activity.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // The system's part: the board's surface comes up at the screen's size, and follows the
        // size that the board lays out for it.
        val fake = shadowOf(surfaceView).fakeSurfaceHolder
        // Every holder method goes to Robolectric's fake except getSurface, which hands out a
        // fresh Surface on each call.
        holder = object : SurfaceHolder by fake {
            override fun getSurface() = Surface()
        }
        // The callback list is copied before iterating, so a callback may register or remove
        // callbacks without disturbing the loop.
        fake.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val screen = Point().also { surfaceView.display.getRealSize(it) }
        resizeSurface(screen.x, screen.y)
    }

    private fun resizeSurface(width: Int, height: Int) {
        surfaceSize = Point(width, height)
        shadowOf(surfaceView).fakeSurfaceHolder.callbacks.toList().forEach {
            it.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        }
    }

    /** Runs the main looper a little; Mars's threads wait on it. */
    fun pump() {
        // Advances the paused main looper by 20 ms of fake time, then sleeps 10 ms of real time so
        // Mars's own threads can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
        val params = surfaceView.layoutParams
        // Only positive, changed sizes are passed on; MATCH_PARENT or WRAP_CONTENT (negative
        // values) and repeated sizes are skipped.
        if (params.width > 0 && params.height > 0 && Point(params.width, params.height) != surfaceSize) {
            resizeSurface(params.width, params.height)
        }
    }

    fun waitFor(what: () -> String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 180000 // a peer JVM starts Robolectric within it on slow machines
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for ${what()}; board: ${state()}" }
            pump()
        }
    }

    /** Pages in order, each as its visible graphics (less the passing name labels) and its background. */
    fun state(): String {
        // Before any page manager exists, the state reads "none".
        val pages = fragment.surfaceViewWhiteboard.pageManager?.pages ?: return "none"
        // Pages are separated by spaces; class names are sorted so drawing order doesn't change
        // the text, and a page without a background ends in "/null".
        return pages.joinToString(" ") { page ->
            val graphics = page.graphicManager.graphics.filter { it.isAvailable && it !is MSGraphicNameLabel }
            "${graphics.map { it.javaClass.simpleName }.sorted()}/${page.background?.javaClass?.simpleName}"
        }
    }

    /** A pen stroke on the selected page, as the user's touches reach the gesture dispatcher. */
    fun stroke() {
        // Touches go straight to the current user's dispatcher, bypassing the view's own touch
        // handling.
        val dispatcher = UserManager.getInstance().currentUserInfo.msGestureDispatcher
        val down = time
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex()) {
            time += 16
            // Step i moves 40 right and 20 down from (50, 60), giving (50, 60), (90, 80), (130,
            // 100), (170, 120), each 16 ms after the previous event, all sharing the down time.
            dispatcher.onTouchEvent(MotionEvent.obtain(down, time, action, 50f + 40 * i, 60f + 20 * i, 0))
            pump()
        }
    }

    fun undo() = fragment.undo()

    fun clear() = fragment.mViewModel.clearAll(false, MSClearAllEnum.SELF_TYPE)

    fun addPage() = fragment.addPage()

    /** The background picker's grid pattern on the selected page. */
    fun gridBackground() {
        val model = fragment.mViewModel
        // The status is sent only when the setter returns true.
        if (model.setPageBackgroundDrawable02(model.selectedPageIndex, WBBgType.GRIDLINE_TYPE, model.backgroundColor)) {
            model.sendWBStatusDataAsync(fragment.surfaceViewWhiteboard)
        }
    }
}
