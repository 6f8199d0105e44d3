package com.gartanix.whiteboardlocal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment
import com.gartanix.mswhiteboardsdk.fragment.shownWhole
import com.gartanix.whiteboardlocal.activity.MainActivity
import com.gartanix.Defines
import com.gartanix.whiteboardlocal.activity.WelcomeActivity
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandIns

/**
 * Starts the app as Android does: the Application from the manifest, its launcher activity, and
 * after the splash countdown MainActivity with the local whiteboard. Also the README's start: it
 * prints which activity shows and, with -Dscreenshot=FILE.png, saves the window as a PNG. The
 * app's servers are the local stand-ins unless whiteboard.server names others.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi") // the board's own size
class AppStartTest {

    @Test
    fun appStartsWelcomeThenMain() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)

        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        show(welcome)
        // The splash must finish and start its successor within this one second of looper time; a
        // longer countdown would fail the isFinishing check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(welcome.isFinishing)
        val next = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // Building from next passes on whatever the splash put into the intent it started.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs the tasks that setup left queued on the main looper, so the board fragment is in
        // place before findFragmentById looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        val board = main.supportFragmentManager.findFragmentById(R.id.fragment_container_local)
        assertTrue(board is WhiteboardLocalFragment)
        assertTrue(shownWhole((board as WhiteboardLocalFragment).mViewBind.actionViewLocal.getLocalMenuItem())) // the whole toolbar
        show(main)
    }

    private fun show(activity: Activity) {
        val window = activity.window.decorView
        // Only MainActivity's fragments are listed. For the splash the list is empty, so the line
        // reads "Showing: WelcomeActivity", and for the main screen it reads e.g. "Showing:
        // MainActivity with WhiteboardLocalFragment".
        val fragments = (activity as? MainActivity)?.supportFragmentManager?.fragments.orEmpty()
        println("Showing: ${activity.javaClass.simpleName}" +
            fragments.joinToString("") { " with " + it.javaClass.simpleName })
        val file = System.getProperty("screenshot") ?: return
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // absoluteFile gives a bare name such as shot.png a parent folder; on the relative File,
        // parentFile would be null and no folder would be made.
        File(file).absoluteFile.parentFile?.mkdirs()
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File(file).absolutePath}")
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            StandIns.ensure()
        }
    }
}
