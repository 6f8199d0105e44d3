/*
 * Two callbacks: one gets a clicked color int, the other nothing.
 */
package com.gartanix.mswhiteboardsdk.view

interface ColorItemClickListner {

    fun onColorItemClicked(color: Int)

    fun onColorWheelClicked()
}
