/*
 * Follows an app update from MainActivity's start. A server started by StandIns over a temporary
 * folder serves an APK under a version folder, UpgradeManager.checkOnce offers it in an
 * UpdateDialogFragment, and the dialog's download button fetches it. UpdateCenter.currentState
 * reports each stage. The tests poll the main looper with await until a dialog, a state or a
 * started activity appears. They cover a wrong MD5 refused before install, a good download saved
 * and installed through an ACTION_VIEW intent, the offer dialog after recreation, and a download
 * that fails once the server stops.
 */
package com.sylarix.upgrade

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.gartanix.Defines
import com.gartanix.mswhiteboardsdk.manager.UpdateCenter
import com.gartanix.mswhiteboardsdk.manager.UpgradeState
import com.gartanix.whiteboardlocal.R
import com.gartanix.whiteboardlocal.activity.MainActivity
import com.gartanix.whiteboardlocal.activity.UpdateDialogFragment
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import standin.StandIns

/** From the app's start: MainActivity offers the update, downloads it, checks its MD5, installs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class UpgradeJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandIns

    @Before fun startServer() {
        server = StandIns.start(0, tmp.root)
        System.setProperty(Defines.SERVER_SETTING, server.base())
        // Storage is reported as mounted so the download has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // FileProvider caches the storage roots it first saw; each Robolectric test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun stopServer() = server.stop()

    /**
     * Idles the main looper and then asks next, up to 400 times 50 ms apart (about 20 s). It
     * returns the first non-null value, or null if none appears.
     */
    private fun <T> await(next: () -> T?): T? {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            next()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    /**
     * await returns null if the wanted state never appears, and then the equality assert fails.
     */
    private fun awaitState(state: UpgradeState) = assertEquals(state, await { UpdateCenter.currentState?.state?.takeIf { it == state } })

    @Test fun updateIsOfferedDownloadedMd5CheckedAndInstalledAndBadMd5IsRefused() {
        val apk = File(tmp.root, "update/ViiWhiteBoard/1.2.0(20270101)/ViiWhiteBoard.apk")
        apk.parentFile!!.mkdirs()
        // 200,000 bytes of a fixed pattern, so both the MD5 and the full content can be compared.
        // Byte i is i*31/7 cut to a byte, so i=7 gives 31.
        val bytes = ByteArray(200_000) { (it * 31 / 7).toByte() }
        apk.writeBytes(bytes)
        val app = RuntimeEnvironment.getApplication()
        // Storage permissions and the right to request package installs are granted first, so no
        // prompt stops the flow.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // the start set the manager up; check now rather than at its first tick, 10 s on
        UpgradeManager.getInstance(main).checkOnce(true)
        val dialog = await { main.supportFragmentManager.fragments.filterIsInstance<UpdateDialogFragment>().firstOrNull() }!!
        // The offered version is the name of the folder the server serves the APK from.
        assertEquals("1.2.0(20270101)", UpdateCenter.currentState!!.remoteVersion)
        val button = dialog.requireView().findViewById<View>(R.id.download_btn)

        // the file served no longer has the MD5 that was offered: refused, not installed
        apk.writeBytes(bytes.copyOf(1000))
        button.performClick()
        awaitState(UpgradeState.FAILED)
        assertEquals("onApkMd5Fail", UpdateCenter.currentState!!.errorMsg)
        // No install confirmation appears after the refused download.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Restoring the full file lets the same button try again. The saved copy must match byte
        // for byte before the install is confirmed.
        apk.writeBytes(bytes)
        button.performClick()
        val confirm = await { ShadowAlertDialog.getLatestAlertDialog() }!!
        val saved = File(Environment.getExternalStorageDirectory(), "download/1.2.0(20270101)")
        assertTrue(bytes.contentEquals(saved.readBytes()))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitState(UpgradeState.INSTALLING)
        // Started activities are drained one by one until the ACTION_VIEW intent appears; its MIME
        // type marks an APK install.
        val install = await {
            generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
        }!!
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    /**
     * After checkOnce offers the dialog, recreating the activity must leave no
     * UpdateDialogFragment in the new activity's fragment manager.
     */
    @Test fun offeredDialogSurvivesRecreationWithoutLeavingADeadCopy() {
        File(tmp.root, "update/ViiWhiteBoard/1.2.0(20270101)/ViiWhiteBoard.apk").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1000))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        UpgradeManager.getInstance(controller.get()).checkOnce(true)
        await { controller.get().supportFragmentManager.fragments.filterIsInstance<UpdateDialogFragment>().firstOrNull() }!!

        // e.g. a rotation: the restored copy has no listeners; the new activity offers its own at its next check
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recreated.supportFragmentManager.fragments.none { it is UpdateDialogFragment })
    }

    /**
     * Stopping the server makes the button's download fail with onDownLoadFail while the button
     * stays visible. A second download through startDownload must then report reason 0 to a newly
     * added listener.
     */
    @Test fun failedDownloadIsReportedSoALaterOneCanStart() {
        File(tmp.root, "update/ViiWhiteBoard/1.2.0(20270101)/ViiWhiteBoard.apk").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1000))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = UpgradeManager.getInstance(main)
        manager.checkOnce(true)
        val dialog = await { main.supportFragmentManager.fragments.filterIsInstance<UpdateDialogFragment>().firstOrNull() }!!

        server.stop() // the offered URL no longer answers
        val button = dialog.requireView().findViewById<View>(R.id.download_btn)
        button.performClick()
        awaitState(UpgradeState.FAILED)
        assertEquals("onDownLoadFail", UpdateCenter.currentState!!.errorMsg)
        assertEquals(View.VISIBLE, button.visibility)

        // the same through the manager's own download
        var error: Int? = null
        manager.addUpdateListener(object : UpgradeManager.UpdateListener {
            override fun onUpdate(hasUpdate: Boolean) {}
            override fun onProgress(progress: Int) {}
            override fun onDownLoadError(reason: Int) { error = reason }
            override fun onDownloadFinish() {}
        })
        // Starting again after the failure shows that the failed run does not block a new one.
        manager.startDownload()
        // error stays null until onDownLoadError fires, and await polls for exactly that.
        assertEquals(0, await { error })
    }
}
