/*
 * Captures backgrounds of the type it declares into a map.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.page.MSPageBgDrawable

internal interface MSWbBackgroundCaptureCodec {
    val type: Int

    fun capture(background: MSPageBgDrawable): Map<String, Any?>
}
