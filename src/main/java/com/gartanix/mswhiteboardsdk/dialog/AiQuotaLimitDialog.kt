/*
 * Shows a fixed-size centered notice for the AI picture quota limit, sized from xm485 by xm235.
 * Both the close text and the confirm button only dismiss it, so any reaction to closing must come
 * through the base popup's own callbacks.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R

class AiQuotaLimitDialog(context: Context) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.dialog_ai_quota_limit

    override fun onCreate() {
        super.onCreate()
        findViewById<TextView>(R.id.tv_close).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener { dismiss() }
    }

    override fun getPopupWidth(): Int = context.resources.getDimension(R.dimen.xm485).toInt()

    override fun getPopupHeight(): Int = context.resources.getDimension(R.dimen.xm235).toInt()
}
