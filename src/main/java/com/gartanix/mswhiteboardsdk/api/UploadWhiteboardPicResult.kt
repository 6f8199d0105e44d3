package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 上传成功后的图片
data class UploadWhiteboardPicResult(
    @SerializedName("id") val id: String,
    @SerializedName("url") val url: String
)
