/*
 * Chooses a drawable icon and a preview kind for a file entry. Both first take the entry's
 * normalized extension, or else the lowercased text after the last dot of the display name. They
 * match it against fixed extension sets, and only then fall back to the MIME type. In the when
 * blocks the first matching branch wins, so the order of branches decides any overlap. Directories
 * short-circuit to the folder icon or to no preview.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import java.util.Locale

internal object MSFileIconResolver {

    /**
     * IMAGE and VIDEO mark entries that can show a thumbnail preview, and NONE covers directories
     * and every other file.
     */
    enum class PreviewKind {
        NONE,
        IMAGE,
        VIDEO
    }

    /**
     * The extension sets are lowercase and have no leading dot, and they are matched against the
     * derived extension exactly.
     */
    private val WHITEBOARD_EXTENSIONS = setOf("wb", "wbd")
    private val IMAGE_EXTENSIONS = setOf(
        "jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif", "svg"
    )
    private val DOCUMENT_EXTENSIONS = setOf("doc", "docx", "rtf", "odt")
    private val PRESENTATION_EXTENSIONS = setOf("ppt", "pptx", "odp")
    private val SPREADSHEET_EXTENSIONS = setOf("xls", "xlsx", "csv", "ods")
    private val TEXT_EXTENSIONS = setOf("txt", "md", "log")
    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "wav", "aac", "flac", "m4a", "ogg", "wma"
    )
    private val VIDEO_EXTENSIONS = setOf(
        "mp4", "mkv", "avi", "mov", "webm", "3gp", "m4v"
    )
    private val ARCHIVE_EXTENSIONS = setOf(
        "zip", "rar", "7z", "tar", "gz", "bz2"
    )

    /**
     * The MIME sets are used only by resolveMimeType, after no extension set has matched.
     */
    private val WORD_MIME_TYPES = setOf(
        "application/msword",
        "application/rtf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.oasis.opendocument.text"
    )

    private val SPREADSHEET_MIME_TYPES = setOf(
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.oasis.opendocument.spreadsheet"
    )

    private val PRESENTATION_MIME_TYPES = setOf(
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "application/vnd.oasis.opendocument.presentation"
    )

    private val ARCHIVE_MIME_TYPES = setOf(
        "application/zip",
        "application/x-rar-compressed",
        "application/x-7z-compressed",
        "application/gzip"
    )

    fun resolve(file: MSFileReference): Int {
        if (file.isDirectory) return R.drawable.ic_file_manager_folder

        // normalizedExtension is used as given when it is non-null. Otherwise "Photo.JPG" gives
        // "jpg", and a name with no dot such as "README" gives an empty string, which matches no
        // set and so falls through to the MIME type.
        val extension = file.normalizedExtension
            ?: file.displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)

        // "csv" appears only in SPREADSHEET_EXTENSIONS, so "data.csv" gets the xls icon. Any
        // extension not listed, including an empty one, is decided by the MIME type.
        return when {
            extension in WHITEBOARD_EXTENSIONS -> {
                R.drawable.ic_file_manager_category_whiteboard
            }
            extension in IMAGE_EXTENSIONS -> R.drawable.ic_file_manager_category_image
            extension in DOCUMENT_EXTENSIONS -> R.drawable.ic_file_manager_file_doc
            extension == "pdf" -> R.drawable.ic_file_manager_file_pdf
            extension in PRESENTATION_EXTENSIONS -> R.drawable.ic_file_manager_file_ppt
            extension in SPREADSHEET_EXTENSIONS -> R.drawable.ic_file_manager_file_xls
            extension in TEXT_EXTENSIONS -> R.drawable.ic_file_manager_file_txt
            extension in AUDIO_EXTENSIONS -> R.drawable.ic_file_manager_file_audio
            extension in VIDEO_EXTENSIONS -> R.drawable.ic_file_manager_category_video
            extension in ARCHIVE_EXTENSIONS -> {
                R.drawable.ic_file_manager_category_archive
            }
            extension == "apk" -> R.drawable.ic_file_manager_category_apk
            else -> resolveMimeType(file.mimeType)
        }
    }

    /**
     * A file previews when either its extension or its MIME prefix says image or video. Image is
     * tested first, so "clip.mp4" with a null MIME type gives VIDEO, and "x.bin" with "image/png"
     * gives IMAGE.
     */
    fun previewKind(file: MSFileReference): PreviewKind {
        if (file.isDirectory) return PreviewKind.NONE

        val extension = file.normalizedExtension
            ?: file.displayName.substringAfterLast('.', "")
                .lowercase(Locale.ROOT)
        return when {
            extension in IMAGE_EXTENSIONS || isType(file.mimeType, "image/") -> {
                PreviewKind.IMAGE
            }
            extension in VIDEO_EXTENSIONS || isType(file.mimeType, "video/") -> {
                PreviewKind.VIDEO
            }
            else -> PreviewKind.NONE
        }
    }

    /**
     * A null value yields false. Otherwise the value is trimmed and lowercased, so " Image/PNG"
     * matches the prefix "image/".
     */
    private fun isType(value: String?, prefix: String): Boolean {
        return value?.trim()?.lowercase(Locale.ROOT)?.startsWith(prefix) == true
    }

    private fun resolveMimeType(mimeType: String?): Int {
        // A null MIME type becomes an empty string, which matches no branch and ends at the
        // unknown icon.
        val normalized = mimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return when {
            normalized == "application/pdf" -> R.drawable.ic_file_manager_file_pdf
            normalized in WORD_MIME_TYPES -> R.drawable.ic_file_manager_file_doc
            normalized in SPREADSHEET_MIME_TYPES -> R.drawable.ic_file_manager_file_xls
            normalized in PRESENTATION_MIME_TYPES -> R.drawable.ic_file_manager_file_ppt
            // This exact check has to come before the "text/" prefix branch, or "text/csv" would
            // get the txt icon instead of the spreadsheet one.
            normalized == "text/csv" -> R.drawable.ic_file_manager_file_xls
            normalized.startsWith("text/") -> R.drawable.ic_file_manager_file_txt
            normalized.startsWith("audio/") -> R.drawable.ic_file_manager_file_audio
            normalized.startsWith("image/") -> R.drawable.ic_file_manager_category_image
            normalized.startsWith("video/") -> R.drawable.ic_file_manager_category_video
            normalized == "application/vnd.android.package-archive" -> {
                R.drawable.ic_file_manager_category_apk
            }
            normalized in ARCHIVE_MIME_TYPES -> {
                R.drawable.ic_file_manager_category_archive
            }
            else -> R.drawable.ic_file_manager_file_unknown
        }
    }
}
