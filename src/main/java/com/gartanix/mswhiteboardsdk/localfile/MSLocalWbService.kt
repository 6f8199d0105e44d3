package com.gartanix.mswhiteboardsdk.localfile

import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent
import com.gartanix.mswhiteboardsdk.localfile.archive.MSWbArchiveCodec
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbAssetCollector
import com.gartanix.mswhiteboardsdk.localfile.asset.MSWbCaptureBundle
import com.gartanix.mswhiteboardsdk.localfile.capture.MSWbSnapshotCapturer
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import com.gartanix.mswhiteboardsdk.localfile.restore.MSWbSnapshotRestorer
import com.gartanix.mswhiteboardsdk.localfile.storage.MSWbArchiveContentSource
import java.io.File
import java.io.InputStream

/**
 * High-level local whiteboard file workflow facade.
 */
class MSLocalWbService(
    private val capturer: MSWbSnapshotCapturer = MSWbSnapshotCapturer(),
    private val assetCollector: MSWbAssetCollector = MSWbAssetCollector(),
    private val archiveCodec: MSWbArchiveCodec = MSWbArchiveCodec(),
    private val restorer: MSWbSnapshotRestorer = MSWbSnapshotRestorer()
) {
    /**
     * Captures board contents without collecting image assets. A null or blank
     * [documentId] falls back to the capturer's default.
     */
    @JvmOverloads
    fun capture(
        pageManager: MSPageManager,
        canvasWidth: Int,
        canvasHeight: Int,
        documentId: String? = null
    ): MSWbSnapshot = if (documentId.isNullOrBlank()) {
        capturer.capture(pageManager, canvasWidth, canvasHeight)
    } else {
        // Blank ids are filtered above, so only non-blank ids reach the capturer.
        capturer.capture(pageManager, canvasWidth, canvasHeight, documentId)
    }

    /**
     * Wraps a board-only snapshot as a `.wb` write source.
     */
    fun createWriteContent(snapshot: MSWbSnapshot): MSFileWriteContent =
        MSWbArchiveContentSource(snapshot, archiveCodec).asWriteContent()

    /**
     * Captures the board, then collects referenced image assets.
     */
    @JvmOverloads
    fun captureBundle(
        pageManager: MSPageManager,
        canvasWidth: Int,
        canvasHeight: Int,
        documentId: String? = null
    ): MSWbCaptureBundle =
        collectAssets(capture(pageManager, canvasWidth, canvasHeight, documentId), pageManager)

    /**
     * Collects the image assets referenced by a snapshot captured from the
     * given page manager.
     */
    fun collectAssets(
        snapshot: MSWbSnapshot,
        pageManager: MSPageManager
    ): MSWbCaptureBundle = assetCollector.collect(snapshot, pageManager)

    /**
     * Wraps a bundle with its assets as a `.wb` write source.
     */
    fun createWriteContent(bundle: MSWbCaptureBundle): MSFileWriteContent =
        MSWbArchiveContentSource(bundle, archiveCodec).asWriteContent()

    /**
     * Reads with no asset cache directory.
     */
    fun readSnapshot(input: InputStream): MSWbSnapshot = archiveCodec.read(input)

    /**
     * Reads a bundle, placing its assets under [assetCacheRoot].
     */
    fun readSnapshot(input: InputStream, assetCacheRoot: File): MSWbSnapshot =
        archiveCodec.read(input, assetCacheRoot)

    /**
     * Target size defaults to the snapshot's own canvas; maxPageCount defaults to 100, matching
     * open and the default archive maxPages.
     */
    @JvmOverloads
    fun restore(
        snapshot: MSWbSnapshot,
        targetCanvasWidth: Int = snapshot.canvas.width,
        targetCanvasHeight: Int = snapshot.canvas.height,
        maxPageCount: Int = 100,
        localUserInfo: MSUserInfo? = null
    ): MSPageManager = restorer.restore(
        snapshot,
        targetCanvasWidth,
        targetCanvasHeight,
        maxPageCount,
        localUserInfo
    )

    /**
     * Opens a `.wb` stream. When [assetCacheRoot] is supplied, assets are
     * read into it.
     */
    @JvmOverloads
    fun open(
        input: InputStream,
        assetCacheRoot: File? = null,
        targetCanvasWidth: Int? = null,
        targetCanvasHeight: Int? = null,
        maxPageCount: Int = 100,
        localUserInfo: MSUserInfo? = null
    ): MSWbOpenResult {
        // Exactly one null size is rejected before the stream is read; both null keeps the
        // snapshot's own canvas size.
        require((targetCanvasWidth == null) == (targetCanvasHeight == null)) {
            "Target canvas width and height must be supplied together"
        }
        // Asset files are written to disk only when a cache root is given.
        val snapshot = if (assetCacheRoot == null) {
            readSnapshot(input)
        } else {
            readSnapshot(input, assetCacheRoot)
        }
        // The check above guarantees height is non-null here; this branch lets restore's defaults
        // take the snapshot's canvas size.
        val restored = if (targetCanvasWidth == null) {
            // Named arguments skip both size parameters so their defaults apply.
            restore(snapshot, maxPageCount = maxPageCount, localUserInfo = localUserInfo)
        } else {
            restore(
                snapshot = snapshot,
                targetCanvasWidth = targetCanvasWidth,
                targetCanvasHeight = requireNotNull(targetCanvasHeight),
                maxPageCount = maxPageCount,
                localUserInfo = localUserInfo
            )
        }
        // The parsed snapshot is returned with the restored pages so callers still see its
        // original canvas size.
        return MSWbOpenResult(snapshot = snapshot, pageManager = restored)
    }
}
