/*
 * Opens a local .wb file by passing a stream from the storage repository to the service, together
 * with the canvas size, page limit, local user and an asset cache directory under the app cache
 * dir.
 */
package com.gartanix.mswhiteboardsdk.viewmodel.state

import android.app.Application
import com.gartanix.mswbframework.bean.MSUserInfo
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.localfile.MSWbOpenResult

/**
 * 本地 `.wb` 打开任务。
 *
 * 负责把源文件交给 Service 解析，并确保输入流关闭。
 */
internal class LocalWbOpener(
    private val viewModel: WhiteboardLocalViewModel,
    private val source: MSFileReference,
    private val canvasWidth: Int,
    private val canvasHeight: Int,
    private val localUserInfo: MSUserInfo,
) {
    /**
     * use closes the input stream when open returns and also when it throws.
     */
    suspend fun execute(): MSWbOpenResult = viewModel.localWbStorageRepository.openInput(source).use { input ->
        viewModel.localWbService.open(
            input,
            viewModel.getApplication<Application>().cacheDir.resolve(LOCAL_WB_ASSET_CACHE_DIRECTORY),
            canvasWidth,
            canvasHeight,
            viewModel.maxPageCount,
            localUserInfo,
        )
    }
}
