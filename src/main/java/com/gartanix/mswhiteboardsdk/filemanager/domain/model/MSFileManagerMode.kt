/*
 * Which of the four tasks the file manager is opened for.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.model

enum class MSFileManagerMode {
    BROWSE,
    OPEN_FILE,
    IMPORT_FILE,
    SAVE_FILE
}
