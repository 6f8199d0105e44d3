/*
 * SINGLE means exactly one file; @JvmField lets Java read it as a static field.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.model

/**
 * How many files a selection may hold, both ends included.
 */
data class MSFileSelectionLimit(val minCount: Int, val maxCount: Int) {
    companion object {
        @JvmField
        val SINGLE = MSFileSelectionLimit(1, 1)
    }
}
