package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 删除单个背景的结果
data class DeleteResult(
    @SerializedName("id") val id: String,
    @SerializedName("result") val result: Boolean
)
