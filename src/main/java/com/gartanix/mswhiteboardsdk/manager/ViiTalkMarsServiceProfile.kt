/*
 * Supplies connection settings to the Mars networking library through MarsServiceProfile. The
 * setters change the long-link host, long-link ports and short-link port, and the getters return
 * whatever was last stored.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.MarsServiceProfile

class ViiTalkMarsServiceProfile: MarsServiceProfile {
    private var productID:Int = 200

    private var longLinkHost:String = "longlink.example"
    private var longLinkPorts:IntArray = intArrayOf(8166)
    private var shortLinkPort:Int = 9915

    fun setLongLinkHost(host: String) {
        longLinkHost = host
    }

    fun setLongLinkPorts(ports: IntArray) {
        longLinkPorts = ports
    }

    fun setShortLinkPort(port: Int) {
        shortLinkPort = port
    }


    /**
     * Narrowed to Short as the interface requires; the fixed 200 fits unchanged.
     */
    override fun productID(): Short {
        return productID.toShort()
    }

    override fun longLinkHost(): String {
        return longLinkHost
    }

    /**
     * Returns the stored array itself, so callers and setLongLinkPorts share one array.
     */
    override fun longLinkPorts(): IntArray {
        return longLinkPorts
    }

    override fun shortLinkPort(): Int {
        return shortLinkPort
    }

}
