/*
 * Guards image additions on a whiteboard page. The page's own check decides whether more pictures
 * fit, selections are counted by picture type, and a localized toast reports the limit.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import com.gartanix.mswbframework.graphic.MSGraphic
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.R

object WhiteboardImageLimitHelper {
    fun canAddRuntimeNormalPics(page: MSPage?, additionalCount: Int): Boolean {
        // Without a page, no limit is applied.
        if (page == null) {
            return true
        }
        return page.canAddRuntimeNormalPics(additionalCount)
    }

    fun getSelectedPicCountForCopy(graphics: List<MSGraphic>?): Int {
        if (graphics.isNullOrEmpty()) {
            return 0
        }
        return graphics.count { it.type == MSGraphicType.TYPE_PIC }
    }

    fun showLimitReachedToast(context: Context?) {
        // A null context shows nothing, and the toast uses the application context.
        context ?: return
        Toaster.showToast(
            context.applicationContext,
            context.getString(R.string.whiteboard_image_limit_reached),
        )
    }
}
