/*
 * Checks the trimmed address against Patterns.EMAIL_ADDRESS, then starts an ACTION_SENDTO mailto:
 * intent, and closes only if that start succeeded.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Context
import android.net.Uri
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R

/**
 * Asks for an e-mail address and hands it to the device's mail app. An address that is not valid
 * keeps the dialog open.
 */
class SendEmailDialog(context: Context) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.dialog_sendemail

    override fun onCreate() {
        super.onCreate()
        val emailET = findViewById<EditText>(R.id.et_email)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            val address = emailET.text.toString().trim()
            // No error is shown; an input such as "name@" just leaves the dialog open.
            if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                return@setOnClickListener
            }
            try {
                context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")))
            } catch (e: ActivityNotFoundException) {
                return@setOnClickListener
            }
            dismiss()
        }
    }
}
