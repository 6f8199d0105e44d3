/*
 * Process-wide holder of the latest UpgradeInfo: update stores it both in currentState for direct
 * reads and in a StateFlow, starting at null, that collectors observe.
 */
package com.gartanix.mswhiteboardsdk.manager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 更新中心
 * 管理升级相关的状态信息
 */
 object UpdateCenter {
    private val _stateFlow = MutableStateFlow<UpgradeInfo?>(null)

    /**
     * 当前升级状态
     */
    val stateFlow: StateFlow<UpgradeInfo?> = _stateFlow

    var currentState: UpgradeInfo? = null
        private set

    /**
     * 更新升级状态
     * @param info 升级信息
     */
    fun update(info: UpgradeInfo) {
        currentState = info
        _stateFlow.value = info
    }
}
