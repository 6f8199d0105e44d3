package com.gartanix.mswhiteboardsdk.ocr

import com.google.gson.annotations.SerializedName

// 豆包图生图返回
data class DoubaoImageGenerateResponse(
    @SerializedName("data") val data: List<DoubaoImageData>? = null,
    @SerializedName("error") val error: OpenAiImageError? = null
)

// 单张结果图片地址
data class DoubaoImageData(
    @SerializedName("url") val url: String? = null
)
