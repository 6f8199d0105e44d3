/*
 * Enumerates two picture formats, PNG and JPEG.
 */
package com.gartanix.mswhiteboardsdk.utils

enum class PictureType {
    PNG,
    JPEG
}
