/*
 * Shows a fixed-size centered notice from the layout dialog_ai_region_unavailable, sized from
 * xm485 by xm236. Close and confirm both only dismiss it, and they are looked up as plain View, so
 * either id may be any view type.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.view.View
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R

class AiRegionUnavailableDialog(context: Context) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.dialog_ai_region_unavailable

    override fun onCreate() {
        super.onCreate()
        findViewById<View>(R.id.tv_close).setOnClickListener { dismiss() }
        findViewById<View>(R.id.btn_confirm).setOnClickListener { dismiss() }
    }

    override fun getPopupWidth(): Int = context.resources.getDimension(R.dimen.xm485).toInt()

    override fun getPopupHeight(): Int = context.resources.getDimension(R.dimen.xm236).toInt()
}
