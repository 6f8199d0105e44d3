/*
 * Shares a meeting Uri with an external app. It grants that package read and write access, then
 * starts an activity with a meeting action, a whiteboard MIME type and the given type code, or
 * shows a toast when nothing resolves.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.utils.Toaster

class JoinMeetingUriCallback(
    private val fragment: WhiteboardLocalFragment,
    private val type: Int
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Returns early while the fragment is detached or its binding is cleared, so nothing is
        // granted or launched.
        if (!fragment.isAdded) return
        val context = fragment.context ?: return
        val bind = fragment._binding ?: return

        context.grantUriPermission("com.gartanix.mtalk", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        val intent = Intent().apply {
            action = "com.gartanix.mtalk.ACTION.MEETING"
            putExtra("type", this@JoinMeetingUriCallback.type)
            setDataAndType(uri, "application/x-whiteboard")
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        }
        Log.i(fragment.TAG, "打印一下 -> $intent")
        // The loading overlay is dismissed in both branches, before either launching or toasting.
        bind.loadingHudLocal.dismiss()
        if (intent.resolveActivity(context.packageManager) != null) {
            Log.i(fragment.TAG, "打印一下是否启动")
            fragment.startActivity(intent)
        } else {
            Toaster.showToastCenter(context, fragment.getString(R.string.viitalk_not_install))
        }
    }
}
