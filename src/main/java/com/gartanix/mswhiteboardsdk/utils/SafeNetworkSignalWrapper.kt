/*
 * Guards a one-time Mars setup step per process with a synchronized flag that reset clears.
 */
package com.gartanix.mswhiteboardsdk.utils

import com.gartanix.basefoundation.base.appContext
import com.gartanix.mars.NetworkSignalUtilPatcher

/**
 * Tracks whether the Mars net service has been set up in this process. Setting it up once also
 * removes the phone-state listener that Mars's NetworkSignalUtil registers, which the app has no
 * permission for. reset() follows the service's teardown, so the next connection sets it up again.
 */
object SafeNetworkSignalWrapper {
    @Volatile
    var isInitialized = false
        private set

    @Synchronized
    fun initOnce() {
        if (isInitialized) return
        // The flag is set before the unregister call, so if that call throws, the flag stays set
        // and later calls still skip the step until reset.
        isInitialized = true
        NetworkSignalUtilPatcher.unregisterPhoneStateListener(appContext)
    }

    @Synchronized
    fun reset() {
        isInitialized = false
    }
}
