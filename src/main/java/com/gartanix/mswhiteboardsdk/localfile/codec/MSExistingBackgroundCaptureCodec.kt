/*
 * Adapts an MSPageBgSaver into a capture codec for one background type, returning whatever map the
 * saver builds for each background.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgSaver

internal class MSExistingBackgroundCaptureCodec(
    override val type: Int,
    private val saver: MSPageBgSaver
) : MSWbBackgroundCaptureCodec {

    override fun capture(background: MSPageBgDrawable): Map<String, Any> = saver.save(background)
}
