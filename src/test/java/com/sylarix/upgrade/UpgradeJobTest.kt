package com.sylarix.upgrade

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import com.gartanix.Defines
import com.sylarix.upgrade.bean.InstallWay
import com.sylarix.upgrade.bean.NewVersionEntity
import com.sylarix.upgrade.processor.CheckUpdateProcessor
import com.sylarix.upgrade.processor.DownloadProcessor
import com.sylarix.upgrade.util.Md5Utils
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import standin.StandIns

/** The update job as MainActivity joins it: check, offer, download with MD5 check, installer. */
@RunWith(RobolectricTestRunner::class)
class UpgradeJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandIns

    @Before fun startServer() {
        server = StandIns.start(0, tmp.root)
        System.setProperty(Defines.SERVER_SETTING, server.base())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After fun stopServer() {
        server.stop()
    }

    private fun <T> await(next: () -> T?): T? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            next()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun updateIsOfferedDownloadedMd5CheckedAndInstalledAndBadMd5IsRefused() {
        val apk = File(tmp.root, "update/ViiWhiteBoard/1.2.0(20270101)/ViiWhiteBoard.apk")
        apk.parentFile!!.mkdirs()
        apk.writeBytes(ByteArray(200_000) { (it * 31 / 7).toByte() })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)

        val offers = LinkedBlockingQueue<NewVersionEntity>()
        val manager = UpgradeManager.getInstance(activity)
        manager.setConfig(UpgradeConfig.Builder()
            .setCheckUrl(Defines.serverUrl("https://updates.example/restapi/checkNew?app=ViiWhiteBoard"))
            .setGeneral(true).build())
        manager.setCheckUpdateProcessor(object : CheckUpdateProcessor<Any> {
            override fun filterUpdate() = false
            override fun hasNewVersion(apk: Any?, Tag: String, cdnMd5: String): Boolean {
                offers.add(apk as NewVersionEntity)
                return true
            }
        })
        manager.checkOnce(true)
        val offer = await { offers.poll() }!!
        assertEquals("1.2.0(20270101)", offer.versionName)
        assertEquals(Md5Utils.getFileMd5(apk), offer.md5)

        val events = LinkedBlockingQueue<String>()
        val download = DownloadFileManager(activity, DownloadConfig.Builder().setRequire(true)
            .setInstallWay(InstallWay.DEFAULT).setApkName(offer.versionName).setSupportIncremental(false).build())
        download.setDownloadProcessor(object : DownloadProcessor {
            override fun onDownloadStart() {}
            override fun onDownLoading(progress: Int) {}
            override fun onDownLoadFinish() {}
            override fun onInstallStart() { events.add("installStart") }
            override fun onInstallReadied() { events.add("readied") }
            override fun onInstallFail(message: String) { events.add("fail") }
            override fun onInstallFinish() {}
            override fun onApkMd5Fail() { events.add("md5Fail") }
        })
        download.downloadApk(offer)
        assertEquals("readied", await { events.poll() })
        val saved = File(Environment.getExternalStorageDirectory(), "download/" + offer.versionName)
        assertTrue(apk.readBytes().contentEquals(saved.readBytes()))
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("installStart", await { events.poll() })
        val install = await { shadowOf(activity).nextStartedActivity }!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)

        offer.md5 = "0".repeat(32)
        download.downloadApk(offer)
        assertEquals("md5Fail", await { events.poll() })
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(events.poll())
    }
}
