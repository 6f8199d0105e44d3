/*
 * Collects storage location updates in the view model's scope into one
 * MSVolumeMonitoringCollector. The returned Job runs until the flow completes, the Job is
 * cancelled or the scope ends.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import androidx.lifecycle.viewModelScope

import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSObserveStorageLocationsUseCase

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun MSFileManagerViewModel.startVolumeMonitoring(
    observeStorageLocations: MSObserveStorageLocationsUseCase
): Job = viewModelScope.launch {
    observeStorageLocations().collect(MSVolumeMonitoringCollector(this@startVolumeMonitoring))
}
