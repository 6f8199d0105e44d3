/*
 * Floats a zoom-percentage badge over an activity. The init block builds a full-size,
 * non-clickable FrameLayout with a rounded TextView near the bottom center, and adds it to the
 * activity's fl_parent view, so fl_parent must already be in the layout. showScale updates the
 * text, makes the overlay visible and restarts a 2-second main-thread timer whose hide step fades
 * it out. release cancels pending tasks and detaches the overlay from its parent.
 */
package com.gartanix.mswhiteboardsdk.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswhiteboardsdk.R

/**
 * 在 Activity 层级添加浮动比例显示 View，置于 fl_parent。
 */
class ScaleOverlayView(private val activity: Activity) {

    /**
     * Bound to the main looper, so the hide step and its animation run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }

    private val container: FrameLayout
    private val textView: TextView

    init {
        val rootView = activity.findViewById<ViewGroup>(R.id.fl_parent)

        container = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The layer is neither clickable nor focusable, so this full-screen layer leaves
            // touches to the views beneath it.
            isClickable = false
            isFocusable = false
            // Starts hidden and takes no layout space until the first showScale.
            visibility = View.GONE
        }

        textView = TextView(activity).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(32, 16, 32, 16)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = 24f
                setColor(Color.parseColor("#CC000000"))
            }
        }

        val tvParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = appContext.resources.getDimension(R.dimen.xm100).toInt()
        }

        container.addView(textView, tvParams)
        rootView.addView(container)
    }

    fun showScale(scale: Float) {
        // Shown as a truncated percentage: 1.256 gives 125%, and 0.999 gives 99%.
        textView.text = "${(scale * 100).toInt()}%"
        if (container.visibility != View.VISIBLE) {
            container.visibility = View.VISIBLE
            // Alpha is reset only when coming back from hidden, so the badge reappears fully
            // opaque.
            container.alpha = 1f
        }
        // Restarting the timer on each call keeps the badge up while scaling continues; it hides 2
        // s after the last call.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, 2000)
    }

    private fun hide() {
        // Fades over 200 ms, then sets GONE and restores alpha to 1, so the next showScale starts
        // opaque.
        container.animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                container.visibility = View.GONE
                container.alpha = 1f
            }
            .start()
    }

    fun release() {
        // A null token removes every pending callback and message on this handler, including the
        // hide step.
        handler.removeCallbacksAndMessages(null)
        (container.parent as? ViewGroup)?.removeView(container)
    }
}
