/*
 * Each save format carries its label's string resource id, which the save dialog shows for that
 * choice.
 */
package com.gartanix.mswhiteboardsdk.localfile.export

import androidx.annotation.StringRes
import com.gartanix.mswhiteboardsdk.R

/**
 * What a save writes: the `.wb` source, one PDF, or a folder of PNG pages.
 */
enum class LocalWhiteboardSaveType(@StringRes val labelRes: Int) {
    SOURCE(R.string.local_save_type_source),
    PDF(R.string.local_save_type_pdf),
    IMAGE(R.string.local_save_type_image)
}
