/*
 * Picks the first image url; a null url in the first item also gives null, and the error field is
 * never read.
 */
package com.gartanix.mswhiteboardsdk.ocr

object DoubaoResponseMapper {
    /**
     * Null when the response or its data list is null, or the list is empty.
     */
    fun firstImageUrl(response: DoubaoImageGenerateResponse?): String? {
        return response?.data?.firstOrNull()?.url
    }
}
