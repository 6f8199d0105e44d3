/*
 * Builds the built-in capture codec registries used for local snapshots, one for whiteboard
 * graphics and one for page backgrounds. Each entry pairs a type constant with an existing saver
 * wrapped in MSExistingGraphicCaptureCodec or MSExistingBackgroundCaptureCodec. Every saver here
 * is constructed with null as its only argument. The graphic registry indexes its codecs by type,
 * so a graphic whose type is missing from the list below does not fail when the registry is built.
 * Instead it fails later, when MSWbGraphicCaptureCodecRegistry.capture throws
 * UNSUPPORTED_GRAPHIC_TYPE. Both functions build a fresh registry and fresh saver instances on
 * every call, so nothing is shared between callers or between calls.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.bg.WBBgType
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.page.MSPageBgType
import com.gartanix.mswhiteboardsdk.paraser.graphic.arc.MSGraphicArcSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.arrowline.MSGraphicArrowLineSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect.MSGraphicCapsuleRectSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.circle.MSGraphicCircleSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.ellipse.MSGraphicEllipseSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.hexagon.MSGraphicHexagonSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.line.MSGraphicLineSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.pentagon.MSGraphicPentagonSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.pic.MSGraphicPicSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.polygon.MSGraphicPolygonSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.polyline.MSGraphicPolylineSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.rect.MSGraphicQuadrilateralSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.text.MSGraphicTextSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.trace.MSGraphicTraceSaver
import com.gartanix.mswhiteboardsdk.paraser.graphic.triangle.MSGraphicTriangleSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSCoordinateGridDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSDotDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEmptyDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSEnglishDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSFourLineStaffDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDenseDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSGridDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSHorizontalStripesDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSMizigeWithBoxDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPagePathBitmapDrawableSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTianzigeDrawableBgSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSTransparentDrawableSaver
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSVerticalStripesDrawableBgSaver

/**
 * Holds no state and caches nothing, so each call to graphics or backgrounds repeats the whole
 * construction. A caller capturing many graphics can keep one returned registry and reuse it
 * rather than rebuilding it per item.
 */
internal object MSWbDefaultCaptureCodecs {

    /**
     * Registers fifteen graphic types, one codec each: trace, line, arc, arrow line, circle,
     * triangle, quadrilateral, hexagon, pentagon, capsule rect, polyline, text, pic, polygon and
     * ellipse. Each type appears once in this list. The returned registry's registeredTypes
     * therefore holds these fifteen values, and supports answers true only for them. A new shape
     * needs its type and saver added here. Otherwise supports returns false for it, and capturing
     * a graphic of that type throws UNSUPPORTED_GRAPHIC_TYPE carrying the graphic's id and type.
     */
    fun graphics(): MSWbGraphicCaptureCodecRegistry =
        MSWbGraphicCaptureCodecRegistry(
            listOf(
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_TRACE, MSGraphicTraceSaver(null)),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_LINE, MSGraphicLineSaver(null)),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_ARC, MSGraphicArcSaver(null)),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_ARROWLINE,
                    MSGraphicArrowLineSaver(null),
                ),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_CIRCLE, MSGraphicCircleSaver(null)),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_TRIANGLE,
                    MSGraphicTriangleSaver(null),
                ),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_QUADRILATERAL,
                    MSGraphicQuadrilateralSaver(null),
                ),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_HEXAGON, MSGraphicHexagonSaver(null)),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_PENTAGON,
                    MSGraphicPentagonSaver(null),
                ),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_CAPSULERECT,
                    MSGraphicCapsuleRectSaver(null),
                ),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_POLYLINE,
                    MSGraphicPolylineSaver(null),
                ),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_TEXT, MSGraphicTextSaver(null)),
                MSExistingGraphicCaptureCodec(MSGraphicType.TYPE_PIC, MSGraphicPicSaver(null)),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_POLYGON,
                    MSGraphicPolygonSaver(null),
                ),
                MSExistingGraphicCaptureCodec(
                    MSGraphicType.TYPE_ELLIPSE,
                    MSGraphicEllipseSaver(null),
                ),
            ),
        )

    /**
     * Registers fourteen background entries, each pairing one type constant with one saver.
     * Thirteen are keyed by WBBgType constants. The path-bitmap entry is keyed by
     * MSPageBgType.PATHBITMAP_BG instead, so that background is looked up by the page background
     * type value rather than by a WBBgType value. NONE_TYPE and EMPTY_TYPE are separate entries
     * with separate savers. NONE_TYPE maps to the transparent saver, and EMPTY_TYPE maps to the
     * empty background saver.
     */
    fun backgrounds(): MSWbBackgroundCaptureCodecRegistry =
        MSWbBackgroundCaptureCodecRegistry(
            listOf(
                MSExistingBackgroundCaptureCodec(WBBgType.DOT_TYPE, MSDotDrawableBgSaver(null)),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.NONE_TYPE,
                    MSTransparentDrawableSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    MSPageBgType.PATHBITMAP_BG,
                    MSPagePathBitmapDrawableSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.STAFF_TYPE,
                    MSFourLineStaffDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.HORIZONTAL_STRIPES_TYPE,
                    MSHorizontalStripesDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.VERTICAL_STRIPES_TYPE,
                    MSVerticalStripesDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.GRIDLINE_DENSE_TYPE,
                    MSGridDenseDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.GRIDLINE_TYPE,
                    MSGridDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.TIANZHI_TYPE,
                    MSTianzigeDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.CARTESIAN_PLANE_TYPE,
                    MSCoordinateGridDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.FOUR_LINE_THREE_GRID_TYPE,
                    MSEnglishDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.MIZI_BOX_GRID_TYPE,
                    MSMizigeWithBoxDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.MIZI_GRID_TYPE,
                    MSMizigeDrawableBgSaver(null),
                ),
                MSExistingBackgroundCaptureCodec(
                    WBBgType.EMPTY_TYPE,
                    MSEmptyDrawableBgSaver(null),
                ),
            ),
        )
}
