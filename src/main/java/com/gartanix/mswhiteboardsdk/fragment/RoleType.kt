package com.gartanix.mswhiteboardsdk.fragment

/**
 * setInfo takes this as nullable, so a role may be left unset.
 */
enum class RoleType {
    Owner, Participant
}
