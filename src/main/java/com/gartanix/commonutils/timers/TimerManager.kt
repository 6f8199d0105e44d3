/*
 * Runs a countdown on the main dispatcher and publishes the time left through timeLeftLiveData.
 * startCountdown and cancelCountdown both stop any running job first, so only one loop writes the
 * value at a time. The class registers itself as a lifecycle observer, so the owner's destroy
 * event cancels the loop.
 */
package com.gartanix.commonutils.timers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TimerManager(private val lifecycleOwner: LifecycleOwner) : CoroutineScope, LifecycleObserver {

    val timeLeftLiveData = MutableLiveData<Long>()
    private var job: Job? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + Job()

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun startCountdown(totalTime: Long, interval: Long) {
        // Cancelling the previous job keeps two loops from posting alternating values.
        job?.cancel()
        job = launch {
            var timeLeft = totalTime
            // The interval must be positive or timeLeft never drops. Example: totalTime 1000 and
            // interval 300 post 1000, 700, 400 and 100, then 0.
            while (timeLeft > 0) {
                timeLeftLiveData.value = timeLeft
                delay(interval)
                timeLeft -= interval
            }
            // A final 0 is posted even when the last step overshoots below zero.
            timeLeftLiveData.value = 0L
        }
    }

    fun cancelCountdown() {
        job?.cancel()
        // 0 is posted so observers see the countdown end at once.
        timeLeftLiveData.value = 0L
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        job?.cancel()
    }
}
