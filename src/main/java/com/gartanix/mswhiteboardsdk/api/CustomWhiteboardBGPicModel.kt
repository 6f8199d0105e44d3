package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 用户上传的自定义背景
data class CustomWhiteboardBGPicModel(
    @SerializedName("id") val id: String,
    @SerializedName("mzNumber") val mzNumber: String,
    @SerializedName("url") val url: String
)
