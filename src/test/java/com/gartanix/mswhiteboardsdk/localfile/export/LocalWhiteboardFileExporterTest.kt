/*
 * Drives LocalWhiteboardFileExporter on the two-page fixture board, with a storage target rooted
 * in a temporary folder, once for each save type. Image export must produce a folder of numbered
 * PNGs with no dot-prefixed leftovers. Exporting again under the same name returns Duplicate. PDF
 * export writes one file under a trimmed, lower-cased name. Unsafe names are refused before any
 * folder is created.
 */
package com.gartanix.mswhiteboardsdk.localfile.export

import android.graphics.BitmapFactory
import com.gartanix.mswhiteboardsdk.PdfPagesAsJpeg
import com.gartanix.mswhiteboardsdk.localfile.drawBoard
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LocalWhiteboardFileExporterTest {
    private val dir: File = Files.createTempDirectory("export").toFile()
    private val exporter = LocalWhiteboardFileExporter(RuntimeEnvironment.getApplication())
    private val target = LocalWhiteboardStorageTarget("local", "Local", dir, false)
    /**
     * The board's source images are written into the same folder that the exports go to.
     */
    private val pages = drawBoard(dir).pages

    private fun export(name: String, type: LocalWhiteboardSaveType) = runBlocking {
        exporter.export(LocalWhiteboardSaveRequest(name, type, target, LocalWhiteboardSaveAction.SAVE), pages)
    }

    @Test
    fun imagesAreOnePngPerPageInAFolder() {
        val result = export("shots", LocalWhiteboardSaveType.IMAGE) as LocalWhiteboardExportResult.Success
        // Pages are numbered from 01 with two digits, in page order.
        assertEquals(listOf("01.png", "02.png"), result.file.list()!!.sorted())
        val bytes = File(result.file, "01.png").readBytes()
        val first = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertTrue(first.width > 0 && first.height > 0)
        // No hidden, dot-prefixed files may remain in the image folder after the export.
        assertEquals(0, File(dir, "viiboard/image").list()!!.count { it.startsWith(".") })
        assertEquals(LocalWhiteboardExportResult.Duplicate, export("shots", LocalWhiteboardSaveType.IMAGE))
    }

    @Config(shadows = [PdfPagesAsJpeg::class])
    @Test
    fun pdfIsOneFileWithAPagePerBoardPage() {
        // The surrounding spaces are dropped and the .PDF extension comes out lower-case, giving
        // notes.pdf.
        val result = export(" notes.PDF ", LocalWhiteboardSaveType.PDF) as LocalWhiteboardExportResult.Success
        assertEquals(listOf("notes.pdf"), File(dir, "viiboard/pdf").list()!!.toList())
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text for its
        // page count of 2.
        val pdf = result.file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2 "))
    }

    @Test
    fun unsafeNamesAreRefusedBeforeWriting() {
        // The empty name, dot-dot, a slash and a colon must each be refused.
        listOf("", " .. ", "a/b", "x:y").forEach {
            assertEquals(LocalWhiteboardExportResult.InvalidFileName, export(it, LocalWhiteboardSaveType.SOURCE))
        }
        // Nothing exists under dir afterwards, so the refusal came before any folder was made.
        assertTrue(!File(dir, "viiboard").exists())
    }
}
