/*
 * Exposes the current time in epoch milliseconds, read afresh on every access.
 */
package com.gartanix.mswhiteboardsdk.utils

import java.time.Instant

class TimeUtils {
    companion object {
        val epochMilliTS: Long
            get() = Instant.now().toEpochMilli()
    }
}
