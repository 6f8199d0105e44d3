package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

/**
 * Built-in file categories available to the picker.
 *
 * [ALL] is an explicit option for consumers that want to browse every file.
 * [WHITEBOARD] targets `.wb` documents.
 */
enum class MSFileCategory {
    /**
     * ALL is the only category whose filter is not wrapped to keep directories visible.
     */
    ALL,
    WHITEBOARD,
    IMAGE,
    DOCUMENT,
    VIDEO,
    AUDIO,
    ARCHIVE,
    APK
}
