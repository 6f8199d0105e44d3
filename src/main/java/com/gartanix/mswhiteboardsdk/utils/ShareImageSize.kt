package com.gartanix.mswhiteboardsdk.utils

/**
 * Pixel size of a shared page image.
 */
data class ShareImageSize(val width: Int, val height: Int)
