/*
 * Shows a centred toast with the import-failed string resource, meant to be run as a deferred
 * action.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.utils.Toaster

/** 弹「导入失败」Toast；fragment 未 attach 时静默忽略，避免 requireContext() 抛异常。 */
internal class ShowImportFailedToast(private val fragment: WhiteboardLocalFragment) {
    fun invoke() {
        if (!fragment.isAdded) return
        Toaster.showToastCenter(
            fragment.requireContext(),
            fragment.getString(R.string.external_image_import_failed),
        )
    }
}
