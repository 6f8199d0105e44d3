package com.gartanix.mswhiteboardsdk.ocr

import com.google.gson.annotations.SerializedName

// 错误详情
data class OpenAiImageError(
    @SerializedName("message")
    val message: String? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("code")
    val code: String? = null
)
