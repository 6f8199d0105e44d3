package com.gartanix.mswhiteboardsdk.manager

/**
 * Mars 服务器状态
 */
 enum class MarsServerStatus {
    /** 开始连接 */
    StartConnect,
    /** 连接中 */
    Connecting,
    /** 已连接 */
    Connected,
    /** 已断开 */
    DisConnected,
    /** 连接失败 */
    Failed,
    /** 开始上传本地数据 */
    StartUploadLocalData,
    /** 开始获取历史数据 */
    StartFetchHistoryData,
    /** 正在处理数据 */
    DealData,
    /** 数据处理成功 */
    DealDataSuc,
}
