/*
 * Saves the whiteboard as a picture when invoked and delivers the resulting Uri to the optional
 * callback on the main thread.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri
import com.gartanix.mswhiteboardsdk.utils.MainThread

/**
 * 把白板保存为图片，并在主线程把得到的 [Uri] 交给 callback。
 */
internal class SavePicThenCallback(
    private val fragment: WhiteboardLocalFragment,
    private val callback: ((Uri) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        // A null callback still triggers the save; only the delivery is skipped.
        fragment.saveWBFileAsPic2Disk { uri ->
            if (callback != null) MainThread.runOnMainThread { callback.invoke(uri) }
        }
    }
}
