/*
 * Adapts a nullable Uri callback into a non-null function type and posts each Uri to the main
 * thread.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri
import com.gartanix.mswhiteboardsdk.utils.MainThread

/**
 * 把一次 [Uri] 回调跳到主线程执行；callback 为空时忽略。
 */
internal class MainThreadUriCallback(
    private val callback: ((Uri) -> Unit)?,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        if (callback != null) MainThread.runOnMainThread { callback.invoke(uri) }
    }
}
