package com.gartanix.basefoundation.callback.livedata

import androidx.lifecycle.MutableLiveData

/**
 * LiveData that holds a String.
 */
class StringLiveData : MutableLiveData<String>()
