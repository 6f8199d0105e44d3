/*
 * Both methods get the tapped tool's pen type; the tool's enabled flag decides which one runs.
 */
package com.gartanix.mswhiteboardsdk.view

/**
 * Receives the pen type of the tool tapped in a PenToolSelectView; a tool that is switched off
 * reports to onDisabledToolClick instead.
 */
interface PenToolClickListener {
    fun onToolClick(index: Int)

    fun onDisabledToolClick(index: Int)
}
