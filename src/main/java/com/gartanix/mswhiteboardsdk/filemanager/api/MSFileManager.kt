package com.gartanix.mswhiteboardsdk.filemanager.api

import android.content.Context
import androidx.fragment.app.FragmentManager

/**
 * File-manager entry point.
 *
 * [MSDefaultFileManager] provides the built-in implementation.
 */
interface MSFileManager {
    /** Shows the file manager unless it is already being shown. */
    fun show(
        fragmentManager: FragmentManager,
        request: MSFileManagerRequest,
        callback: (MSFileManagerResult) -> Unit
    )

    /** Capabilities promised by this implementation. */
    fun capabilities(): Set<MSFileManagerCapability>

    companion object {
        /** Creates the built-in implementation. */
        @JvmStatic
        fun create(context: Context): MSFileManager {
            // MSDefaultFileManager also takes applicationContext, so both paths hold only the
            // application context.
            return MSDefaultFileManager(context.applicationContext)
        }
    }
}
