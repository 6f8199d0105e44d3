/*
 * Names two whiteboard modes, Normal and Screen, as plain enum constants.
 */
package com.gartanix.mswhiteboardsdk.fragment

enum class WhiteboardType {
    Normal, Screen
}
