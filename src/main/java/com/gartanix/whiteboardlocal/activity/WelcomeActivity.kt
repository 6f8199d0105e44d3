/*
 * Splash screen that animates the starting text with one to three trailing dots and opens
 * MainActivity when the countdown's remaining time reaches 0. The animation is a Runnable that
 * reposts itself on the text view from onStart until onStop removes it. createObserver creates the
 * TimerManager, stores it on the view model, observes its timeLeft LiveData and starts the
 * countdown.
 */
package com.gartanix.whiteboardlocal.activity

import android.content.Intent
import android.os.Bundle
import com.gartanix.commonutils.timers.TimerManager
import com.gartanix.mswhiteboardsdk.base.BaseActivity
import com.gartanix.whiteboardlocal.R
import com.gartanix.whiteboardlocal.databinding.ActivityWelcomeBinding
import com.gartanix.whiteboardlocal.viewmodel.WelcomeViewModel

class WelcomeActivity : BaseActivity<WelcomeViewModel,ActivityWelcomeBinding>() {

    private val startingText: String by lazy {
        // The trailing "..." is removed so the animation can append its own dots.
        getString(R.string.viiboard_starting).removeSuffix("...")
    }

    private var dotCount = 1

    
    private val updateStartingText = object : Runnable {
        override fun run() {
            mViewBind.startingText.text = startingText + ".".repeat(dotCount)
            // Cycles 1, 2, 3, 1: when dotCount is 3, 3 % 3 + 1 = 1.
            dotCount = dotCount % MAX_DOT_COUNT + 1
            mViewBind.startingText.postDelayed(this, DOT_UPDATE_INTERVAL_MS)
        }
    }


    override fun initView(savedInstanceState: Bundle?) {

    }


    override fun createObserver() {
        super.createObserver()
        mViewModel.timerManager = TimerManager(this)
        mViewModel.timerManager.timeLeftLiveData.observe(this,  {
            if (it == 0L){ // 计时完成后,自动跳转到主页面
                toMain()
            }
        })
        mViewModel.timerManager.startCountdown(1000,1000)
    }

    private fun toMain(){
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

    }

    override fun onStart() {
        super.onStart()
        startLoadingTextAnimation()
    }

    override fun onStop() {
        mViewBind.startingText.removeCallbacks(updateStartingText)
        super.onStop()
    }

    private fun startLoadingTextAnimation(){
        dotCount = 1
        // Removing any pending callback first keeps a restart from running two reposting chains at
        // once.
        mViewBind.startingText.removeCallbacks(updateStartingText)
        mViewBind.startingText.post(updateStartingText)
    }

    companion object {
        private const val MAX_DOT_COUNT = 3
        private const val DOT_UPDATE_INTERVAL_MS = 300L
    }
}
