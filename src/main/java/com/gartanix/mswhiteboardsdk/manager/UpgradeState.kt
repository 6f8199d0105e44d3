package com.gartanix.mswhiteboardsdk.manager

/**
 * IDLE is the state a new UpgradeInfo starts in.
 */
enum class UpgradeState {
    IDLE,        // 空闲
    CHECKING,    // 检查中
    LATEST,      // 已是最新版本
    HAS_UPDATE,  // 发现新版本
    DOWNLOADING, // 下载中
    DOWNLOADED,  // 下载完成
    INSTALLING,  // 安装中
    INSTALLED,   // 安装完成
    FAILED       // 失败
}
