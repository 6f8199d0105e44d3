package com.gartanix.whiteboardlocal.log

import com.dianping.logan.Util
import com.gartanix.Defines
import com.gartanix.mswbframework.log.MSWBLogType
import com.gartanix.mswbframework.log.MSWBLogger
import com.gartanix.whiteboardlocal.activity.MainActivity
import com.gartanix.whiteboardlocal.activity.WelcomeActivity
import java.io.File
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandIns

/** From the app's start: logs written while drawing reach Logan's daily file and the log stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class LogUploadJobTest {
    companion object {
        private val dir: File = Files.createTempDirectory("logs").toFile()
        private lateinit var server: StandIns

        // before the App starts, so its scheduler uploads to the stand-in
        @BeforeClass @JvmStatic fun startServer() {
            server = StandIns.start(0, dir)
            System.setProperty(Defines.SERVER_SETTING, server.base())
        }

        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }

    @Test fun logsWrittenWhileDrawingAreUploadedAndHeldByTheStandIn() {
        // the splash hands over to the main screen and closes; the scheduler keeps running
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The splash is torn down only after MainActivity is set up, so uploads are checked with
        // the splash already destroyed.
        welcome.pause().stop().destroy()
        MSWBLogger.i(MSWBLogType.WB_ACTION, "MSActionDrawTrace", "trace_end", "stroke of 42 points")
        val held = File(dir, "logs/com.gartanix.whiteboardlocal")
        var text = ""
        // At most 100 rounds of 100 ms, about ten seconds; the loop breaks as soon as the record
        // is found.
        for (i in 0 until 100) {
            MSWBLogUploadScheduler.triggerUpload(force = true)
            Thread.sleep(100)
            // walk() searches every subfolder and keeps only files named by today's date plus
            // ".log", joining their contents.
            text = held.walk().filter { it.name == Util.getDateStr(Util.getCurrentTime()) + ".log" }.joinToString { it.readText() }
            if (text.contains("trace_end")) break
        }
        // The found text is the failure message. The record must arrive with its event field and
        // its free text intact.
        assertTrue(text, text.contains("\"event\":\"trace_end\"") && text.contains("stroke of 42 points"))
    }
}
