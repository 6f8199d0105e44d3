/*
 * Sets a page's background to an image fetched through the repository, then applies the downloaded
 * result on the main thread. If the page already has a path-bitmap background, that drawable is
 * updated in place, reloaded, and the thumbnail is marked dirty. Otherwise the background is
 * replaced by a new path-bitmap drawable. A null or empty result is only logged, and success is
 * not called.
 */
package com.gartanix.mswhiteboardsdk.extension

import android.content.Context
import android.util.Log
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswbframework.page.MSPageBgDrawable
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository
import com.gartanix.mswhiteboardsdk.utils.MainThread
import java.io.File

fun MSPage.setUrl4Background(imageUrl: String, repository: WhiteboardRepository, ctx: Context, backgroundColor: Int, success: () -> Unit) {
    val cacheDir = File(ctx.filesDir, "whiteboard_cache")
    repository.downloadWhiteboardImage(ctx, imageUrl) { result, error ->
        MainThread.runOnMainThread {
            if (result.isNullOrEmpty()) {
                Log.e("MSPage.setUrl4Background", "切换pic背景出错了 -> $error")
            } else {
                val bg: MSPageBgDrawable? = background
                if (bg is MSPagePathBitmapDrawable) {
                    Log.i("MSPage.setUrl4Background", "相同背景类型")
                    bg.setBitmapPath(result)
                    bg.downloadUrlString = imageUrl
                    bg.bgColor = backgroundColor
                    bg.reload()
                    pageThumbnail.dirtyThumbnail()
                } else {
                    Log.i("MSPage.setUrl4Background", "不同背景类型")
                    // Any other background, including null, is replaced rather than converted, and
                    // this branch does not call reload or dirtyThumbnail.
                    background = MSPagePathBitmapDrawable().apply {
                        setBitmapPath(result)
                        bgColor = backgroundColor
                        downloadUrlString = imageUrl
                    }
                }
                success()
                Log.i("MSPage.setUrl4Background", "切换pic背景成功了 -> $result")
            }
        }
    }
}
