/*
 * Checks that a board saved through MSLocalWbService reopens with the same page ids, active page,
 * graphic types and image bytes. This must hold even after the source images are deleted. Saving
 * runs captureBundle, then createWriteContent, whose source pushes its bytes into an
 * MSFileContentSink that wraps the file's output stream. open then reads the file back with a
 * cache folder and a drawer size.
 */
package com.gartanix.mswhiteboardsdk.localfile

import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MSLocalWbServiceTest {
    /**
     * A fresh temporary folder holds the source PNGs, the saved board file and the cache that open
     * unpacks into.
     */
    private val dir: File = Files.createTempDirectory("wb").toFile()

    @Test
    fun savedBoardReopensWithPagesGraphicsBackgroundAndPictures() {
        val board = drawBoard(dir)
        val service = MSLocalWbService()
        val file = File(dir, "board.wb")
        runBlocking {
            file.outputStream().use { out ->
                service.createWriteContent(service.captureBundle(board, 800, 600)).source.writeTo(
                    object : MSFileContentSink {
                        // Forwards each chunk unchanged to the file stream. writeTo suspends,
                        // which is why the write runs inside runBlocking.
                        override suspend fun write(bytes: ByteArray, offset: Int, length: Int) =
                            out.write(bytes, offset, length)
                    }
                )
            }
        }
        // The pictures travel inside the file: the originals may go.
        val picture = File(dir, "picture.png").readBytes()
        // The bytes are kept before the delete so the restored copies can still be compared with
        // them.
        val background = File(dir, "background.png").readBytes()
        File(dir, "picture.png").delete()
        File(dir, "background.png").delete()

        // The size passed here is 1600 by 1200, not the 800 by 600 used at capture.
        val opened = file.inputStream().use { service.open(it, File(dir, "cache"), 1600, 1200) }

        val pages = opened.pageManager.pages
        assertEquals(listOf("page-1", "page-2"), pages.map { it.id })
        assertEquals(1, opened.pageManager.activePageIndex)
        // Graphic types are compared page by page, so a graphic that is missing or reordered on
        // either page fails.
        assertEquals(board.pages.map { p -> p.graphicManager.graphics.map { it.type } },
            pages.map { p -> p.graphicManager.graphics.map { it.type } })
        assertEquals("line-1", pages[0].graphicManager.graphics[0].id)
        val restoredPic = pages[1].graphicManager.graphics[0] as MSGraphicPic
        // The restored picture URL must differ from the deleted original, which shows the picture
        // now lives in a new file.
        assertNotEquals(File(dir, "picture.png").absolutePath, restoredPic.url)
        assertArrayEquals(picture, File(restoredPic.url).readBytes())
        val restoredBackground = pages[1].background as MSPagePathBitmapDrawable
        assertArrayEquals(background, File(restoredBackground.path).readBytes())
    }
}
