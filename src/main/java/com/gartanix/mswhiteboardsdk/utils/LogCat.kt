/*
 * Writes info-level lines to Android's logcat, under a tag the caller passes or under the fixed
 * tag "LogCat".
 */
package com.gartanix.mswhiteboardsdk.utils

import android.util.Log

/**
 * Info logging for the Mars traffic, under the caller's tag or under "LogCat".
 */
object LogCat {
    private const val TAG = "LogCat"

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }
}
