package com.gartanix.mswhiteboardsdk.fragment

/**
 * Only two values; setDeviceType takes it non-null, unlike RoleType in setInfo.
 */
enum class DeviceType {
    Rooms, Phone
}
