/*
 * Turns the given fragment's showLocalWbOpenPicker into a callback bound to that instance.
 */
package com.gartanix.mswhiteboardsdk.fragment

internal fun localWbOpenPickerCallback(fragment: WhiteboardLocalFragment): () -> Unit =
    fragment::showLocalWbOpenPicker
