package com.gartanix.mswhiteboardsdk.manager

import com.google.gson.reflect.TypeToken

/**
 * Map 类型适配器
 * 用于 Gson 解析 JSON 字符串为 Map
 */
class MarsManagerMapType : TypeToken<Map<String, Any>>()
