/*
 * Callback that reports a tab choice through the isLeft flag.
 */
package com.gartanix.mswhiteboardsdk.view

interface OnTabSelectedListener {
    fun onTabSelected(isLeft: Boolean)
}
