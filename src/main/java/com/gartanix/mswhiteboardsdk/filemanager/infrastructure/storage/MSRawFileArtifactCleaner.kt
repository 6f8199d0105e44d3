/*
 * Sweeps the direct children of one directory for internal artifacts that have reached the stale
 * age. Stale temp files are deleted. A stale backup is dropped if its original file exists, and
 * otherwise renamed back to the original name. Non-internal files and fresh artifacts are skipped.
 * If the directory cannot be listed, nothing happens.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import java.io.File

internal class MSRawFileArtifactCleaner(
    private val clock: () -> Long = System::currentTimeMillis,
    private val staleAgeMs: Long = MSInternalFileArtifactPolicy.DEFAULT_STALE_AGE_MS,
) {

    fun clean(directory: File) {
        // The time is read once, so every artifact is judged against the same moment.
        val now = clock()

        directory.listFiles()?.forEach { artifact ->
            if (!MSInternalFileArtifactPolicy.isInternal(artifact.name)) {
                return@forEach
            }

            if (
                !MSInternalFileArtifactPolicy.isStale(
                    lastModified = artifact.lastModified(),
                    now = now,
                    staleAgeMs = staleAgeMs,
                )
            ) {
                return@forEach
            }

            when {
                artifact.name.startsWith(
                    prefix = MSInternalFileArtifactPolicy.TEMP_PREFIX,
                ) -> {
                    // The delete result is ignored. A file that could not be deleted stays and is
                    // tried again on a later clean.
                    runCatching {
                        artifact.delete()
                    }
                }

                artifact.name.startsWith(
                    prefix = MSInternalFileArtifactPolicy.BACKUP_PREFIX,
                ) -> {
                    recoverOrRemoveBackup(
                        directory = directory,
                        backup = artifact,
                    )
                }
            }
        }
    }

    // Drops the backup when the original still exists, otherwise restores it under the original name.
    private fun recoverOrRemoveBackup(
        directory: File,
        backup: File,
    ) {
        // A backup-prefixed name that fails the UUID pattern is left in place untouched.
        val originalName = MSInternalFileArtifactPolicy
            .originalNameFromBackup(
                name = backup.name,
            ) ?: return

        val target = File(directory, originalName)

        if (target.exists()) {
            runCatching {
                backup.delete()
            }
            return
        }

        runCatching {
            // The rename result is unchecked. If the rename fails, the backup stays and is retried
            // on the next clean.
            backup.renameTo(target)
        }
    }
}
