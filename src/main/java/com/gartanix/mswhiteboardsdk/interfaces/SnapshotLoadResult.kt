/*
 * Outcome a snapshot request delivers to its callback: the snapshots, Busy, Cancelled, or a
 * failure that always carries its cause.
 */
package com.gartanix.mswhiteboardsdk.interfaces

import com.gartanix.mswhiteboardsdk.bean.SnapshotModel

sealed class SnapshotLoadResult {
    class Success(val snapshots: ArrayList<SnapshotModel>) : SnapshotLoadResult()
    object Busy : SnapshotLoadResult()
    object Cancelled : SnapshotLoadResult()
    class Failure(val cause: Throwable) : SnapshotLoadResult()
}
