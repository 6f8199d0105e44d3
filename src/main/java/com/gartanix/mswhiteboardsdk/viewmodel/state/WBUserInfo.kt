/*
 * Mutable record of a user's identity and role, defaulting to empty strings and the participant
 * role.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswhiteboardsdk.fragment.RoleType

/**
 * A whiteboard user and the gesture dispatcher that draws for that user.
 */
class WBUserInfo(
    var nickName: String = "",
    var mzNumber: String = "",
    var roleType: RoleType = RoleType.Participant,
    var sessionId: String = "",
    var ownerMzNumber: String = ""
) {
    /**
     * Every instance starts with a dispatcher of its own; because it is a var, it can be swapped
     * later.
     */
    var msGestureDispatcher: MSGestureDispatcher = MSGestureDispatcher()
}
