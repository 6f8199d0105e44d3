package com.gartanix.mswhiteboardsdk.view

/**
 * States that QRCodeView reports through QRCodeViewInterface.
 */
enum class QRCodeStatus {
    Loading,      //加载中
    Show,         //显示二维码
    Retry,        //重试状态
    Canceled      //取消
}
