/*
 * Saves, loads and clears an MSStorageLocator under a string key; load's result is nullable.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

interface MSRecentLocationPort {
    suspend fun save(key: String, locator: MSStorageLocator)

    suspend fun load(key: String): MSStorageLocator?

    suspend fun clear(key: String)
}
