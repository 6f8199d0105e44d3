/*
 * Lists the device's storage volumes as MSStorageLocation values. The primary external storage
 * directory is recorded first, then each volume root reached by climbing up from the app's
 * external files directories is added, keyed by canonical path so repeats are dropped. Each root
 * is resolved through the driver resolver and then its driver, and a root that fails to resolve or
 * is not a readable directory is skipped rather than failing the whole list. The work runs on the
 * IO dispatcher, and anything thrown goes through MSStorageErrorMapper with READ_FAILED.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocationType
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MSAndroidStorageLocationProvider(
    context: Context,
    private val resolver: MSStorageDriverResolver
) : MSStorageLocationProvider {

    private val appContext = context.applicationContext

    override suspend fun listLocations(): MSFileManagerOutcome<List<MSStorageLocation>> {
        return withContext(Dispatchers.IO) {
            runCatching {
                discoverRoots().mapNotNull { createLocation(it) }
            }.fold(
                onSuccess = { MSFileManagerOutcome.Success(it) },
                onFailure = { error ->
                    MSFileManagerOutcome.Failure(
                        MSStorageErrorMapper.map(
                            error,
                            MSFileManagerErrorCode.READ_FAILED
                        )
                    )
                }
            )
        }
    }

    private fun discoverRoots(): List<DiscoveredRoot> {
        val primary = Environment.getExternalStorageDirectory().canonicalFile
        // The linked map keeps insertion order, so the primary root is always listed first, and
        // putIfAbsent never replaces an entry already keyed by the same path.
        val roots = linkedMapOf<String, DiscoveredRoot>(
            primary.absolutePath to DiscoveredRoot(primary, isRemovable = false)
        )
        // Entries for volumes that are not currently available can be null and are dropped here.
        appContext.getExternalFilesDirs(null)
            .filterNotNull()
            .mapNotNull { storageRootFromAppDirectory(it) }
            .forEach { root ->
                roots.putIfAbsent(
                    root.absolutePath,
                    DiscoveredRoot(root, isRemovable = root.absolutePath != primary.absolutePath)
                )
            }
        return roots.values.toList()
    }

    // Climbs APP_DIRECTORY_DEPTH levels up from an app-specific directory to its storage root.
    private fun storageRootFromAppDirectory(directory: File): File? {
        var candidate: File? = directory
        // For a path such as /storage/emulated/0/Android/data/pkg/files, the four steps pass
        // through pkg, data and Android and end at /storage/emulated/0.
        repeat(APP_DIRECTORY_DEPTH) { candidate = candidate?.parentFile }
        // A missing or non-directory ancestor gives null, which mapNotNull in discoverRoots then
        // skips.
        return candidate
            ?.takeIf { it.exists() && it.isDirectory }
            ?.canonicalFile
    }

    private suspend fun createLocation(root: DiscoveredRoot): MSStorageLocation? {
        val locator = MSStorageLocator.AbsolutePath(root.file.absolutePath)
        // A failure at either resolution step returns null, so only this root is left out of the
        // list.
        val driver = when (val resolved = resolver.resolve(locator)) {
            is MSFileManagerOutcome.Failure -> return null
            is MSFileManagerOutcome.Success -> resolved.value
        }
        val reference = when (val resolved = driver.resolve(locator)) {
            is MSFileManagerOutcome.Failure -> return null
            is MSFileManagerOutcome.Success -> resolved.value
        }
        if (!reference.isDirectory || !reference.canRead) return null

        val storageLocationId = reference.storageLocationId
        return MSStorageLocation(
            id = storageLocationId,
            name = if (root.isRemovable) {
                root.file.name
            } else {
                appContext.getString(R.string.ms_file_manager_local_storage)
            },
            root = reference,
            type = when (root.isRemovable) {
                true -> MSStorageLocationType.REMOVABLE
                false -> MSStorageLocationType.INTERNAL
            },
            isPrimary = !root.isRemovable,
            isRemovable = root.isRemovable,
            availableBytes = availableBytes(root.file)
        )
    }

    private fun availableBytes(root: File): Long? {
        return runCatching {
            // StatFs can throw for an unusable path, so free space is reported as null instead of
            // failing the location.
            StatFs(root.absolutePath).availableBytes
        }.getOrNull()
    }

    private data class DiscoveredRoot(
        val file: File,
        val isRemovable: Boolean
    )

    private companion object {
        const val APP_DIRECTORY_DEPTH = 4
    }
}
