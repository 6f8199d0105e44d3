/*
 * Built-in file manager that shows its UI as a dialog fragment under one fixed tag and reports a
 * fixed capability set. Calls to show do nothing while a fragment with that tag is already
 * present.
 */
package com.gartanix.mswhiteboardsdk.filemanager.api

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerDialogFragment

internal class MSDefaultFileManager(context: Context) : MSFileManager {
    /**
     * Only the application context is kept, so holding this manager does not hold on to the
     * caller's activity context.
     */
    private val appContext = context.applicationContext

    override fun show(
        fragmentManager: FragmentManager,
        request: MSFileManagerRequest,
        callback: (MSFileManagerResult) -> Unit
    ) {
        // A duplicate call returns here without showing anything, and its callback is never
        // invoked.
        if (fragmentManager.findFragmentByTag("MSFileManagerDialog") != null) return
        MSFileManagerDialogFragment.create(appContext, request, callback)
            .show(fragmentManager, "MSFileManagerDialog")
    }

    override fun capabilities(): Set<MSFileManagerCapability> = setOf(
        MSFileManagerCapability.BROWSE,
        MSFileManagerCapability.OPEN_FILE,
        MSFileManagerCapability.IMPORT_FILE,
        MSFileManagerCapability.SAVE_FILE,
        MSFileManagerCapability.SAFE_WRITE,
        MSFileManagerCapability.SEARCH,
        MSFileManagerCapability.SORT,
        MSFileManagerCapability.REMOVABLE_STORAGE,
        MSFileManagerCapability.SINGLE_SELECTION
    )
}
