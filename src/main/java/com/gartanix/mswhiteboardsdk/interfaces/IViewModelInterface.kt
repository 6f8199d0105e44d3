/*
 * Exposes view model work to the popup and the dialog: snapshot and share QR requests answer
 * asynchronously through a result callback and can be cancelled, and getActiveOperation tells
 * which long task is running.
 */
package com.gartanix.mswhiteboardsdk.interfaces

import com.gartanix.mswhiteboardsdk.bean.SnapshotModel

/**
 * The part of a whiteboard view model that the page thumbnail popup and the share dialog use.
 */
interface IViewModelInterface {
    fun getSnapshots(): ArrayList<SnapshotModel>
    fun getPageCount(): Int
    fun requestSnapshots(callback: (SnapshotLoadResult) -> Unit)
    fun cancelSnapshotRequest()
    fun clearSnapshots()
    fun getActiveOperation(): WhiteboardOperation
    fun makeShareQRCode(type: Int, callback: (ShareOperationResult) -> Unit)
    fun cancelShareQRCode()
}
