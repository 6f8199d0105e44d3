/*
 * Turns the given fragment's showLocalWbOpenPicker into a callback bound to that instance.
 */
package com.gartanix.mswhiteboardsdk.fragment

internal fun localWbOpenPickerConfirmCallback(fragment: WhiteboardLocalFragment): () -> Unit =
    fragment::showLocalWbOpenPicker
