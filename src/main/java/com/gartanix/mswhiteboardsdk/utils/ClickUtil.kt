/*
 * Debounces clicks with one timestamp shared by all callers; only accepted clicks reset it, so
 * rejected clicks never extend the window.
 */
package com.gartanix.mswhiteboardsdk.utils

object ClickUtil {
    private var lastClickTime: Long = 0

    fun isFastClick(interval: Long): Boolean {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastClickTime < interval) {
            true
        } else {
            lastClickTime = currentTime
            false
        }
    }
}
