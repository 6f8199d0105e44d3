package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile

/**
 * SAF-facing counterpart of [MSInternalFileArtifactPolicy]: removes stale temporary files and
 * recovers or removes stale backups left in a document directory.
 */
internal class MSDocumentFileArtifactCleaner(
    private val clock: () -> Long = System::currentTimeMillis,
    private val staleAgeMs: Long = 86_400_000L,
) {
    fun clean(directory: DocumentFile) {
        // Reading the clock once judges every artifact against the same instant. The default
        // staleAgeMs, 86_400_000, is 24 hours.
        val now = clock()
        // Cleanup failures are ignored; an unreadable directory is treated as empty.
        val artifacts = runCatching { directory.listFiles().toList() }.getOrDefault(emptyList())
        artifacts.forEach { artifact ->
            val name = artifact.name ?: return@forEach
            // Files outside the internal naming policy are never touched.
            if (!MSInternalFileArtifactPolicy.isInternal(name)) return@forEach
            if (!MSInternalFileArtifactPolicy.isStale(artifact.lastModified(), now, staleAgeMs)) {
                return@forEach
            }

            when {
                name.startsWith(".ms_tmp_") ->
                    runCatching { artifact.delete() }
                name.startsWith(".ms_backup_") ->
                    recoverOrRemoveBackup(directory, artifact, name)
            }
        }
    }

    private fun recoverOrRemoveBackup(
        directory: DocumentFile,
        backup: DocumentFile,
        backupName: String,
    ) {
        // A backup whose original name cannot be derived is left in place.
        val originalName = MSInternalFileArtifactPolicy.originalNameFromBackup(backupName) ?: return
        val original = runCatching { directory.findFile(originalName) }.getOrNull()
        if (original != null) {
            // The original exists, so the leftover backup is no longer needed.
            runCatching { backup.delete() }
            return
        }

        // Otherwise restore the backup under its original name; a failed rename leaves it in place.
        runCatching { backup.renameTo(originalName) }
    }
}
