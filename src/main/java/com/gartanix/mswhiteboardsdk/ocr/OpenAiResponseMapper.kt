/*
 * Gets the base64 payload of the first image in an edit response, or null if any link in the chain
 * is absent or the list is empty.
 */
package com.gartanix.mswhiteboardsdk.ocr

object OpenAiResponseMapper {
    fun firstImageBase64(response: OpenAiImageEditResponse?): String? {
        return response?.data?.firstOrNull()?.base64Json
    }
}
