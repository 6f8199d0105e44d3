/*
 * Picks a storage driver for a locator by asking each registered driver in turn whether it
 * supports it. When no driver matches, it returns a PROVIDER_UNAVAILABLE failure instead of
 * throwing.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

/** Resolves an application locator to the driver that owns its backend. */
internal class MSStorageDriverResolver(
    private val drivers: List<MSStorageDriver>
) {
    /**
     * An empty list fails construction with IllegalArgumentException, so resolve never has to
     * handle the case where no drivers are registered.
     */
    init {
        require(drivers.isNotEmpty()) {
            "At least one storage driver is required"
        }
    }

    fun resolve(
        locator: MSStorageLocator
    ): MSFileManagerOutcome<MSStorageDriver> {
        // The first match in list order wins. If two drivers both accept a locator, the one
        // registered earlier takes it, so the list order matters.
        val driver = drivers.firstOrNull { it.supports(locator) }
            ?: return MSFileManagerOutcome.Failure(
                MSFileManagerError(
                    code = MSFileManagerErrorCode.PROVIDER_UNAVAILABLE,
                    message = "No driver supports ${locator::class.java.simpleName}"
                )
            )
        return MSFileManagerOutcome.Success(driver)
    }
}
