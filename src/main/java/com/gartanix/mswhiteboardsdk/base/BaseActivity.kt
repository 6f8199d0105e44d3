/*
 * Gives whiteboard activities a base over BaseVmVbActivity whose loading and observer hooks do
 * nothing, so subclasses must implement only initView and override the rest when needed.
 */
package com.gartanix.mswhiteboardsdk.base

import android.os.Bundle
import androidx.viewbinding.ViewBinding
import com.gartanix.basefoundation.base.activity.BaseVmVbActivity
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel

abstract class BaseActivity<VM : BaseViewModel, VB : ViewBinding> : BaseVmVbActivity<VM, VB>() {
    override fun showLoading(message: String) {

    }

    override fun dismissLoading() {

    }

    override fun createObserver() {

    }

    abstract override fun initView(savedInstanceState: Bundle?)
}
