/*
 * Adapts an existing page background loader to the background restore codec contract by passing
 * each payload straight to its load call.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgLoader

internal class ExistingBackgroundRestoreCodec(
    override val type: Int,
    private val loader: MSPageBgLoader
) : MSWbBackgroundRestoreCodec {
    override fun restore(payload: Map<String, Any?>): MSPageBgDrawable? {
        return loader.load(payload)
    }
}
