/*
 * Holds one snapshot's mutable bitmap, file path and selection flag, where only isSelected is
 * non-null.
 */
package com.gartanix.mswhiteboardsdk.bean

import android.graphics.Bitmap

class SnapshotModel(var bitmap: Bitmap?, var path: String?, var isSelected: Boolean)
