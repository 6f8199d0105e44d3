/*
 * Declares one call that shows or hides the note-mode button.
 */
package com.gartanix.mswhiteboardsdk.fragment

interface IWBFragmentInterface4ScreenMode {
    fun setNoteModeBtnShown(isShow: Boolean)
}
