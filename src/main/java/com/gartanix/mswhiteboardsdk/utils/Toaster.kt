/*
 * Builds toasts from the SDK's own layout on the main thread, and keeps a single current toast
 * that each new message or cancelToast cancels first.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.Toast
import com.gartanix.mswhiteboardsdk.databinding.CustomToastBinding

/**
 * Shows the SDK's messages in its own toast layout, one at a time: a new message replaces the one
 * on screen. Durations are in milliseconds; above 2000 the long toast length is used. Callable
 * from any thread.
 */
object Toaster {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read and written only inside runOnMain, so only on the main thread.
     */
    private var currentToast: Toast? = null

    @JvmStatic
    @JvmOverloads
    fun showToast(context: Context?, message: String, gravity: Int = Gravity.BOTTOM, duration: Int = 2000) {
        // A null context shows nothing; the toast is built on the application context, not on the
        // caller's context.
        val appContext = context?.applicationContext ?: return
        runOnMain {
            currentToast?.cancel()
            val binding = CustomToastBinding.inflate(LayoutInflater.from(appContext))
            binding.toastText.text = message
            currentToast = Toast(appContext).apply {
                @Suppress("DEPRECATION")
                view = binding.root
                // Bottom toasts sit 120 px above the edge; any other gravity gets no vertical
                // offset.
                setGravity(gravity, 0, if (gravity == Gravity.BOTTOM) 120 else 0)
                // The platform has only two lengths: 2000 or 1500 gives the short one, 2001 or
                // 3500 gives the long one.
                this.duration = if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
                show()
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showToastCenter(context: Context?, message: String, duration: Int = 2000) {
        showToast(context, message, Gravity.CENTER, duration)
    }

    @JvmStatic
    fun cancelToast() {
        runOnMain {
            currentToast?.cancel()
            currentToast = null
        }
    }

    private fun runOnMain(action: () -> Unit) {
        // On the main thread the action runs at once, so back-to-back calls cancel and show in
        // call order; other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
