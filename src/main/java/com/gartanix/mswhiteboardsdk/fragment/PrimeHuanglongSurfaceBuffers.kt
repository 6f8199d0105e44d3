/*
 * Each round records the surface generation and submitted frame count, asks the drawer to prime,
 * and then polls every 16 ms. It returns true once the count equals the target and the drawer's
 * message queue stays idle for the fragment's stable period.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.os.SystemClock
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Requests a surface buffer prime and waits until all requested frames are submitted and
// the drawer stays idle long enough; restarts when loading starts or the surface changes.
suspend fun CoroutineScope.primeHuanglongSurfaceBuffers(
    drawer: MSSurfaceViewDrawer,
    fragment: WhiteboardFragment
): Boolean {
    while (isActive) {
        val surfaceGeneration = drawer.drawingSurfaceGeneration
        val submittedBeforePrime = drawer.submittedSurfaceFrameCount
        val requestedFrameCount = drawer.requestHuanglongStartupSurfaceBufferPrime()
        // Example: 40 frames already submitted plus 3 requested gives a target of 43.
        val expectedSubmittedCount = submittedBeforePrime + requestedFrameCount
        var stableSince = 0L
        var restartPrime = false

        while (isActive) {
            val now = SystemClock.elapsedRealtime()
            val currentGeneration = drawer.drawingSurfaceGeneration
            val currentSubmittedCount = drawer.submittedSurfaceFrameCount
            // A count past the target means frames beyond the prime were submitted, so a fresh
            // round is started.
            if (fragment.huanglongDataLoadingActive ||
                currentGeneration != surfaceGeneration ||
                currentSubmittedCount > expectedSubmittedCount
            ) {
                restartPrime = true
                break
            }

            if (currentSubmittedCount == expectedSubmittedCount && drawer.isMessageQueueIdle()) {
                // A value of 0 means no idle streak is running. Any poll that is not idle resets
                // it, so the stable period must pass unbroken.
                if (stableSince == 0L) stableSince = now
                if ((now - stableSince) >= fragment.huanglongSurfacePrimeStableMs) return true
            } else {
                stableSince = 0L
            }

            delay(16L)
        }

        if (!restartPrime) break
    }

    // Reached only after the scope stops being active.
    return false
}
