/*
 * Declares what a whiteboard fragment exposes: device type, server addresses, identity, whiteboard
 * type and commentary permission are set through it, and it also loads local data from a Uri,
 * connects, shuts down and reports whether annotation is enabled.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.net.Uri

interface IWBFragmentInterface {
    fun setDeviceType(deviceType: DeviceType)
    fun setShortlinkSvrAddr(port: Int)
    /**
     * hosts is one string, unlike the single-port short-link setter.
     */
    fun setLonglinkSvrAddr(ports: Array<Int>, hosts: String)
    /**
     * roleType is one of the two RoleType values.
     */
    fun setInfo(ownerMzNumber: String, sid: String, nickName: String, mzNumber: String, roleType: RoleType)
    fun loadWBDataFromLocal(path: Uri)
    fun startConnect()
    fun shutdownWhiteboard()
    fun toggleCommentaryPermission(isEnable: Boolean)
    fun setWhiteboardType(whiteboardType: WhiteboardType)
    fun isAnnotationEnabled(): Boolean
}
