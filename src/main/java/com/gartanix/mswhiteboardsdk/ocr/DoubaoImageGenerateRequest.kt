package com.gartanix.mswhiteboardsdk.ocr

import com.google.gson.annotations.SerializedName

// 豆包图生图请求
data class DoubaoImageGenerateRequest(
    @SerializedName("model") val model: String?,
    @SerializedName("prompt") val prompt: String?,
    @SerializedName("image") val image: String?,
    @SerializedName("size") val size: String?,
    @SerializedName("stream") val stream: Boolean,
    @SerializedName("response_format") val responseFormat: String,
    @SerializedName("watermark") val watermark: Boolean
)
