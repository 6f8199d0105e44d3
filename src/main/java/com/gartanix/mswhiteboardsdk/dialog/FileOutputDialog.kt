/*
 * Shows a centered popup holding a save-path text field, with its width set to half the screen.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.widget.EditText
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.gartanix.mswhiteboardsdk.R

class FileOutputDialog(context: Context) : CenterPopupView(context) {
    /**
     * Bound in onCreate, so reading it earlier throws UninitializedPropertyAccessException, as it
     * is lateinit.
     */
    private lateinit var savePathET: EditText
    override fun getImplLayoutId(): Int {
        return R.layout.dialog_fileoutput
    }

    override fun onCreate() {
        super.onCreate()
        savePathET = findViewById(R.id.et_save_path)
        initialClickListener()
    }

    private fun initialClickListener() {
    }

    override fun getPopupWidth(): Int {
        // Half the screen width in pixels, truncated toward zero, so a 1920 px screen gives 960
        // and a 1081 px screen gives 540.
        return (XPopupUtils.getScreenWidth(context) * 0.5).toInt()
    }

    override fun getPopupHeight(): Int {
        return 0
    }
}
