/*
 * Flags names that start with the temp or backup prefix, and MSFileNamePolicy rejects such names
 * as reserved.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

object MSFileInternalName {
    const val TEMP_PREFIX = ".ms_tmp_"
    const val BACKUP_PREFIX = ".ms_backup_"

    fun isReserved(name: String): Boolean =
        name.startsWith(TEMP_PREFIX) || name.startsWith(BACKUP_PREFIX)
}
