/*
 * Carries a named log event with optional string attributes, empty by default.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

data class MSFileManagerLogEvent(
    val name: String,
    val attributes: Map<String, String> = emptyMap()
)
