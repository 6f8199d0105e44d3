/*
 * Callback that receives each QRCodeStatus change from QRCodeView.
 */
package com.gartanix.mswhiteboardsdk.view

interface QRCodeViewInterface {
    /**
     * 二维码状态改变
     */
    fun onQRCodeStatusChanged(status: QRCodeStatus)
}
