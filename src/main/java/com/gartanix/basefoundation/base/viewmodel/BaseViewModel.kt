package com.gartanix.basefoundation.base.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Base of the app's view models; the activity's default factory creates them with the application.
 */
open class BaseViewModel(application: Application) : AndroidViewModel(application)
