/*
 * The key MSFileSortPolicy sorts by: display name, last-modified time or size.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

enum class MSFileSortField {
    NAME,
    DATE,
    SIZE
}
