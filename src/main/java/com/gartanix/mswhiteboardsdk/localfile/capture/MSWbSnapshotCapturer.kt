/*
 * Builds an immutable whiteboard snapshot from a page manager by walking every page and, within
 * each page, every graphic that passes the availability filter. Page IDs, and graphic IDs within a
 * page, are validated as they are visited, and the first blank or repeated ID throws
 * MSWbCaptureException, so a snapshot is either complete or not returned at all. Graphic and
 * background payloads are delegated to the codec registries. Graphic and viewport matrices are
 * flattened into scale, skew and canvas-relative translation values. The document ID and capture
 * time come from injectable factories, so tests can fix them.
 */
package com.gartanix.mswhiteboardsdk.localfile.capture

import android.graphics.Matrix
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.localfile.codec.MSWbBackgroundCaptureCodecRegistry
import com.gartanix.mswhiteboardsdk.localfile.codec.MSWbDefaultCaptureCodecs
import com.gartanix.mswhiteboardsdk.localfile.codec.MSWbGraphicCaptureCodecRegistry
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbBackgroundSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbCanvasSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicTransformSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbPageSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbViewportSnapshot
import java.util.UUID

/**
 * Captures a whiteboard snapshot from the current in-memory page and graphic state.
 */
class MSWbSnapshotCapturer internal constructor(
    internal val graphicCodecs: MSWbGraphicCaptureCodecRegistry = MSWbDefaultCaptureCodecs.graphics(),
    private val backgroundCodecs: MSWbBackgroundCaptureCodecRegistry = MSWbDefaultCaptureCodecs.backgrounds(),
    private val documentIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val clock: () -> Long = System::currentTimeMillis
) {

    // Validates the board first, then captures pages in their manager order; canvasWidth and
    // canvasHeight are recorded and also used to turn pixel translations into ratios.
    fun capture(
        pageManager: MSPageManager,
        canvasWidth: Int,
        canvasHeight: Int,
        documentId: String = documentIdFactory()
    ): MSWbSnapshot {
        // The pages are read once into a list, so the bounds check and the page mapping below work
        // on the same pages.
        val pages = pageManager.pages.toList()
        if (pages.isEmpty()) {
            throw MSWbCaptureException(MSWbCaptureErrorCode.INVALID_BOARD, "Whiteboard has no pages")
        }
        // The active index must fall in 0 until pages.size; for example, with 3 pages, index 3 or
        // -1 is rejected.
        if (pageManager.activePageIndex !in pages.indices) {
            throw MSWbCaptureException(
                MSWbCaptureErrorCode.INVALID_BOARD,
                "Active page index is out of bounds"
            )
        }
        // One set is shared by every capturePage call, so page IDs must be unique across the whole
        // board, not just adjacent pages.
        val seenPageIds = HashSet<String>(pages.size)
        return MSWbSnapshot(
            documentId = documentId,
            capturedAtEpochMillis = clock(),
            canvas = MSWbCanvasSnapshot(canvasWidth, canvasHeight),
            activePageIndex = pageManager.activePageIndex,
            pages = pages.map { capturePage(it, seenPageIds, canvasWidth, canvasHeight) }
        )
    }

    private fun capturePage(
        page: MSPage,
        seenPageIds: MutableSet<String>,
        canvasWidth: Int,
        canvasHeight: Int
    ): MSWbPageSnapshot {
        // A null ID and a whitespace-only ID are both rejected as INVALID_PAGE.
        val pageId = page.id
            ?.takeIf(String::isNotBlank)
            ?: throw MSWbCaptureException(MSWbCaptureErrorCode.INVALID_PAGE, "Page ID cannot be blank")
        if (!seenPageIds.add(pageId)) {
            throw MSWbCaptureException(MSWbCaptureErrorCode.DUPLICATE_PAGE_ID, "Duplicate page ID $pageId", pageId)
        }

        // Graphic IDs are only checked within one page, so the same graphic ID on two different
        // pages is accepted.
        val seenGraphicIds = HashSet<String>()
        // Graphics that fail any of the four flags are skipped without error, and their IDs take
        // no part in the duplicate check; the sequence is lazy, so these checks and any exceptions
        // happen during toList.
        val graphics = page.graphicManager.graphics
            .asSequence()
            .filter { it.isAvailable && !it.isReleased && it.isGrapicOK && !it.isOverlayResident }
            .map { graphic ->
                val graphicId = graphic.id?.takeIf(String::isNotBlank) ?: throw MSWbCaptureException(
                    MSWbCaptureErrorCode.INVALID_GRAPHIC,
                    "Graphic ID cannot be blank", pageId, graphicType = graphic.type
                )
                if (!seenGraphicIds.add(graphicId)) {
                    throw MSWbCaptureException(
                        MSWbCaptureErrorCode.DUPLICATE_GRAPHIC_ID,
                        "Duplicate graphic ID $graphicId",
                        pageId,
                        graphicId,
                        graphic.type
                    )
                }
                // A blank parent ID is stored as null, and the transform is null when the graphic
                // has no matrix.
                MSWbGraphicSnapshot(
                    id = graphicId,
                    type = graphic.type,
                    layer = graphic.layer,
                    index = graphic.index,
                    parentGraphicId = graphic.parentGraphicId?.takeIf(String::isNotBlank),
                    payload = graphicCodecs.capture(graphic),
                    transform = captureGraphicTransform(graphic.transformMatrix, canvasWidth, canvasHeight)
                )
            }
            .toList()

        return MSWbPageSnapshot(
            id = pageId,
            maxBitmapMemoryBytes = page.maxBitmapMemSize,
            currentBitmapMemoryBytes = page.currentBitmapMemSize,
            background = page.background?.let { background ->
                MSWbBackgroundSnapshot(
                    type = background.type,
                    payload = backgroundCodecs.capture(background)
                )
            },
            graphics = graphics,
            viewport = captureViewport(page, canvasWidth, canvasHeight)
        )
    }

    // Returns null for a missing matrix; otherwise translation is stored as a fraction of the
    // canvas, e.g. MTRANS_X of 540 on a 1080-wide canvas becomes 0.5.
    internal fun captureGraphicTransform(
        matrix: Matrix?,
        canvasWidth: Int,
        canvasHeight: Int
    ): MSWbGraphicTransformSnapshot? {
        if (matrix == null) {
            return null
        }
        // getValues fills the nine 3x3 entries, which are then picked out by the Matrix index
        // constants.
        val values = FloatArray(9)
        matrix.getValues(values)
        return MSWbGraphicTransformSnapshot(
            scaleX = values[Matrix.MSCALE_X],
            scaleY = values[Matrix.MSCALE_Y],
            skewX = values[Matrix.MSKEW_X],
            skewY = values[Matrix.MSKEW_Y],
            translationXRatio = values[Matrix.MTRANS_X] / canvasWidth,
            translationYRatio = values[Matrix.MTRANS_Y] / canvasHeight
        )
    }

    // Uses the same ratio scheme as graphic transforms for the viewport matrix, while also storing
    // the page's currentScale next to the matrix's own scale values.
    private fun captureViewport(page: MSPage, canvasWidth: Int, canvasHeight: Int): MSWbViewportSnapshot {
        val values = FloatArray(9)
        page.viewportTransformMatrix.getValues(values)
        return MSWbViewportSnapshot(
            currentScale = page.currentScale,
            scaleX = values[Matrix.MSCALE_X],
            skewX = values[Matrix.MSKEW_X],
            skewY = values[Matrix.MSKEW_Y],
            scaleY = values[Matrix.MSCALE_Y],
            translationXRatio = values[Matrix.MTRANS_X] / canvasWidth,
            translationYRatio = values[Matrix.MTRANS_Y] / canvasHeight
        )
    }
}
