/*
 * Turns one graphic type's payload map into a graphic, or null.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.graphic.MSGraphic

interface MSWbGraphicRestoreCodec {
    val type: Int
    fun restore(payload: Map<String, Any?>): MSGraphic?
}
