/*
 * Callback contract for reporting annotation and commentary toggles, laser state, server connect
 * and disconnect, close clicks and fragment lifecycle steps; each lifecycle call passes a Context.
 */
package com.gartanix.mswhiteboardsdk

import android.content.Context

interface IWBStatusListener {
    fun onAnnotationEnabled(isEnable: Boolean)

    fun onCloseBtnClicked()

    fun onCommentaryPermissionChanged(isEnable: Boolean)

    fun onLaserMouseActive(isActive: Boolean)

    fun onWBServerConnected()

    fun onWBServerDisconnected()

    fun onWBFragmentCreated(context: Context)

    fun onWBFragmentDestroy(context: Context)

    fun onWBFragmentPause(context: Context)

    fun onWBFragmentResume(context: Context)
}
