package com.gartanix.mswhiteboardsdk.fragment

private const val VIIUPLOAD_PACKAGE = "com.gartanix.viiupload"

private const val VIIUPLOAD_PERMISSION_ACTIVITY = "com.gartanix.viiupload.ui.permission.PermissionActivity"

private const val VIIUPLOAD_SHOW_OVERLAY_ACTION = "com.gartanix.viiupload.action.SHOW_OVERLAY"

/**
 * 16 ms is about one frame at 60 Hz.
 */
private const val LOCAL_WB_LOADING_FRAME_DELAY_MS = 16L

private const val LOCAL_WB_MESSAGE_DURATION_MS = 1500L

private const val LOCAL_WB_EXTENSION = "wb"

/**
 * 5 * 1024 * 1024 = 5,242,880 bytes.
 */
private const val CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES = 5 * 1024 * 1024L
