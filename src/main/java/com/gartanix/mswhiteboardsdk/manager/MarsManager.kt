package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo

/**
 * Both must hold: matching owner number and the Owner role.
 */
private fun WBUserInfo.isOwner(): Boolean {
    return ownerMzNumber == mzNumber && roleType == RoleType.Owner
}
