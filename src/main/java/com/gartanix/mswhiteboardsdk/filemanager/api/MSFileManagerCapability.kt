package com.gartanix.mswhiteboardsdk.filemanager.api

/** Capabilities a concrete manager implementation exposes. */
enum class MSFileManagerCapability {
    /**
     * The built-in manager reports every one of these values.
     */
    BROWSE,
    OPEN_FILE,
    IMPORT_FILE,
    SAVE_FILE,
    SAFE_WRITE,
    SEARCH,
    SORT,
    REMOVABLE_STORAGE,
    SINGLE_SELECTION
}
