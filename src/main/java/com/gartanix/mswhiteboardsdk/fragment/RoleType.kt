/*
 * Gives the two roles that setInfo accepts as roleType.
 */
package com.gartanix.mswhiteboardsdk.fragment

enum class RoleType {
    Owner, Participant
}
