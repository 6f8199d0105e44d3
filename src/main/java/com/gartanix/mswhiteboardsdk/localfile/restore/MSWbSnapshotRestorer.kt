/*
 * Rebuilds a live MSPageManager from an MSWbSnapshot, scaled to a target canvas size. restore
 * first checks its arguments and checks that a codec exists for every background and graphic type.
 * It then creates pages in snapshot order, applies each page's viewport and background, and
 * decodes each graphic through the registry, remapping its transform and resetting runtime flags
 * before adding it. Picture graphics get a load listener that requests a page redraw. After the
 * checks pass, any failure releases the partly built manager and is rethrown as
 * MSWbRestoreException.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import android.graphics.Matrix
import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicPic
import com.gartanix.mswbframework.graphic.PicLoadListener
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbGraphicSnapshot
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

/**
 * Both registries default to MSWbDefaultRestoreCodecs, so callers pass their own only to add or
 * replace codecs.
 */
class MSWbSnapshotRestorer(
    private val graphicCodecs: MSWbGraphicRestoreCodecRegistry = MSWbDefaultRestoreCodecs.graphics(),
    private val backgroundCodecs: MSWbBackgroundRestoreCodecRegistry = MSWbDefaultRestoreCodecs.backgrounds(),
) {
    fun restore(
        snapshot: MSWbSnapshot,
        targetCanvasWidth: Int = snapshot.canvas.width,
        targetCanvasHeight: Int = snapshot.canvas.height,
        maxPageCount: Int = 100,
        localUserInfo: MSUserInfo? = null,
    ): MSPageManager {
        // These require checks and validateCoverage run before the manager exists, so a failure
        // here leaves nothing to release; require throws IllegalArgumentException, not
        // MSWbRestoreException.
        require(targetCanvasWidth > 0 && targetCanvasHeight > 0) { "Target canvas size must be positive" }
        require(maxPageCount >= snapshot.pages.size) { "Maximum page count cannot be smaller than the restored page count" }
        validateCoverage(snapshot)

        val pageManager = MSPageManager()
        pageManager.setPageSize(targetCanvasWidth, targetCanvasHeight)
        pageManager.setMaxPageCount(maxPageCount)
        // The manager's per-page bitmap limit is the largest page limit in the snapshot; an empty
        // page list yields 0L.
        pageManager.setMaxPerPageBitmapSize(snapshot.pages.maxOfOrNull { it.maxBitmapMemoryBytes } ?: 0L)

        try {
            snapshot.pages.forEach { pageSnapshot ->
                val page = pageManager.generatePage()
                    ?: throw MSWbRestoreException(
                        code = MSWbRestoreErrorCode.PAGE_CREATION_FAILED,
                        message = "Failed to create page ${pageSnapshot.id}",
                        pageId = pageSnapshot.id,
                    )
                // Pages are generated in snapshot list order, so page order follows the snapshot
                // and not the ids.
                page.setId(pageSnapshot.id)
                page.setMaxBitmapMemSize(pageSnapshot.maxBitmapMemoryBytes)
                page.setCurrentBitmapMemSize(pageSnapshot.currentBitmapMemoryBytes)
                pageSnapshot.viewport?.let { viewport ->
                    val matrix = Matrix().apply {
                        // Values follow android.graphics.Matrix order (scaleX, skewX, transX,
                        // skewY, scaleY, transY, then perspective 0, 0, 1); translations are
                        // stored as canvas ratios, e.g. 0.25 × a 1920-wide target gives 480 px.
                        setValues(floatArrayOf(
                            viewport.scaleX,
                            viewport.skewX,
                            viewport.translationXRatio * targetCanvasWidth,
                            viewport.skewY,
                            viewport.scaleY,
                            viewport.translationYRatio * targetCanvasHeight,
                            0f,
                            0f,
                            1f,
                        ))
                    }
                    page.restoreViewportTransform(matrix, viewport.currentScale)
                }
                pageSnapshot.background?.let { background ->
                    val drawable = backgroundCodecs.restore(background.type, background.payload)
                    // When the codec returned a path drawable and payload entry "p" is a non-blank
                    // string, it becomes the bitmap path; otherwise the drawable is kept as the
                    // codec built it.
                    if (drawable is MSPagePathBitmapDrawable) {
                        (background.payload["p"] as? String)
                            ?.takeIf { it.isNotBlank() }
                            ?.let(drawable::setBitmapPath)
                    }
                    page.background = drawable
                }
                pageSnapshot.graphics.forEach { graphicSnapshot ->
                    val graphic = try {
                        // Codec errors are rethrown with the same code plus page, graphic id and
                        // type added; other exception types fall to the outer Throwable catch and
                        // become RESTORE_FAILED.
                        graphicCodecs.restore(graphicSnapshot.type, graphicSnapshot.payload)
                    } catch (error: MSWbRestoreException) {
                        throw MSWbRestoreException(
                            code = error.code,
                            message = error.message ?: "Failed to restore graphic",
                            pageId = pageSnapshot.id,
                            graphicId = graphicSnapshot.id,
                            graphicType = graphicSnapshot.type,
                            cause = error,
                        )
                    }
                    // Runs after decoding because it reads the transformMatrix the codec may have
                    // set.
                    restoreGraphicTransform(
                        graphic = graphic,
                        snapshot = graphicSnapshot,
                        sourceCanvasWidth = snapshot.canvas.width,
                        sourceCanvasHeight = snapshot.canvas.height,
                        targetCanvasWidth = targetCanvasWidth,
                        targetCanvasHeight = targetCanvasHeight,
                    )
                    graphic.setId(graphicSnapshot.id)
                    graphic.setLayer(graphicSnapshot.layer)
                    graphic.setIndex(graphicSnapshot.index)
                    // A null parent id is stored as an empty string.
                    graphic.setParentGraphicId(graphicSnapshot.parentGraphicId.orEmpty())
                    // These three flags are always reset to false, whatever the restored graphic
                    // carried.
                    graphic.setSelected(false)
                    graphic.setOperationRunning(false)
                    graphic.setOverlayResident(false)
                    // With no localUserInfo, each graphic keeps whatever user info its codec
                    // assigned.
                    localUserInfo?.let { graphic.userInfo = it.clone() }
                    // The load listener is attached before the graphic is added to the page.
                    prepareRestoredPicture(graphic, page)
                    page.graphicManager.addGraphic(graphic)
                }
                // Undo and redo are turned off on each page once all its graphics are added.
                page.undoEnable = false
                page.redoEnable = false
            }
            // Set only after every page exists; this method does not range-check the index.
            pageManager.activePageIndex = snapshot.activePageIndex
            return pageManager
        } catch (error: MSWbRestoreException) {
            // runCatching keeps a failure in release from replacing the error being rethrown.
            runCatching { pageManager.release() }
            throw error
        } catch (error: Throwable) {
            runCatching { pageManager.release() }
            throw MSWbRestoreException(
                code = MSWbRestoreErrorCode.RESTORE_FAILED,
                message = "Failed to build whiteboard pages",
                cause = error,
            )
        }
    }

    private fun restoreGraphicTransform(
        graphic: MSGraphic,
        snapshot: MSWbGraphicSnapshot,
        sourceCanvasWidth: Int,
        sourceCanvasHeight: Int,
        targetCanvasWidth: Int,
        targetCanvasHeight: Int,
    ) {
        // These are the absolute values the codec left on the graphic, passed to the mapper as a
        // fallback; null when no matrix was set.
        val legacyValues = graphic.transformMatrix?.let { matrix ->
            FloatArray(9).also(matrix::getValues)
        }
        // A null result means nothing to apply, and the graphic keeps its decoded matrices.
        val resolved = MSWbGraphicTransformMapper.resolve(
            snapshot = snapshot.transform,
            legacyAbsoluteValues = legacyValues,
            sourceCanvasWidth = sourceCanvasWidth,
            sourceCanvasHeight = sourceCanvasHeight,
            targetCanvasWidth = targetCanvasWidth,
            targetCanvasHeight = targetCanvasHeight,
        ) ?: return
        val relative = Matrix()
        relative.setValues(resolved.relativeValues)
        graphic.relativeMatrix = relative
        val absolute = Matrix()
        absolute.setValues(resolved.absoluteValues)
        graphic.transformMatrix = absolute
        // Both matrices are assigned before transformEnd, so it sees the final relative and
        // absolute values.
        graphic.transformEnd()
    }

    private fun prepareRestoredPicture(graphic: MSGraphic, page: MSPage) {
        // Only MSGraphicPic instances get a listener; every other graphic passes through
        // unchanged.
        if (graphic !is MSGraphicPic) return
        graphic.addPicLoadListener(object : PicLoadListener {
            override fun onPicLoadSuccess(msGraphic: MSGraphic) {
                (msGraphic as? MSGraphicPic)?.setBitmapReady(true)
                // The listener captures this page and redraws it only when a drawer is attached at
                // load time.
                page.drawer?.requestDraw(
                    MSSimpleDrawerMsg(
                        MSWBDrawerMessageType.REDRAW,
                        page,
                    ),
                )
            }

            // Failed and removed loads are ignored, so the bitmap is not marked ready and no
            // redraw is requested.
            override fun onPicLoadFailed(msGraphic: MSGraphic, failResultString: String) = Unit
            override fun onPicLoadRemoved(msGraphic: MSGraphic) = Unit
        })
    }

    private fun validateCoverage(snapshot: MSWbSnapshot) {
        // Pages are checked in order, and each page's background is checked before its graphics;
        // the first missing codec throws.
        snapshot.pages.forEach { page ->
            page.background?.let { background ->
                if (!backgroundCodecs.supports(background.type)) {
                    // Throwing here, before any page is built, means a snapshot is either fully
                    // supported or rejected up front.
                    throw MSWbRestoreException(
                        code = MSWbRestoreErrorCode.UNSUPPORTED_BACKGROUND_TYPE,
                        message = "No local restore codec for background type ${background.type}",
                        pageId = page.id,
                    )
                }
            }
            page.graphics.forEach { graphic ->
                if (!graphicCodecs.supports(graphic.type)) {
                    // Graphic errors carry the page id, graphic id and numeric type so the caller
                    // can report which element failed.
                    throw MSWbRestoreException(
                        code = MSWbRestoreErrorCode.UNSUPPORTED_GRAPHIC_TYPE,
                        message = "No local restore codec for graphic type ${graphic.type}",
                        pageId = page.id,
                        graphicId = graphic.id,
                        graphicType = graphic.type,
                    )
                }
            }
        }
    }
}
