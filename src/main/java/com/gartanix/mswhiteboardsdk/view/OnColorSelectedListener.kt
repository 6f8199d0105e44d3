/*
 * Callback that receives the chosen color as an Int.
 */
package com.gartanix.mswhiteboardsdk.view

interface OnColorSelectedListener {
    fun onColorSelected(color: Int)
}
