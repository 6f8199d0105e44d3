/*
 * View model of the main activity; it adds nothing to BaseViewModel.
 */
package com.gartanix.whiteboardlocal.viewmodel

import android.app.Application
import com.gartanix.basefoundation.base.viewmodel.BaseViewModel

class MainViewModel(application: Application) : BaseViewModel(application)
