package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 提交计数后设备当天已用的 AI 生图次数
data class AiCreatePicCountInfo(
    @SerializedName("count") val count: Int
)
