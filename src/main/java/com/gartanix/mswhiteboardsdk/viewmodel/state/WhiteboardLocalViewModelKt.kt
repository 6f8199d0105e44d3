@file:JvmName("WhiteboardLocalViewModelKt")

package com.gartanix.mswhiteboardsdk.viewmodel.state

/**
 * Default base name for a local .wb file.
 */
private const val DEFAULT_LOCAL_WB_FILE_NAME = "whiteboard"
/**
 * The same name LocalWbOpener resolves under cacheDir.
 */
private const val LOCAL_WB_ASSET_CACHE_DIRECTORY = "local_wb"
