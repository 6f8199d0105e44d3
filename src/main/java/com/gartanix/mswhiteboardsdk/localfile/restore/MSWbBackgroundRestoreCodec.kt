/*
 * Turns one background type's payload map into a drawable, or null.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswbframework.page.MSPageBgDrawable

interface MSWbBackgroundRestoreCodec {
    val type: Int
    fun restore(payload: Map<String, Any?>): MSPageBgDrawable?
}
