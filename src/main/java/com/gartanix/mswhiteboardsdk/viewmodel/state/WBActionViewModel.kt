package com.gartanix.mswhiteboardsdk.viewmodel.state

import androidx.lifecycle.ViewModel

/**
 * The remote whiteboard fragment's toolbar view model. It holds no state yet.
 */
class WBActionViewModel : ViewModel()
