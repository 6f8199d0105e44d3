/*
 * Maps each MSFileCategory to a filter. IMAGE, DOCUMENT, VIDEO and AUDIO OR a MIME filter with an
 * extension filter, while WHITEBOARD, ARCHIVE and APK use extensions alone. Every category except
 * ALL is then wrapped so that directories stay accepted. Each call builds new filter instances,
 * except ALL, which returns the shared singleton.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.filter

/** Creates reusable MIME/extension filters for [MSFileCategory]. */
object MSFileCategoryFilterFactory {
    fun create(category: MSFileCategory): MSFileFilter = when (category) {
        MSFileCategory.ALL -> MSAcceptAllFileFilter

        MSFileCategory.WHITEBOARD ->
            MSExtensionFileFilter(setOf("wb"))

        // Either signal is enough: a file with a null mimeType named photo.heic matches through
        // its extension, and image/tiff matches through the MIME wildcard.
        MSFileCategory.IMAGE ->
            MSOrFileFilter(
                MSMimeTypeFileFilter(setOf("image/*")),
                MSExtensionFileFilter(
                    setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "svg")
                )
            )

        MSFileCategory.DOCUMENT ->
            MSOrFileFilter(
                MSMimeTypeFileFilter(setOf("application/pdf", "text/*")),
                MSExtensionFileFilter(
                    setOf("pdf", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx")
                )
            )

        MSFileCategory.VIDEO ->
            MSOrFileFilter(
                MSMimeTypeFileFilter(setOf("video/*")),
                MSExtensionFileFilter(setOf("mp4", "mkv", "avi", "mov", "webm", "3gp", "m4v"))
            )

        MSFileCategory.AUDIO ->
            MSOrFileFilter(
                MSMimeTypeFileFilter(setOf("audio/*")),
                MSExtensionFileFilter(setOf("mp3", "wav", "aac", "m4a", "flac", "ogg", "wma"))
            )

        // There is no MIME filter here, so archives are recognised only by extension, whatever
        // MIME type the file reports.
        MSFileCategory.ARCHIVE ->
            MSExtensionFileFilter(setOf("zip", "rar", "7z", "tar", "gz", "bz2"))

        MSFileCategory.APK ->
            MSExtensionFileFilter(setOf("apk"))
    }.let { fileFilter ->
        // ALL already accepts directories; specific categories still need
        // directories kept visible for navigation.
        if (category == MSFileCategory.ALL) fileFilter else MSDirectoryAlwaysVisibleFilter(fileFilter)
    }
}
