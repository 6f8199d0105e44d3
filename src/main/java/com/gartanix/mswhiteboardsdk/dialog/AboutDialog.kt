/*
 * Shows the about popup with a version label and a tap counter on the logo. setVersionString must
 * run after onCreate, because versionTV is lateinit and bound only there. It appends a marker
 * taken from UpdateCenter's current state. Five logo taps within one 1.5 second window turn on
 * HandDrawImageGenerator's AI picture quota bypass for the current lifecycle. Dismissal is
 * reported to the optional DialogListener.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.manager.UpdateCenter
import com.gartanix.mswhiteboardsdk.manager.UpgradeState
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageGenerator
import com.gartanix.mswhiteboardsdk.popup.DialogListener

class AboutDialog(
    context: Context,
) : CenterPopupView(context) {

    companion object {
        private const val TAG = "AboutDialog"
        private const val LOGO_CLICK_THRESHOLD = 5
        private const val LOGO_CLICK_WINDOW_MS = 1500L
    }

    private var delegate: DialogListener? = null
    private lateinit var versionTV: TextView
    private var logoClickCount = 0
    private var firstLogoClickAt = 0L

    fun setDelegate(delegate: DialogListener) {
        this.delegate = delegate
    }

    override fun onCreate() {
        super.onCreate()
        versionTV = findViewById(R.id.tv_version)
        initLogoBackdoor()
    }

    // 在时间窗口内连续点击 logo 达到阈值次数时，解除本次生命周期的 AI 生图额度限制
    private fun initLogoBackdoor() {
        findViewById<ImageView>(R.id.iv_logo)?.setOnClickListener {
            val now = SystemClock.elapsedRealtime()
            // The window is measured from the first tap. A tap more than 1500 ms after
            // firstLogoClickAt restarts the count, so taps at 0, 300, 600, 900 and 1200 ms reach
            // five, while a fifth tap at 1600 ms starts over at one.
            if (now - firstLogoClickAt > LOGO_CLICK_WINDOW_MS) {
                firstLogoClickAt = now
                logoClickCount = 0
            }

            logoClickCount++
            if (logoClickCount >= LOGO_CLICK_THRESHOLD) {
                HandDrawImageGenerator.setAiCreatePicQuotaLimitBypassedForCurrentLifecycle(true)
                Log.i(TAG, "AI create pic quota limit bypass enabled by about logo backdoor")
                // Clearing both counters means five more taps in a fresh window are needed to
                // trigger it again, and nothing here turns the bypass back off.
                logoClickCount = 0
                firstLogoClickAt = 0L
            }
        }
    }

    fun setVersionString(versionString: String) {
        val currentUpdateState = UpdateCenter.currentState
        // HAS_UPDATE appends an asterisk and LATEST appends L. Any other state, or a null current
        // state, appends nothing, so version 1.2 shows as 1.2*, 1.2L or 1.2.
        val extraString = when {
            currentUpdateState?.state == UpgradeState.HAS_UPDATE -> "*"
            currentUpdateState?.state == UpgradeState.LATEST -> "L"
            else -> ""
        }
        versionTV.text = "$versionString$extraString"
    }

    override fun getImplLayoutId(): Int = R.layout.dialog_about

    override fun getPopupWidth(): Int = context.resources.getDimension(R.dimen.xm370).toInt()
    override fun getPopupHeight(): Int = context.resources.getDimension(R.dimen.xm448).toInt()

    override fun onDismiss() {
        super.onDismiss()
        delegate?.onPopupDismissed()
    }
}
