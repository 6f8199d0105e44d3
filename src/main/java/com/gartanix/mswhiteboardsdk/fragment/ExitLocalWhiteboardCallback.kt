/*
 * Turns the given fragment's shutdownWhiteboard into a callback bound to that instance.
 */
package com.gartanix.mswhiteboardsdk.fragment

internal fun exitLocalWhiteboardCallback(fragment: WhiteboardLocalFragment): () -> Unit =
    fragment::shutdownWhiteboard
