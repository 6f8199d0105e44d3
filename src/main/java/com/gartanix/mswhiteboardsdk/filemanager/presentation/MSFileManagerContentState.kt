/*
 * Phases of the file manager screen: loading roots or a folder, showing entries, empty, or error.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

enum class MSFileManagerContentState {
    LOADING_LOCATIONS,
    LOADING_DIRECTORY,
    CONTENT,
    EMPTY,
    ERROR
}
