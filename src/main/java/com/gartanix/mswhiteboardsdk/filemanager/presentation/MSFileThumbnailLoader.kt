/*
 * Shows a file's thumbnail in an ImageView through Glide. The resolved fallback icon is set at
 * once, and only files with a preview kind get a bitmap request. For video files, that request
 * decodes a single frame near one second.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

import java.io.File

object MSFileThumbnailLoader {
    /**
     * One second in microseconds, the time of the video frame used as the thumbnail.
     */
    private const val VIDEO_FRAME_TIME_US = 1_000_000L

    fun load(file: MSFileReference, target: ImageView, width: Int, height: Int) {
        // Clearing first cancels any earlier request on a reused view, so that request's result
        // cannot land over this file's icon.
        clear(target)
        val fallback = MSFileIconResolver.resolve(file)
        target.setImageResource(fallback)
        val kind = MSFileIconResolver.previewKind(file)
        if (kind == MSFileIconResolver.PreviewKind.NONE) return
        val model = when (val locator = file.locator) {
            is MSStorageLocator.AbsolutePath -> File(locator.value)
            is MSStorageLocator.ContentUri -> Uri.parse(locator.value)
        }
        // The signature joins stable id, modification time and size, so a changed file gets a new
        // cache key. Only the resized result is kept on disk.
        val options = RequestOptions()
            .override(width, height)
            .centerCrop()
            .placeholder(fallback)
            .error(fallback)
            .fallback(fallback)
            .signature(ObjectKey("${file.stableId}:${file.lastModified}:${file.size}"))
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .dontAnimate()
        if (kind == MSFileIconResolver.PreviewKind.VIDEO) {
            options.frame(VIDEO_FRAME_TIME_US)
                .set(VideoDecoder.FRAME_OPTION, MediaMetadataRetriever.OPTION_CLOSEST)
        }
        Glide.with(target).asBitmap().load(model).apply(options).into(target)
    }

    fun clear(target: ImageView) = Glide.with(target).clear(target)
}
