/*
 * Answers whether the device is online by asking the system connectivity service about its active
 * network.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /** True when the device has a connected network. */
    fun isNetworkAvailable(context: Context): Boolean {
        // A missing service, or one of another type, counts as offline instead of throwing.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
