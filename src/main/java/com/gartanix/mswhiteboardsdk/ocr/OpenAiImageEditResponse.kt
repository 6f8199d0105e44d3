package com.gartanix.mswhiteboardsdk.ocr

import com.google.gson.annotations.SerializedName

// 图片编辑接口返回
data class OpenAiImageEditResponse(
    @SerializedName("data")
    val data: List<OpenAiImageData>? = null,

    @SerializedName("error")
    val error: OpenAiImageError? = null
)

// 单张结果图片（base64）
data class OpenAiImageData(
    @SerializedName("b64_json")
    val base64Json: String? = null
)
