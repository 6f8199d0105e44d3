package com.gartanix.mswhiteboardsdk.manager

/**
 * Mars 连接状态
 */
enum class MarsConnectionState {
    /** 空闲状态 */
    IDLE,
    /** 连接中 */
    CONNECTING,
    /** 已连接 */
    CONNECTED,
    /** 断开中 */
    DISCONNECTING,
}
