/*
 * Fixed MarsServiceProfile built from constructor values; a null host is returned as an empty
 * string, and each longLinkPorts call returns a fresh copy of the port array.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.MarsServiceProfile

/**
 * Mars 服务配置
 * 提供连接 Mars 服务所需的配置信息
 */
class StableMarsServiceProfile(
    private val productId: Short,
    private val host: String?,
    private val ports: IntArray,
    private val shortPort: Int,
) : MarsServiceProfile {
    override fun productID(): Short = productId
    override fun longLinkHost(): String = host.orEmpty()
    override fun longLinkPorts(): IntArray = ports.clone()
    override fun shortLinkPort(): Int = shortPort
}
