package com.gartanix.mswhiteboardsdk.localfile.asset

import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbAssetSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbBackgroundSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Default limits are 64 MiB per file and 256 MiB across all distinct assets.
 */
class MSWbAssetCollector(
    private val resolver: MSWbAssetSourceResolver = MSWbFileAssetSourceResolver(),
    private val maxAssetBytes: Long = 64L * 1024 * 1024,
    private val maxTotalAssetBytes: Long = 256L * 1024 * 1024,
) {
    init {
        require(maxAssetBytes > 0)
        // Guarantees that one asset at the per-file maximum can always fit within the total limit.
        require(maxTotalAssetBytes >= maxAssetBytes)
    }

    fun collect(snapshot: MSWbSnapshot, pageManager: MSPageManager): MSWbCaptureBundle {
        // Insertion order is kept, so the bundle lists assets in the order each distinct content
        // first appears.
        val contentsById = linkedMapOf<String, MSWbAssetContent>()
        var totalBytes = 0L
        val livePages = pageManager.pages.associateBy { it.id }
        // The snapshot's pages drive the walk, so live pages absent from the snapshot contribute
        // nothing.
        val pages = snapshot.pages.map { pageSnapshot ->
            val livePage = livePages[pageSnapshot.id] ?: missing(
                message = "Cannot find live page ${pageSnapshot.id}",
                pageId = pageSnapshot.id,
            )
            val liveGraphics = livePage.graphicManager.graphics.associateBy { it.id }
            val graphics = pageSnapshot.graphics.map { graphicSnapshot ->
                if (graphicSnapshot.type == MSGraphicType.TYPE_PIC) {
                    // A live graphic with this id that is not an MSGraphicPic is reported as
                    // missing, just like an absent id.
                    val liveGraphic = liveGraphics[graphicSnapshot.id] as? MSGraphicPic
                        ?: missing(
                            message = "Cannot find live picture ${graphicSnapshot.id}",
                            pageId = pageSnapshot.id,
                            graphicId = graphicSnapshot.id,
                        )
                    // A null url yields an empty candidate list, and that list is handed to the
                    // resolver as is.
                    val content = resolveAndRegister(
                        references = listOfNotNull(liveGraphic.url),
                        pageId = pageSnapshot.id,
                        graphicId = graphicSnapshot.id,
                        contentsById = contentsById,
                    )
                    rewriteGraphic(graphicSnapshot, content.metadata.id)
                } else {
                    graphicSnapshot
                }
            }
            val liveBackground = livePage.background
            val background = if (liveBackground is MSPagePathBitmapDrawable) {
                val content = resolveAndRegister(
                    references = listOf(liveBackground.path, liveBackground.downloadUrlString),
                    pageId = pageSnapshot.id,
                    graphicId = null,
                    contentsById = contentsById,
                )
                // The bitmap is resolved and registered even when the snapshot has no background,
                // in which case the background stays null.
                pageSnapshot.background?.let { rewriteBackground(it, content.metadata.id) }
            } else {
                pageSnapshot.background
            }
            pageSnapshot.copy(background = background, graphics = graphics)
        }
        // Only distinct contents are summed. For example, five different 64 MiB files reach 256
        // MiB after four, which is allowed, and the fifth brings the total to 320 MiB, which
        // throws.
        contentsById.values.forEach {
            totalBytes += it.metadata.byteSize
            if (totalBytes > maxTotalAssetBytes) {
                throw MSWbAssetException(
                    MSWbAssetErrorCode.ASSET_TOO_LARGE,
                    "Whiteboard assets exceed the total size limit",
                )
            }
        }
        val assets = contentsById.values.toList()
        return MSWbCaptureBundle(
            snapshot = snapshot.copy(pages = pages, assets = assets.map { it.metadata }),
            assets = assets,
        )
    }

    private fun resolveAndRegister(
        references: List<String>,
        pageId: String,
        graphicId: String?,
        contentsById: MutableMap<String, MSWbAssetContent>,
    ): MSWbAssetContent {
        // Only the first candidate reference is reported in the error.
        val source = resolver.resolve(references) ?: missing(
            message = "No readable local data is available for whiteboard image",
            pageId = pageId,
            graphicId = graphicId,
            reference = references.firstOrNull(),
        )
        // The whole file is read and hashed before the duplicate lookup, so a repeated image still
        // costs one full read.
        val measured = hash(source, pageId, graphicId)
        // Identical content is stored once, keyed by its hash.
        val existing = contentsById[measured.sha256]
        if (existing != null) return existing
        val metadata = MSWbAssetSnapshot(
            id = measured.sha256,
            entryName = "assets/${measured.sha256}.${source.extension}",
            mimeType = source.mimeType,
            byteSize = measured.byteSize,
            sha256 = measured.sha256,
        )
        // Each call of the opener opens a new stream on the file, and closing it is up to the
        // caller.
        return MSWbAssetContent(metadata) { FileInputStream(source.file) }.also {
            contentsById[measured.sha256] = it
        }
    }

    private fun hash(source: MSWbResolvedAssetSource, pageId: String, graphicId: String?): HashResult {
        try {
            val digest = MessageDigest.getInstance(SHA_256)
            var byteSize = 0L
            source.file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    byteSize += read
                    // The check runs before the digest update. A file of exactly maxAssetBytes
                    // passes, while one byte more fails.
                    if (byteSize > maxAssetBytes) {
                        throw MSWbAssetException(
                            MSWbAssetErrorCode.ASSET_TOO_LARGE,
                            "Whiteboard asset exceeds the per-file size limit",
                            pageId = pageId,
                            graphicId = graphicId,
                            reference = source.sourceReference,
                        )
                    }
                    digest.update(buffer, 0, read)
                }
            }
            return HashResult(digest.digest().toHex(), byteSize)
        } catch (error: MSWbAssetException) {
            // Size errors are rethrown unchanged, so the catch below does not relabel them as read
            // failures.
            throw error
        } catch (error: Throwable) {
            // Any other throwable from reading or digesting becomes ASSET_READ_FAILED, with the
            // original kept as the cause.
            throw MSWbAssetException(
                MSWbAssetErrorCode.ASSET_READ_FAILED,
                "Failed to read whiteboard asset",
                pageId = pageId,
                graphicId = graphicId,
                reference = source.sourceReference,
                cause = error,
            )
        }
    }

    private fun rewriteGraphic(source: MSWbGraphicSnapshot, assetId: String): MSWbGraphicSnapshot {
        val payload = source.payload.toMutableMap()
        // Only the "p_url" key changes, and every other payload entry is kept.
        payload["p_url"] = ASSET_URI_PREFIX + assetId
        return source.copy(payload = payload.toMap())
    }

    private fun rewriteBackground(
        source: MSWbBackgroundSnapshot,
        assetId: String,
    ): MSWbBackgroundSnapshot {
        val payload = source.payload.toMutableMap()
        // Background payloads carry the reference under "p" rather than "p_url".
        payload["p"] = ASSET_URI_PREFIX + assetId
        return source.copy(payload = payload.toMap())
    }

    private fun missing(
        message: String,
        pageId: String? = null,
        graphicId: String? = null,
        reference: String? = null,
    ): Nothing = throw MSWbAssetException(
        code = MSWbAssetErrorCode.ASSET_MISSING,
        message = message,
        pageId = pageId,
        graphicId = graphicId,
        reference = reference,
    )

    /**
     * Each byte becomes two lowercase hex digits, for example -1 becomes "ff", so a 32-byte
     * SHA-256 digest yields 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private data class HashResult(
        val sha256: String,
        val byteSize: Long,
    )

    companion object {
        const val ASSET_URI_PREFIX = "wb-asset://"
        private const val SHA_256 = "SHA-256"
    }
}
