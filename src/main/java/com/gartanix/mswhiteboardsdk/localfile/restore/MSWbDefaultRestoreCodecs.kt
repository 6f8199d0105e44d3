/*
 * Builds the default graphic and background restore registries from loaders taken from a new
 * MSSimplePageLoader. Graphics cover MSLocalGraphicTypeCoverage.requiredTypes. Backgrounds cover
 * the types registered by the default capture codecs, so each background type that can be captured
 * has a matching restore codec.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

import com.gartanix.mswhiteboardsdk.localfile.codec.MSLocalGraphicTypeCoverage
import com.gartanix.mswhiteboardsdk.localfile.codec.MSWbDefaultCaptureCodecs
import com.gartanix.mswhiteboardsdk.paraser.page.MSSimplePageLoader

object MSWbDefaultRestoreCodecs {
    fun graphics(): MSWbGraphicRestoreCodecRegistry {
        val pageLoader = MSSimplePageLoader(null)
        // Building fails with IllegalArgumentException when any listed type has no loader or
        // appears twice, so a gap shows up when the registry is created rather than at restore
        // time.
        return MSWbGraphicRestoreCodecRegistry(
            MSLocalGraphicTypeCoverage.requiredTypes.map { type ->
                val loader = requireNotNull(pageLoader.getGraphicLoader(type)) {
                    "MSSimplePageLoader has no graphic loader for type $type"
                }
                ExistingGraphicRestoreCodec(type, loader)
            }
        )
    }

    fun backgrounds(): MSWbBackgroundRestoreCodecRegistry {
        val pageLoader = MSSimplePageLoader(null)
        return MSWbBackgroundRestoreCodecRegistry(
            MSWbDefaultCaptureCodecs.backgrounds().registeredTypes.map { type ->
                val loader = requireNotNull(pageLoader.getPageBgLoader(type)) {
                    "MSSimplePageLoader has no background loader for type $type"
                }
                ExistingBackgroundRestoreCodec(type, loader)
            }
        )
    }
}
