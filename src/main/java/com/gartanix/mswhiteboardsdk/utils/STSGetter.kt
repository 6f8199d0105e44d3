/*
 * Supplies temporary object-storage credentials by fetching a JSON document over HTTP and caching
 * it for ten minutes. The token getter and getProperty both read through the caching property,
 * which fetches again when the cache is empty or stale. The fetch helper makes up to ten attempts
 * and returns an empty string if all of them fail. A response is accepted only when its status
 * field equals "200".
 */
package com.gartanix.mswhiteboardsdk.utils

import android.util.Log
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class STSGetter(private val urlStsServer: String) : OSSFederationCredentialProvider() {
    /**
     * Holds the last accepted response. It is reset to null at the start of each new fetch, so a
     * failed refresh leaves no cached value.
     */
    private var jsonObject: JSONObject? = null
    private var lastTime: Long = 0

    override fun getFederationToken(): OSSFederationToken {
        var ossFederationToken: OSSFederationToken? = null
        try {
            val jsonObjs = httpJsonObject
            if (jsonObjs != null) {
                // Built from four string fields of the response; a missing field throws
                // JSONException, which is caught and logged.
                ossFederationToken = OSSFederationToken(
                    jsonObjs.getString("accessKeyId"),
                    jsonObjs.getString("accessKeySecret"),
                    jsonObjs.getString("securityToken"),
                    jsonObjs.getString("expiration")
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return ossFederationToken!!
    }

    /**
     * Returns the named string field of the cached response, or null when no response is available
     * or the field is absent.
     */
    fun getProperty(name: String?): String? {
        var value: String? = null
        try {
            val jsonObjs = httpJsonObject
            if (jsonObjs != null) {
                value = jsonObjs.getString(name)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return value
    }

    private val httpJsonObject: JSONObject?
        get() {
            // Fetches again when nothing is cached or when more than 600,000 ms (ten minutes) have
            // passed since the last accepted response.
            if (jsonObject == null || System.currentTimeMillis() - lastTime > 10 * 60 * 1000) {
                val stsJson = getJsonContent(urlStsServer)
                Log.i(TAG, "MyHttpUtils.getJsonContent: length=${stsJson.length}")
                jsonObject = null
                if (stsJson.isNotEmpty()) {
                    try {
                        val json = JSONObject(stsJson)
                        val status = json.getString("status")
                        if ("200" == status) {
                            jsonObject = json
                            lastTime = System.currentTimeMillis()
                        } else {
                            Log.i(TAG, "STS Fail: status=$status")
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "GetSTSTokenFail: $e")
                        e.printStackTrace()
                    }
                }
            }
            return jsonObject
        }

    companion object {
        private const val TAG = "STSGetter"

        /**
         * 获取串
         */
        fun getJsonContent(url_path: String): String {
            var count = 0
            // count++ <= 9 tests the value before incrementing it, so the body runs ten times with
            // count going from 1 to 10.
            while (count++ <= 9) {
                try {
                    val url = URL(url_path)
                    val urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.useCaches = false
                    urlConnection.instanceFollowRedirects = false
                    urlConnection.setRequestProperty("accept", "application/json")
                    urlConnection.connectTimeout = 6 * 1000
                    urlConnection.requestMethod = "GET"
                    urlConnection.doInput = true
                    // A non-200 response moves on to the next attempt at once; only exceptions
                    // trigger the pause below.
                    if (urlConnection.responseCode == 200) {
                        return readInputStream(urlConnection.inputStream)
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "报错 -> $e")
                    if (count < 10) {
                        try {
                            // The pause grows linearly, from 1 s after the first failed attempt up
                            // to 9 s after the ninth, with no pause after the last.
                            Thread.sleep((count * 1000).toLong())
                        } catch (ignore: InterruptedException) {
                            ignore.printStackTrace()
                        }
                    }
                }
            }
            return ""
        }

        /**
         * 从输入流中读取内容并转为字符串
         *
         * @param `is` 输入流
         * @return 读取到的字符串
         */
        private fun readInputStream(`is`: InputStream?): String {
            val buffer = ByteArray(1024)
            var len: Int
            val bos = ByteArrayOutputStream()
            if (`is` != null) {
                try {
                    // Reads in 1024-byte chunks until the end of the stream; if an IOException
                    // occurs, the bytes read so far are still returned.
                    while ((`is`.read(buffer).also { len = it }) != -1) {
                        bos.write(buffer, 0, len)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        `is`.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            // Decodes with the platform default charset; a null stream yields an empty string.
            return bos.toString()
        }
    }
}
