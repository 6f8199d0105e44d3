package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 设备当天 AI 生图是否已超出限额
data class AiCreatePicOverloadInfo(
    @SerializedName("isOverload") val isOverload: Boolean
)
