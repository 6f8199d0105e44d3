package com.gartanix.mswhiteboardsdk.fragment

/**
 * Only two values; setDeviceType takes it non-null.
 */
enum class DeviceType {
    Rooms, Phone
}
