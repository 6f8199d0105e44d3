/*
 * Holds the naming and age rules that mark temporary and backup files as internal artifacts, and
 * recovers the original file name from a backup name, so the cleaner can find leftovers and decide
 * what to do with them.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

internal object MSInternalFileArtifactPolicy {
    const val TEMP_PREFIX: String = ".ms_tmp_"
    const val BACKUP_PREFIX: String = ".ms_backup_"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    const val DEFAULT_STALE_AGE_MS: Long = 24L * 60L * 60L * 1000L

    // Backup name: prefix, a UUID, an underscore, then the original file name.
    private val backupPattern = Regex(
        "^\\.ms_backup_" +
            "[0-9a-fA-F]{8}-" +
            "[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{4}-" +
            "[0-9a-fA-F]{12}_" +
            "(.+)$",
    )

    fun isInternal(name: String?): Boolean =
        name?.startsWith(TEMP_PREFIX) == true ||
            name?.startsWith(BACKUP_PREFIX) == true

    /**
     * Example: ".ms_backup_" + a UUID + "_notes.txt" gives "notes.txt". A backup-prefixed name
     * without a well-formed UUID, or with a blank remainder, gives null.
     */
    fun originalNameFromBackup(name: String): String? {
        val match = backupPattern.matchEntire(name) ?: return null

        return match.groupValues.getOrNull(index = 1)
            ?.takeIf { value ->
                value.isNotBlank()
            }
    }

    /**
     * A lastModified of 0 or less never counts as stale. Example: now 100,000,000 and lastModified
     * 13,600,000 differ by 86,400,000, which meets the default age, so the file is stale.
     */
    fun isStale(
        lastModified: Long,
        now: Long,
        staleAgeMs: Long,
    ): Boolean =
        lastModified > 0L &&
            now - lastModified >= staleAgeMs
}
