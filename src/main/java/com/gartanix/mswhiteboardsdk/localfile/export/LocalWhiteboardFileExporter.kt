/*
 * Exports a whiteboard to device storage as a source .wb file, a multi-page PDF or a folder of PNG
 * pages, and lists the storage volumes that can receive it. export moves to the IO dispatcher,
 * validates the name, ensures a root folder under the chosen target, then dispatches on the save
 * type. Each writer builds its output under a hidden pending name containing a random UUID. It
 * checks that the destination is still absent and then renames the output into place, and finally
 * blocks delete any leftover pending output. Name collisions become Duplicate, cancellation is
 * rethrown, and every other error becomes Failure.
 */
package com.gartanix.mswhiteboardsdk.localfile.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.os.Environment
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent
import com.gartanix.mswhiteboardsdk.localfile.session.MSLocalWbPreparedSave
import com.gartanix.mswhiteboardsdk.utils.ShareImageSizePolicy
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class LocalWhiteboardFileExporter(private val context: Context) {

    /**
     * The first target is always the primary external storage root. Each app-specific external
     * files directory is then walked up to its volume root, and one removable target is added per
     * distinct root that differs from the primary.
     */
    fun discoverStorageTargets(): List<LocalWhiteboardStorageTarget> {
        val local = Environment.getExternalStorageDirectory().canonicalFile
        val targets = mutableListOf(
            LocalWhiteboardStorageTarget(
                id = "local",
                title = context.getString(R.string.local_save_storage_local),
                root = local,
                isRemovable = false
            )
        )
        // Insertion-ordered and keyed by absolute path, so a volume reported twice yields one
        // target, and putIfAbsent keeps the first File seen.
        val removableRoots = linkedMapOf<String, File>()
        context.applicationContext.getExternalFilesDirs(null)
            .filterNotNull()
            .mapNotNull(::storageRootFromAppDirectory)
            .filter { root -> root.absolutePath != local.absolutePath }
            .forEach { root -> removableRoots.putIfAbsent(root.absolutePath, root) }
        // With one removable root the title gets an empty suffix; with two, the titles get " 1"
        // and " 2".
        removableRoots.values.forEachIndexed { index, root ->
            val title = context.getString(
                R.string.local_save_storage_usb,
                if (removableRoots.size == 1) "" else " ${index + 1}"
            )
            // The id is derived from the path string's hash, so the same root gives the same id on
            // every call.
            targets += LocalWhiteboardStorageTarget(
                id = "usb-${root.absolutePath.hashCode()}",
                title = title,
                root = root,
                isRemovable = true
            )
        }
        return targets
    }

    suspend fun export(
        request: LocalWhiteboardSaveRequest,
        pages: List<MSPage>,
        preparedSource: MSLocalWbPreparedSave? = null
    ): LocalWhiteboardExportResult = withContext(Dispatchers.IO) {
        // A rejected name returns before any directory is created.
        val baseName = normalizeBaseName(request.fileName, request.type)
            ?: return@withContext LocalWhiteboardExportResult.InvalidFileName
        // Everything thrown inside, including a missing preparedSource or an empty page list, is
        // routed through getOrElse below.
        runCatching {
            val rootFolder = File(request.storageTarget.root, ROOT_FOLDER)
            ensureDirectory(rootFolder)
            when (request.type) {
                LocalWhiteboardSaveType.SOURCE -> exportSource(
                    rootFolder = rootFolder,
                    baseName = baseName,
                    prepared = requireNotNull(preparedSource) { "Prepared source is required" }
                )

                LocalWhiteboardSaveType.PDF -> exportPdf(
                    rootFolder = rootFolder,
                    baseName = baseName,
                    pages = pages
                )

                LocalWhiteboardSaveType.IMAGE -> exportImages(
                    rootFolder = rootFolder,
                    baseName = baseName,
                    pages = pages
                )
            }
        }.getOrElse { throwable ->
            if (throwable is CancellationException) throw throwable
            // Cancellation has already been rethrown above. A DestinationAppearedException means
            // the file appeared between the first existence check and the rename, so it is
            // reported as Duplicate like the early check.
            if (throwable is DestinationAppearedException) {
                LocalWhiteboardExportResult.Duplicate
            } else {
                LocalWhiteboardExportResult.Failure(throwable)
            }
        }
    }

    private suspend fun exportSource(
        rootFolder: File,
        baseName: String,
        prepared: MSLocalWbPreparedSave
    ): LocalWhiteboardExportResult {
        val destination = File(rootFolder, "$baseName.wb")
        // Source files live directly in the root folder, not in a subfolder.
        if (destination.exists()) return LocalWhiteboardExportResult.Duplicate
        // Written to a hidden temporary file first, then renamed into place.
        val pending = File(rootFolder, ".$baseName-${UUID.randomUUID()}.wb.pending")
        // After a successful rename the pending file no longer exists, so the finally block only
        // removes output from a failed write or commit.
        try {
            writeContent(pending, prepared.content)
            commitPendingFile(pending, destination)
        } finally {
            if (pending.exists()) pending.delete()
        }
        // Size and timestamps in the reference are read from the renamed destination.
        return LocalWhiteboardExportResult.Success(
            destination,
            sourceReference(destination, prepared.content.mimeType)
        )
    }

    private fun exportPdf(
        rootFolder: File,
        baseName: String,
        pages: List<MSPage>
    ): LocalWhiteboardExportResult {
        // An empty list throws IllegalArgumentException, which export turns into Failure.
        require(pages.isNotEmpty()) { "Whiteboard has no pages" }
        val folder = File(rootFolder, PDF_FOLDER)
        ensureDirectory(folder)
        val destination = File(folder, "$baseName.pdf")
        if (destination.exists()) return LocalWhiteboardExportResult.Duplicate
        val pending = File(folder, ".$baseName-${UUID.randomUUID()}.pdf.pending")
        val document = PdfDocument()
        try {
            // Each page is rendered to its own bitmap and copied onto a PDF page of the same pixel
            // size, numbered from 1. Only one page bitmap is alive at a time because each is
            // recycled before the next page.
            pages.forEachIndexed { index, page ->
                val bitmap = createPageBitmap(page)
                try {
                    page.snapShotToBitmap(Canvas(bitmap))
                    val info = PdfDocument.PageInfo.Builder(
                        bitmap.width,
                        bitmap.height,
                        index + 1
                    ).create()
                    val pdfPage = document.startPage(info)
                    pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                    document.finishPage(pdfPage)
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }
            // The document is written only after every page is finished, so the pending file never
            // holds a partial page list from this loop.
            pending.outputStream().use(document::writeTo)
            commitPendingFile(pending, destination)
        } finally {
            // Close is wrapped so that a failure there neither replaces an earlier exception nor
            // skips deleting the pending file.
            runCatching { document.close() }
            if (pending.exists()) pending.delete()
        }
        return LocalWhiteboardExportResult.Success(destination)
    }

    private suspend fun exportImages(
        rootFolder: File,
        baseName: String,
        pages: List<MSPage>
    ): LocalWhiteboardExportResult {
        require(pages.isNotEmpty()) { "Whiteboard has no pages" }
        val parent = File(rootFolder, IMAGE_FOLDER)
        ensureDirectory(parent)
        // The image export is a directory named by the bare base name; normalizeBaseName strips no
        // extension for IMAGE.
        val destination = File(parent, baseName)
        if (destination.exists()) return LocalWhiteboardExportResult.Duplicate
        val pending = File(parent, ".$baseName-${UUID.randomUUID()}.pending")
        // Here the pending entry is a directory that collects the page files before being renamed
        // as a whole.
        ensureDirectory(pending)
        try {
            pages.forEachIndexed { index, page ->
                currentCoroutineContext().ensureActive()
                val bitmap = createPageBitmap(page)
                try {
                    page.snapShotToBitmap(Canvas(bitmap))
                    // Page 1 becomes 01.png, and page 12 becomes 12.png.
                    val fileName = "%02d.png".format(index + 1)
                    File(pending, fileName).outputStream().use { output ->
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                            throw IOException("Unable to encode PNG page")
                        }
                    }
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }
            // Same late-collision check as commitPendingFile, applied to the directory.
            if (destination.exists()) throw DestinationAppearedException()
            if (!pending.renameTo(destination)) {
                throw IOException("Unable to commit image directory")
            }
        } finally {
            // Recursive delete is needed because the pending directory may already hold page
            // files.
            if (pending.exists()) pending.deleteRecursively()
        }
        return LocalWhiteboardExportResult.Success(destination)
    }

    /**
     * Streams the source through a sink adapter into the file. fd.sync forces the bytes to storage
     * before the caller renames the file into place.
     */
    private suspend fun writeContent(file: File, content: MSFileWriteContent) {
        file.outputStream().use { output ->
            content.source.writeTo(
                object : MSFileContentSink {
                    override suspend fun write(buffer: ByteArray, offset: Int, size: Int) {
                        output.write(buffer, offset, size)
                    }
                }
            )
            output.fd.sync()
        }
    }

    /**
     * renameTo signals failure only by returning false, which becomes an IOException here. The
     * existence check turns a destination created since the caller's first check into
     * DestinationAppearedException.
     */
    private fun commitPendingFile(pending: File, destination: File) {
        if (destination.exists()) throw DestinationAppearedException()
        if (!pending.renameTo(destination)) {
            throw IOException("Unable to commit saved file")
        }
    }

    /**
     * The mime type falls back to WB_MIME_TYPE when the content supplies none.
     */
    private fun sourceReference(file: File, mimeType: String?): MSFileReference =
        MSFileReference(
            id = "path:${file.absolutePath}",
            locator = MSStorageLocator.AbsolutePath(file.absolutePath),
            name = file.name,
            mimeType = mimeType ?: WB_MIME_TYPE,
            extension = "wb",
            isDirectory = false,
            size = file.length(),
            lastModified = file.lastModified(),
            canRead = file.canRead(),
            canWrite = file.canWrite()
        )

    /**
     * A null size from the policy is treated as an invalid page and fails the export through
     * IOException.
     */
    private fun createPageBitmap(page: MSPage): Bitmap {
        val size = ShareImageSizePolicy.calculate(page.width, page.height)
            ?: throw IOException("Whiteboard page size is invalid")
        return Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * An existing non-directory at the path is an error rather than something to replace.
     */
    private fun ensureDirectory(directory: File) {
        if (directory.exists()) {
            if (!directory.isDirectory) {
                throw IOException("${directory.absolutePath} is not a directory")
            }
            return
        }
        // mkdirs can return false when the directory was created concurrently, so isDirectory is
        // rechecked before failing.
        if (!directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Unable to create ${directory.absolutePath}")
        }
    }

    /**
     * Returns null for an unusable name. For example, " Notes.WB " with SOURCE is trimmed, loses
     * its suffix case-insensitively and becomes "Notes", while ".wb" alone becomes blank and is
     * rejected. For IMAGE, "Notes.png" is kept whole.
     */
    private fun normalizeBaseName(rawName: String, type: LocalWhiteboardSaveType): String? {
        var name = rawName.trim()
        val suffix = when (type) {
            LocalWhiteboardSaveType.SOURCE -> ".wb"
            LocalWhiteboardSaveType.PDF -> ".pdf"
            LocalWhiteboardSaveType.IMAGE -> null
        }
        if (suffix != null && name.endsWith(suffix, ignoreCase = true)) {
            name = name.dropLast(suffix.length).trim()
        }
        if (
            name.isBlank() ||
            name == "." ||
            name == ".." ||
            INVALID_NAME.containsMatchIn(name)
        ) return null
        return name
    }

    // Walks up from the app-specific files directory to the root of its storage volume.
    private fun storageRootFromAppDirectory(directory: File): File? {
        // With a depth of 4, /storage/vol/Android/data/app/files walks up through app, data and
        // Android to /storage/vol. A missing parent at any step yields null.
        var root: File? = directory
        repeat(APP_DIRECTORY_DEPTH) {
            root = root?.parentFile
        }
        // The canonical form lets discoverStorageTargets compare it with the canonical primary
        // root.
        return root
            ?.takeIf { it.exists() && it.isDirectory }
            ?.canonicalFile
    }

    /**
     * Kept distinct from other IOExceptions so export can report a late collision as Duplicate.
     */
    private class DestinationAppearedException : IOException("Destination already exists")

    private companion object {
        /**
         * Every export goes under this folder on the target; PDFs and image folders go in the
         * subfolders below.
         */
        const val ROOT_FOLDER = "viiboard"
        const val PDF_FOLDER = "pdf"
        const val IMAGE_FOLDER = "image"
        const val WB_MIME_TYPE = "application/octet-stream"
        const val APP_DIRECTORY_DEPTH = 4
        /**
         * Rejects backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
         * pipe and control characters anywhere in the name.
         */
        val INVALID_NAME = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    }
}
