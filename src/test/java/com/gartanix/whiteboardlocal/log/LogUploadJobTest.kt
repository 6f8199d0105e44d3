package com.gartanix.whiteboardlocal.log

import android.content.Context
import com.dianping.logan.Util
import com.gartanix.Defines
import com.gartanix.mswbframework.log.MSWBLogType
import com.gartanix.mswbframework.log.MSWBLogger
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIns

/** Logs written while drawing go to Logan's daily file and are uploaded to the log stand-in. */
@RunWith(RobolectricTestRunner::class)
class LogUploadJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandIns

    @Before fun startServer() {
        server = StandIns.start(0, tmp.root)
        System.setProperty(Defines.SERVER_SETTING, server.base())
    }

    @After fun stopServer() {
        server.stop()
    }

    @Test fun logsWrittenWhileDrawingAreUploadedAndHeldByTheStandIn() {
        val app = RuntimeEnvironment.getApplication()
        MSWBLogBootstrap.init(app)
        MSWBLogUploadScheduler.init(app, object : MSWBLogUploadScheduler.UploadConfigProvider {
            override fun provide(context: Context) = MSWBLogUploadScheduler.UploadConfig(
                Defines.serverUrl("http://203.0.113.10:8989/logan-web/logan/upload.json"), deviceId = "board1")
        })
        MSWBLogger.i(MSWBLogType.WB_ACTION, "MSActionDrawTrace", "trace_end", "stroke of 42 points")
        val held = File(tmp.root, "logs/com.gartanix.whiteboardlocal/board1/${Util.getDateStr(Util.getCurrentTime())}.log")
        var text = ""
        for (i in 0 until 100) {
            MSWBLogUploadScheduler.triggerUpload(force = true)
            Thread.sleep(100)
            text = if (held.exists()) held.readText() else ""
            if (text.contains("trace_end")) break
        }
        assertTrue(text, text.contains("\"event\":\"trace_end\"") && text.contains("stroke of 42 points"))
    }
}
