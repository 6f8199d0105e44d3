/*
 * Starts the main activity against a StandIns server that publishes an OCR model, and follows
 * OcrModelUpdateManager as it takes that model in. A listener queues each set of updated model
 * keys, and a test blocks on poll until an update lands or 20 seconds pass. After each test the
 * manager is stopped and the listener removed before the server stops. One test publishes a second
 * model, forces a check, reinitialises a HandDrawShapeRecognizer on the replaced files and expects
 * a triangle. The other seeds a model folder the way an older app left it and expects the server's
 * model to replace it.
 */
package com.gartanix.mswhiteboardsdk.ocr

import android.graphics.PointF
import com.gartanix.Defines
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicTrace
import com.gartanix.mswbframework.graphic.PenPoint
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer
import com.gartanix.mswbframework.ocr.RecognizeResult
import com.gartanix.mswbframework.shape.ShapeInfoMapper
import com.gartanix.whiteboardlocal.activity.MainActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import standin.StandIns
import standin.UpdateServer

/** From the app's start: a new OCR model is fetched, MD5-checked, unpacked, swapped in, and the recognizers run on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OcrModelJobTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: StandIns
    /**
     * An unbounded queue keeps updates from the background job until the test polls for them.
     */
    private val updated = LinkedBlockingQueue<Set<String>>()
    private val listener = object : OcrModelUpdateManager.Listener {
        override fun onModelsUpdated(updatedModelKeys: Set<String>) { updated.add(updatedModelKeys) }
        // Progress and readiness are not checked, so these callbacks do nothing.
        override fun onModelProgress(modelKey: String, phase: OcrModelUpdateManager.UpdatePhase, progress: Int) {}
        override fun onModelReadyChanged(allRequiredReady: Boolean, readyModelKeys: Set<String>) {}
    }

    @Before fun startServer() {
        server = StandIns.start(0, tmp.root)
        // Set before any activity starts, so the update job contacts this server.
        System.setProperty(Defines.SERVER_SETTING, server.base())
    }

    @After fun stopServer() {
        OcrModelUpdateManager.stop()
        OcrModelUpdateManager.removeListener(listener)
        server.stop()
    }

    /** Starts the app with the server's model published; checks it is in use and gives its folder. */
    private fun startWithTheServersModel(): File {
        // The published version string ends up inside ocr.param, which is how the check below
        // recognises which model is installed.
        UpdateServer.publishOcrModel(tmp.root, "1.0.0(20260901)")
        OcrModelUpdateManager.addListener(listener)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // poll returns null after 20 seconds, which fails this equality instead of hanging the
        // test.
        assertEquals(setOf("shared"), updated.poll(20, TimeUnit.SECONDS))
        // The !! fails when no path is known for the shared key.
        val modelDir = File(OcrModelUpdateManager.getModelPath("shared")!!)
        assertTrue(File(modelDir, "ocr.param").readText().contains("1.0.0(20260901)"))
        return modelDir
    }

    @Test fun newModelIsFetchedCheckedUnpackedSwappedAndUsed() {
        val modelDir = startWithTheServersModel()
        val recognizer = HandDrawShapeRecognizer(RuntimeEnvironment.getApplication())
        assertTrue(recognizer.isReady)

        UpdateServer.publishOcrModel(tmp.root, "1.1.0(20261201)")
        // checkNow starts the second fetch.
        OcrModelUpdateManager.checkNow()
        assertEquals(setOf("shared"), updated.poll(20, TimeUnit.SECONDS))
        // The same folder now holds the new version, so the model was replaced in place.
        assertTrue(File(modelDir, "ocr.param").readText().contains("1.1.0(20261201)"))

        // The recognizer was built while the old model was installed, so it must reload before it
        // is used.
        assertTrue(recognizer.reInitOCR())
        val results = LinkedBlockingQueue<RecognizeResult>()
        recognizer.setRecognizeListener(object : IHandWriteRecognizer.OnRecognizeListener {
            override fun onRecognizeResult(result: RecognizeResult) { results.add(result) }
            override fun onRecognizeError(e: Exception) {}
        })
        GlobalDataManager.getInstance().setDrawerWidth(1000)
        GlobalDataManager.getInstance().setDrawerHeight(800)
        val trace = MSGraphicTrace()
        val corners = listOf(PointF(100f, 100f), PointF(300f, 100f), PointF(200f, 300f), PointF(100f, 100f))
        // Builds 31 points, ten per side. j / 10 picks the side and j % 10 / 10 the fraction along
        // it: j = 15 gives (250, 200), and j = 30 clamps both ends to corner 3, so the last point
        // is the closing (100, 100).
        trace.setPointList((0..30).map { j ->
            val a = corners[j / 10]
            val b = corners[minOf(j / 10 + 1, 3)]
            val k = j % 10 / 10f
            PenPoint().apply { point = PointF(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k) }
        })
        recognizer.addStrokeGraphics(listOf<MSGraphic>(trace))
        // poll does not wait, so the result must already be queued when addStrokeGraphics returns.
        assertEquals(ShapeInfoMapper.TRIANGLE, results.poll()!!.shapes[0].type)
    }

    @Test fun aModelLeftByAnOlderAppIsUpdatedToTheServersModel() {
        // ocr.param and ocr.bin in filesDir/model hold plain text rather than a model.
        val legacy = File(RuntimeEnvironment.getApplication().filesDir, "model").apply { mkdirs() }
        File(legacy, "ocr.param").writeText("old model")
        File(legacy, "ocr.bin").writeText("old model")
        startWithTheServersModel()
    }
}
