/*
 * Each save action holds its button label as a string resource id, so adding a value needs a
 * matching string resource.
 */
package com.gartanix.mswhiteboardsdk.localfile.export

import androidx.annotation.StringRes
import com.gartanix.mswhiteboardsdk.R

/**
 * What follows a successful save; it also names the dialog's save button.
 */
enum class LocalWhiteboardSaveAction(@StringRes val buttonTextRes: Int) {
    SAVE(R.string.local_save_action_save),
    SAVE_AND_EXIT(R.string.local_save_action_save_and_exit),
    SAVE_AND_OPEN(R.string.local_save_action_save_and_open)
}
