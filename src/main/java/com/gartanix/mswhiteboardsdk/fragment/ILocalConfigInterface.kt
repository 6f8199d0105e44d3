package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.manager.UpgradeInfo

interface ILocalConfigInterface {
    fun setVersionString(versionString: String)

    /**
     * The info parameter is nullable, so implementations must accept a null UpgradeInfo.
     */
    fun updateUpgradeInfo(info: UpgradeInfo?)
}
