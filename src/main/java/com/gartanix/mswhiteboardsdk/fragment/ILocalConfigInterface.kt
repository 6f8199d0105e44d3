/*
 * Declares the calls for passing in a version string and an UpgradeInfo value.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.manager.UpgradeInfo

interface ILocalConfigInterface {
    fun setVersionString(versionString: String)

    fun updateUpgradeInfo(info: UpgradeInfo)
}
