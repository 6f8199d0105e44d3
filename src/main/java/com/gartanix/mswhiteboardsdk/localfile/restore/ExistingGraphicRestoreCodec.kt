/*
 * Adapts an existing graphic loader to the graphic restore codec contract by handing each payload
 * to its load4Remote call.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader

internal class ExistingGraphicRestoreCodec(
    override val type: Int,
    private val loader: MSGraphicLoader
) : MSWbGraphicRestoreCodec {
    override fun restore(payload: Map<String, Any?>): MSGraphic? {
        return loader.load4Remote(payload)
    }
}
