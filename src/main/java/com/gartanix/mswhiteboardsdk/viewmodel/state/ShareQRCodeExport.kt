/*
 * Online-mode counterpart of the local QR export: keeps the share type and pages and hands them to
 * the online view model's share exporter.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult

/**
 * 在线模式二维码分享导出任务。
 */
internal class ShareQRCodeExport(
    private val viewModel: WhiteboardViewModel,
    private val type: Int,
    private val pages: List<MSPage>,
) {
    suspend fun execute(): ShareOperationResult = viewModel.shareExporter.exportAndUpload(type, pages)
}
