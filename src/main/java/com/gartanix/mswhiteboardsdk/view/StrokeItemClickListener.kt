/*
 * Receives the stroke width of whichever stroke item was tapped.
 */
package com.gartanix.mswhiteboardsdk.view

interface StrokeItemClickListener {

    fun onStrokeItemClicked(strokeWidth:Int)
}
