/*
 * Turns storage locators into SimpleStorage DocumentFile objects, opens streams on them, and
 * converts them into MSFileReference values. Resolution, stream and conversion methods catch
 * exceptions with runCatching and return an MSFileManagerOutcome. Failures pass through
 * MSStorageErrorMapper with a per-method default code: NOT_FOUND when resolving, READ_FAILED when
 * reading or converting, WRITE_FAILED when writing. Documents with a file scheme are read and
 * written through java.io streams on their path; all others go through the content resolver.
 * resolveDocument is the usual entry point, and the document it returns feeds the stream and
 * reference methods.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap

import androidx.documentfile.provider.DocumentFile

import com.anggrayudi.storage.file.DocumentFileCompat
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSStorageErrorMapper

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

internal class MSSimpleStorageAdapter(context: Context) {
    private val appContext = context.applicationContext

    fun fromFile(file: File): MSFileManagerOutcome<DocumentFile> = runCatching {
        // considerRawFile lets plain filesystem paths resolve, and requiresWriteAccess = false
        // allows read-only files. A null result becomes an IllegalStateException, which is then
        // mapped with NOT_FOUND as the default.
        checkNotNull(DocumentFileCompat.fromFile(appContext, file, requiresWriteAccess = false, considerRawFile = true)) {
            "SimpleStorage cannot resolve ${file.absolutePath}"
        }
    }.fold(
        onSuccess = { MSFileManagerOutcome.Success(it) },
        onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.NOT_FOUND)) },
    )

    fun fromContentUri(uriValue: String): MSFileManagerOutcome<DocumentFile> = runCatching {
        val uri = Uri.parse(uriValue)
        // A null from DocumentFileCompat is turned into a thrown exception, so it surfaces as a
        // mapped Failure rather than a null success.
        checkNotNull(DocumentFileCompat.fromUri(appContext, uri)) {
            "SimpleStorage cannot resolve content URI"
        }
    }.fold(
        onSuccess = { MSFileManagerOutcome.Success(it) },
        onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.NOT_FOUND)) },
    )

    fun resolveDocument(locator: MSStorageLocator): MSFileManagerOutcome<DocumentFile> = when (locator) {
        is MSStorageLocator.AbsolutePath -> fromFile(File(locator.value))
        is MSStorageLocator.ContentUri -> fromContentUri(locator.value)
    }

    fun openInputStream(document: DocumentFile): MSFileManagerOutcome<InputStream> = runCatching {
        // equals on a nullable scheme returns false for null, so a URI without a scheme takes the
        // content-resolver branch.
        if (document.uri.scheme.equals(FILE_SCHEME, ignoreCase = true)) {
            // A file URI without a path throws here and ends up as a READ_FAILED-based Failure.
            val path = requireNotNull(document.uri.path) { "Raw document has no path" }
            FileInputStream(path)
        } else {
            requireNotNull(appContext.contentResolver.openInputStream(document.uri)) {
                "Provider returned no input stream"
            }
        }
    }.fold(
        onSuccess = { MSFileManagerOutcome.Success(it) },
        onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.READ_FAILED)) },
    )

    fun openOutputStream(document: DocumentFile): MSFileManagerOutcome<OutputStream> = runCatching {
        if (document.uri.scheme.equals(FILE_SCHEME, ignoreCase = true)) {
            val path = requireNotNull(document.uri.path) { "Raw document has no path" }
            FileOutputStream(path)
        } else {
            // Mode "wt" opens for writing and truncates. In the file branch, FileOutputStream truncates an
            // existing file.
            checkNotNull(appContext.contentResolver.openOutputStream(document.uri, "wt")) {
                "Provider cannot open output stream"
            }
        }
    }.fold(
        onSuccess = { MSFileManagerOutcome.Success(it) },
        onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.WRITE_FAILED)) },
    )

    fun toReference(
        document: DocumentFile,
        storageLocationId: String,
    ): MSFileManagerOutcome<MSFileReference> = runCatching {
        // The name falls back to the provider name, then the URI's last path segment, then
        // "storage" for a directory or "unnamed" for a file.
        val name = document.name ?: document.uri.lastPathSegment ?: if (document.isDirectory) "storage" else "unnamed"
        val locator = if (document.uri.scheme.equals(FILE_SCHEME, ignoreCase = true)) {
            MSStorageLocator.AbsolutePath(requireNotNull(document.uri.path) { "Raw document has no path" })
        } else {
            MSStorageLocator.ContentUri(document.uri.toString())
        }
        // For example, "Report.PDF" gives "pdf" and ".bashrc" gives "bashrc". "README" gives an
        // empty string and then null, and directories always get null.
        val extension = name.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase()
            .takeIf { it.isNotEmpty() && !document.isDirectory }
        // The MIME type prefers the provider's value and only then looks up the extension. Size is
        // null for directories and negative lengths, and lastModified is null when it is zero or
        // below.
        MSFileReference(
            id = document.uri.toString(),
            locator = locator,
            name = name,
            mimeType = document.type ?: extension?.let { mimeTypeForExtension(it) },
            extension = extension,
            isDirectory = document.isDirectory,
            size = document.length().takeIf { !document.isDirectory && it >= 0 },
            lastModified = document.lastModified().takeIf { it > 0 },
            canRead = document.canRead(),
            canWrite = document.canWrite(),
            storageLocationId = storageLocationId,
        )
    }.fold(
        onSuccess = { MSFileManagerOutcome.Success(it) },
        onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.READ_FAILED)) },
    )

    // Secondary volumes are identified by their first path segment under /storage/.
    fun storageLocationId(locator: MSStorageLocator): String = when (locator) {
        is MSStorageLocator.AbsolutePath -> {
            // Segments are only used in the /storage/ branch: "/storage/sdcard1/DCIM" gives
            // "sdcard1", while a bare "/storage/" yields a blank segment and falls back to
            // primary.
            val segments = locator.value.removePrefix(STORAGE_PREFIX).split('/')
            when {
                // This check must come before the generic /storage/ check, otherwise emulated
                // paths would return "emulated" instead of the primary id.
                locator.value.startsWith(PRIMARY_STORAGE_PATH) -> PRIMARY_STORAGE_ID
                locator.value.startsWith(STORAGE_PREFIX) -> segments.firstOrNull()?.takeIf { it.isNotBlank() }
                    ?: PRIMARY_STORAGE_ID
                else -> PRIMARY_STORAGE_ID
            }
        }
        is MSStorageLocator.ContentUri -> "uri-${locator.value.hashCode().toUInt().toString(16)}"
    }

    /**
     * "notes.txt" looks up "txt". "Makefile" has no extension, and an extension MimeTypeMap does
     * not know also returns null, so both fall back to application/octet-stream.
     */
    fun mimeTypeForName(fileName: String): String = fileName
        .substringAfterLast('.', missingDelimiterValue = "")
        .takeIf { it.isNotEmpty() }
        ?.let(::mimeTypeForExtension)
        ?: DEFAULT_MIME_TYPE

    /**
     * MimeTypeMap returns null for extensions it has no mapping for, which callers handle with
     * their own fallbacks.
     */
    private fun mimeTypeForExtension(extension: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

    companion object {
        private const val FILE_SCHEME = "file"
        private const val DEFAULT_MIME_TYPE = "application/octet-stream"
        private const val PRIMARY_STORAGE_ID = "primary"
        private const val PRIMARY_STORAGE_PATH = "/storage/emulated/0"
        private const val STORAGE_PREFIX = "/storage/"
    }
}
