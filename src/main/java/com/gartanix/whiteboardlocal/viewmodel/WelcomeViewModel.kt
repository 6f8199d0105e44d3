/*
 * View model of the welcome screen that holds only the splash timer; reading timerManager before
 * it is set throws UninitializedPropertyAccessException.
 */
package com.gartanix.whiteboardlocal.viewmodel

import android.app.Application
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel
import com.gartanix.commonutils.timers.TimerManager

class WelcomeViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Counts down the splash; WelcomeActivity sets it in createObserver.
     */
    lateinit var timerManager: TimerManager
}
