/*
 * Shared helpers for tests that run the whiteboard inside MainActivity under Robolectric, where
 * queued main-looper work runs when a test idles the looper. startBoard, press and tap each idle
 * afterwards, so posted work has run before the test looks. waitFor mixes real sleeps with looper
 * turns for work on other threads. popupView searches every window, not just the activity's, and
 * ReadySurfaceView gives SurfaceView a surface that can be drawn.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManagerGlobal
import com.gartanix.whiteboardlocal.activity.MainActivity
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/** Test helpers for the whiteboard as the app hosts it. */

/** Starts MainActivity, as with [intent], and gives the board it shows. */
fun startBoard(intent: Intent? = null): WhiteboardLocalFragment {
    // setup takes the activity through create, start, resume and visible. The idle after it runs
    // what those posted.
    val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    // The cast throws if the container holds no WhiteboardLocalFragment.
    return main.supportFragmentManager.findFragmentById(com.gartanix.whiteboardlocal.R.id.fragment_container_local)
        as WhiteboardLocalFragment
}

/** Toolbar items act on the touch itself rather than on a click. */
fun press(view: View) {
    // Down and up share one timestamp at (1, 1) in the view's own coordinates, so the pair reads
    // as a touch near its top-left corner.
    val now = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
    idle()
}

fun tap(view: View) {
    view.performClick()
    idle()
}

/**
 * With ZERO, runs only the tasks already due. A longer duration moves the looper clock ahead, so
 * delayed posts within it run too.
 */
fun idle(duration: Duration = Duration.ZERO) {
    shadowOf(Looper.getMainLooper()).idleFor(duration)
}

/**
 * Waits in real time for other threads (up to 30 s, for slow machines), and [step] of the
 * looper's clock a turn for its delays.
 */
fun waitFor(step: Duration = Duration.ZERO, condition: () -> Boolean) {
    // 1500 turns of a 20 ms sleep each give about 30 s. Each turn checks, sleeps, then idles.
    repeat(1500) {
        if (condition()) return
        Thread.sleep(20)
        idle(step)
    }
    // A last check after the loop, so a timeout fails as an assertion.
    assertTrue(condition())
}

/** The view with this id in the newest window that has one: popups and dialogs are windows. */
fun <T : View> popupView(id: Int): T {
    val windows = WindowManagerGlobal.getInstance()
    // Windows are searched from the last listed, so a dialog opened over a popup is found before
    // the popup.
    windows.viewRootNames.reversed().forEach { name ->
        windows.getRootView(name).findViewById<T>(id)?.let { return it }
    }
    throw AssertionError("no window shows ${id}")
}

/** Whether nothing of the view is cut off by its parents or its window. */
fun shownWhole(view: View): Boolean {
    val shown = Rect()
    // getGlobalVisibleRect is false when nothing of the view shows. Otherwise the visible part
    // must match the view's full width and height.
    return view.getGlobalVisibleRect(shown) && shown.width() == view.width && shown.height() == view.height
}

/**
 * A SurfaceView as a device shows it (Robolectric's own has no Surface): once attached and laid
 * out, its holder gives a Surface drawing into [screen], and its callbacks hear surfaceCreated and
 * surfaceChanged. Use with @Config(shadows = [ReadySurfaceView::class]).
 */
@Implements(SurfaceView::class)
class ReadySurfaceView : ShadowSurfaceView() {
    /**
     * The SurfaceView this shadow stands behind.
     */
    @RealObject
    private lateinit var view: SurfaceView
    /**
     * Set only when the task posted in onAttachedToWindow runs. Locking a canvas before then
     * throws.
     */
    lateinit var screen: Bitmap
    /**
     * Delegates to the shadow's fakeSurfaceHolder, which keeps the callbacks that were added. Only
     * surface and canvas access are overridden.
     */
    private val holder = object : SurfaceHolder by fakeSurfaceHolder {
        override fun getSurface() = Surface()
        // Each lock gives a new Canvas over the same bitmap, so drawings build up in screen.
        override fun lockCanvas() = Canvas(screen)
        // A non-null dirty rectangle limits drawing to that area.
        override fun lockCanvas(dirty: Rect?) = Canvas(screen).apply { dirty?.let { clipRect(it) } }
        override fun getSurfaceFrame() = Rect(0, 0, screen.width, screen.height)
    }

    @Implementation
    public override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        // The post puts this after the first layout, so width and height are set. createBitmap
        // throws for a zero size.
        view.post { // after the first layout, as the window's surface comes
            screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Callbacks hear surfaceCreated for every callback before any surfaceChanged, in that
            // order.
            fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
            fakeSurfaceHolder.callbacks.forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height) }
        }
    }
}
