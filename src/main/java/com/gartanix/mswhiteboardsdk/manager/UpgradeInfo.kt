/*
 * Immutable snapshot of an upgrade check: versions, download progress (-1 by default), current
 * state and error message.
 */
package com.gartanix.mswhiteboardsdk.manager

data class UpgradeInfo(
    val localVersion: String,
    val remoteVersion: String? = null,
    val hasNewVersion: Boolean = false,
    val isDownloaded: Boolean = false,
    val progress: Int = -1,
    val state: UpgradeState = UpgradeState.IDLE,
    val errorMsg: String? = null
)
