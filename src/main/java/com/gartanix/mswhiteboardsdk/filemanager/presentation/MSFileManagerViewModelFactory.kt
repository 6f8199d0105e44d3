/*
 * Lets a ViewModelProvider build the file manager view model by passing the stored request to the
 * Android component.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.MSFileManagerAndroidComponent

internal class MSFileManagerViewModelFactory(
    private val component: MSFileManagerAndroidComponent,
    private val request: MSFileManagerRequest
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The check passes only for MSFileManagerViewModel or one of its supertypes. Any other
        // class throws IllegalArgumentException before the unchecked cast.
        require(modelClass.isAssignableFrom(MSFileManagerViewModel::class.java))
        return component.createViewModel(request) as T
    }
}
