/*
 * Holds the SDK's fixed server addresses and rewrites them to a base read from a system property
 * on every call, so a property set later applies to the next call. serverHost takes the host of
 * that base; if the base has no host, the given host stays.
 */
package com.gartanix

import java.net.URI

/**
 * Server addresses shared by the SDK, and the one setting that points them elsewhere: the system
 * property `whiteboard.server` (a base such as http://127.0.0.1:18080). Unset, every default stays.
 */
object Defines {
    const val SERVER_SETTING = "whiteboard.server"

    /** OSS for shared files: the STS token service, and the public address of the uploaded files. */
    const val OSS_TOKEN_URL = "https://sts.whiteboard.example/oss/token"
    const val OSS_PREFIX_URL = "https://wbshare.oss.example/whiteboard/"

    /** Gives [url] with its scheme and host replaced by the setting's base, or [url] as it is. */
    @JvmStatic
    fun serverUrl(url: String): String {
        val base = System.getProperty(SERVER_SETTING) ?: return url
        // A url without "://" is returned unchanged.
        val hostStart = url.indexOf("://").takeIf { it >= 0 }?.plus(3) ?: return url
        val pathStart = url.indexOf('/', hostStart).takeIf { it >= 0 } ?: url.length
        return base.trimEnd('/') + url.substring(pathStart)
    }

    /** Gives the setting's host in place of [host], or [host] as it is. */
    @JvmStatic
    fun serverHost(host: String): String =
        System.getProperty(SERVER_SETTING)?.let { URI(it).host } ?: host
}
