/*
 * The kind of storage volume: built-in or removable.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.model

enum class MSStorageLocationType {
    INTERNAL,
    REMOVABLE
}
