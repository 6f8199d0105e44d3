package com.gartanix.mswhiteboardsdk.localfile.archive

import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbAssetContent
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbCaptureBundle
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbAssetSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbBackgroundSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbCanvasSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbPageSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/**
 * The `.wb` archive's checks: SHA-256 of the board and of each asset, the manifest, entry names,
 * limits and versions.
 */
class MSWbArchiveCodecTest {
    private val png = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * The lowercase hex digest serves as the asset's identifier, link target and file name, so the
     * asset entry is assets/<hex>.png.
     */
    private val sha = MessageDigest.getInstance("SHA-256").digest(png).joinToString("") { "%02x".format(it) }
    private val cache: File = Files.createTempDirectory("wb-cache").toFile()

    private fun bundle(): MSWbCaptureBundle {
        // The first and last arguments are both the digest, the path lies under assets/, and the
        // size is 5 bytes.
        val asset = MSWbAssetSnapshot(sha, "assets/$sha.png", "image/png", png.size.toLong(), sha)
        val snapshot = MSWbSnapshot(
            documentId = "doc",
            capturedAtEpochMillis = 1L,
            canvas = MSWbCanvasSnapshot(800, 600),
            activePageIndex = 0,
            pages = listOf(
                MSWbPageSnapshot(
                    "p1", 0L, 0L,
                    MSWbBackgroundSnapshot(7, mapOf("p" to "wb-asset://$sha")),
                    listOf(MSWbGraphicSnapshot("g1", 3, 0, 0, null, mapOf("p_url" to "wb-asset://$sha")))
                )
            ),
            assets = listOf(asset)
        )
        // The lambda returns a new stream over the same five bytes on every call.
        return MSWbCaptureBundle(snapshot, listOf(MSWbAssetContent(asset) { ByteArrayInputStream(png) }))
    }

    /**
     * Every call builds a new bundle and a new archive, so no two rewrites share bytes.
     */
    private fun archive(codec: MSWbArchiveCodec = MSWbArchiveCodec()): ByteArray =
        ByteArrayOutputStream().also { codec.write(bundle(), it) }.toByteArray()

    /** Rewrites the archive's entries through [edit]; a null result drops the entry. */
    private fun rewrite(bytes: ByteArray, edit: (String, ByteArray) -> Pair<String, ByteArray>?): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            ZipInputStream(ByteArrayInputStream(bytes)).use { input ->
                while (true) {
                    val entry = input.nextEntry ?: break
                    // A null result from edit skips the entry. Otherwise only the name and data
                    // carry over, because the new ZipEntry resets every other entry field.
                    val (name, data) = edit(entry.name, input.readBytes()) ?: continue
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(data)
                    zip.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    /**
     * Passes only when read throws MSWbArchiveException with the expected code. Any other
     * exception escapes and fails the test, and a read that succeeds reaches fail.
     */
    private fun assertRejected(code: MSWbArchiveErrorCode, bytes: ByteArray, codec: MSWbArchiveCodec = MSWbArchiveCodec()) {
        try {
            codec.read(ByteArrayInputStream(bytes), cache)
            fail("archive was accepted")
        } catch (error: MSWbArchiveException) {
            assertEquals(code, error.code)
        }
    }

    @Test
    fun roundTripPutsAssetsInCacheAndPointsPayloadsAtThem() {
        val read = MSWbArchiveCodec().read(ByteArrayInputStream(archive()), cache)
        val picture = File(read.pages[0].graphics[0].payload["p_url"] as String)
        assertTrue(png.contentEquals(picture.readBytes()))
        // The background's p value must be the same cached path as the picture's, because both
        // referred to the one asset.
        assertEquals(picture.path, read.pages[0].background!!.payload["p"])
        // Apart from pages, whose payloads now hold file paths instead of links, the snapshot read
        // back equals the one written.
        assertEquals(bundle().snapshot.copy(pages = read.pages), read)
    }

    @Test
    fun alteredBoardOrAssetFailsItsChecksum() {
        assertRejected(MSWbArchiveErrorCode.CHECKSUM_MISMATCH, rewrite(archive()) { name, data ->
            name to if (name == MSWbArchiveCodec.BOARD_ENTRY) String(data).replace("\"p1\"", "\"p2\"").toByteArray() else data
        })
        assertRejected(MSWbArchiveErrorCode.CHECKSUM_MISMATCH, rewrite(archive()) { name, data ->
            name to if (name.startsWith("assets/")) byteArrayOf(9, 9, 9, 9, 9) else data
        })
    }

    @Test
    fun manifestAndEntriesAreChecked() {
        assertRejected(MSWbArchiveErrorCode.INVALID_ARCHIVE, rewrite(archive()) { name, data ->
            name to if (name == MSWbArchiveCodec.MANIFEST_ENTRY) String(data).replace("MSWB", "XXXX").toByteArray() else data
        })
        assertRejected(MSWbArchiveErrorCode.UNSUPPORTED_VERSION, rewrite(archive()) { name, data ->
            name to if (name == MSWbArchiveCodec.MANIFEST_ENTRY) {
                // A manifest that is intact except for claiming format 2 is refused as
                // unsupported, not as invalid.
                String(data).replace("\"formatVersion\":1", "\"formatVersion\":2").toByteArray()
            } else {
                data
            }
        })
        assertRejected(MSWbArchiveErrorCode.INVALID_ARCHIVE, rewrite(archive()) { name, data ->
            if (name.startsWith("assets/")) null else name to data
        })
        assertRejected(MSWbArchiveErrorCode.INVALID_ARCHIVE, rewrite(archive()) { name, data ->
            (if (name.startsWith("assets/")) "assets/../evil.png" else name) to data
        })
    }

    @Test
    fun limitsApplyOnWriteAndRead() {
        // With at most two entries there is no room for the asset after the other entries, so
        // write itself throws.
        val small = MSWbArchiveCodec(limits = MSWbArchiveLimits(maxEntries = 2))
        try {
            archive(small)
            fail("asset past the entry limit was written")
        } catch (error: MSWbArchiveException) {
            assertEquals(MSWbArchiveErrorCode.ARCHIVE_LIMIT_EXCEEDED, error.code)
        }
        // The total allowance is 64 × 1024 × 1024 + 64 × 1024 + 4 = 67,174,404 bytes, while the
        // per-asset cap of 4 is one byte under the 5-byte asset, so read fails on the asset's
        // size.
        val tiny = MSWbArchiveLimits(maxAssetBytes = 4, maxTotalUncompressedBytes = 64L * 1024 * 1024 + 64 * 1024 + 4)
        assertRejected(MSWbArchiveErrorCode.ARCHIVE_LIMIT_EXCEEDED, archive(), MSWbArchiveCodec(limits = tiny))
    }
}
