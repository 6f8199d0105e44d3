package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 自定义背景列表
data class ResponseData(
    @SerializedName("data") val data: List<CustomWhiteboardBGPicModel>?
)
