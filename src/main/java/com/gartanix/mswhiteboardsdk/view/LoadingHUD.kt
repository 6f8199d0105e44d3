/*
 * Overlay with a progress indicator, a message and a close button. It starts GONE; show sets the
 * text and makes it VISIBLE, and dismiss hides it again.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.gartanix.mswhiteboardsdk.R

class LoadingHUD @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val loadingIndicator: CircularProgressIndicator
    private val loadingText: TextView
    private val closeButton: Button

    init {
        // 加载布局
        val view = LayoutInflater.from(context).inflate(R.layout.view_loading_hud, this as ViewGroup, true)
        loadingIndicator = view.findViewById(R.id.loading_indicator)
        loadingText = view.findViewById(R.id.loading_text)
        closeButton = view.findViewById(R.id.close_button)

        // 默认隐藏
        visibility = GONE

        // 关闭按钮
        closeButton.setOnClickListener { dismiss() }
    }

    fun show(message: String = "Loading...") {
        loadingText.setText(message)
        visibility = VISIBLE
    }

    fun dismiss() {
        visibility = GONE
    }

    /**
     * Replaces the default dismiss listener, so a tap no longer hides the HUD unless the new
     * listener calls dismiss.
     */
    fun setOnCloseListener(listener: View.OnClickListener) {
        closeButton.setOnClickListener(listener)
    }
}
