/*
 * Item types for a background list: a fetched picture, a custom picture, or the single Add entry.
 */
package com.gartanix.mswhiteboardsdk.popup

import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import com.gartanix.mswhiteboardsdk.api.WhiteboardBGPicModel

sealed class BgItem {
    data class Normal(val model: WhiteboardBGPicModel) : BgItem()
    data class Custom(val model: CustomWhiteboardBGPicModel) : BgItem()
    object Add : BgItem()
}
