/*
 * Lists, for each whiteboard graphic type, which tools produce it and whether local snapshots
 * reuse an existing saver/loader. It then derives type sets from that list. Every entry here is
 * built through reused, so each carries REUSED_EXISTING_CODEC with its note.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.graphic.MSGraphicType

internal object MSLocalGraphicTypeCoverage {
    /**
     * Each type appears once. The quadrilateral entry stands for three tools because all of them
     * produce the same graphic type.
     */
    val entries: List<MSWbGraphicTypeCoverage> = listOf(
        reused(MSGraphicType.TYPE_TRACE, "pen and marker", "Existing trace saver/loader"),
        reused(MSGraphicType.TYPE_LINE, "line tool and ruler", "Existing line saver/loader"),
        reused(MSGraphicType.TYPE_ARC, "compass", "Existing arc saver/loader"),
        reused(MSGraphicType.TYPE_ARROWLINE, "arrow line tool", "Existing arrow saver/loader"),
        reused(MSGraphicType.TYPE_CIRCLE, "shape tool and recognition", "Existing circle saver/loader"),
        reused(MSGraphicType.TYPE_TRIANGLE, "shape tool and recognition", "Existing triangle saver/loader"),
        reused(
            MSGraphicType.TYPE_QUADRILATERAL,
            "rectangle, parallelogram and rhombus tools",
            "All three tools create MSGraphicQuadrilateral"
        ),
        reused(MSGraphicType.TYPE_HEXAGON, "shape tool", "Existing hexagon saver/loader"),
        reused(MSGraphicType.TYPE_PENTAGON, "shape tool", "Existing pentagon saver/loader"),
        reused(MSGraphicType.TYPE_CAPSULERECT, "shape tool", "Existing capsule saver/loader"),
        reused(MSGraphicType.TYPE_POLYLINE, "shape recognition", "Existing polyline saver/loader"),
        reused(MSGraphicType.TYPE_TEXT, "text recognition", "Existing text saver/loader"),
        reused(MSGraphicType.TYPE_PIC, "image and AI image", "Asset and geometry fields need audit"),
        reused(MSGraphicType.TYPE_POLYGON, "shape recognition", "Normalized polygon vertex saver/loader"),
        reused(
            MSGraphicType.TYPE_ELLIPSE,
            "shape recognition",
            "Normalized center, radii and rotation saver/loader"
        )
    )

    /**
     * Object properties initialize in declaration order, so this and knownMissingTypes must stay
     * after entries. Repeated types collapse into one element of the set.
     */
    val requiredTypes: Set<Int> = entries.map { it.type }.toSet()
    /**
     * Keeps the types of entries whose status is SNAPSHOT_CODEC_REQUIRED.
     */
    val knownMissingTypes: Set<Int> = entries
        .filter { it.status == MSWbCodecCoverageStatus.SNAPSHOT_CODEC_REQUIRED }
        .map { it.type }
        .toSet()

    /**
     * Builds an entry marked REUSED_EXISTING_CODEC. Here source names the producing tools, and
     * note describes the codec detail.
     */
    private fun reused(type: Int, source: String, note: String) = MSWbGraphicTypeCoverage(
        type = type,
        source = source,
        status = MSWbCodecCoverageStatus.REUSED_EXISTING_CODEC,
        note = note
    )

    private fun missing(type: Int, source: String, note: String) = MSWbGraphicTypeCoverage(
        type = type,
        source = source,
        status = MSWbCodecCoverageStatus.SNAPSHOT_CODEC_REQUIRED,
        note = note
    )
}
