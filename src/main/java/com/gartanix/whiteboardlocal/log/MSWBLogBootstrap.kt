/*
 * Sets up logging at startup. init first creates Logan's cache and log directories under
 * app-private storage and configures encryption. It then starts the framework logger with
 * LoganLogSink as its output, so Logan must be ready first. The session id is held in an
 * AtomicReference, so renewSessionId can swap it from any thread and later records see the new
 * value.
 */
package com.gartanix.whiteboardlocal.log

import android.content.Context
import com.dianping.logan.Logan
import com.dianping.logan.LoganConfig
import com.gartanix.mswbframework.log.MSWBLogLevel
import com.gartanix.mswbframework.log.MSWBLogType
import com.gartanix.mswbframework.log.MSWBLogger
import com.gartanix.mswbframework.log.MSWBLoggerConfig
import com.gartanix.whiteboardlocal.BuildConfig
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

object MSWBLogBootstrap {
    private const val LOGAN_ENCRYPT_KEY = "YOUR_16_CHAR_KEY"
    private const val LOGAN_ENCRYPT_IV = "YOUR_16_CHAR_IV_"

    private val sessionIdRef = AtomicReference(newSessionId())

    fun init(context: Context) {
        // Using the application context keeps the long-lived logging setup from holding on to a
        // shorter-lived context such as an Activity.
        val appContext = context.applicationContext
        initLogan(appContext)
        initMSWBLogger()
    }

    fun currentSessionId(): String = sessionIdRef.get()

    fun renewSessionId() {
        sessionIdRef.set(newSessionId())
    }

    private fun initLogan(context: Context) {
        val loganRoot = File(context.filesDir, "mswb_logan")
        val cacheDir = File(loganRoot, "cache")
        val logDir = File(loganRoot, "log")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        if (!logDir.exists()) {
            logDir.mkdirs()
        }

        val config = LoganConfig.Builder()
            .setCachePath(cacheDir.absolutePath)
            .setPath(logDir.absolutePath)
            .setEncryptKey16(toEncryptBytes16(LOGAN_ENCRYPT_KEY))
            .setEncryptIV16(toEncryptBytes16(LOGAN_ENCRYPT_IV))
            .build()
        Logan.init(config)
    }

    private fun initMSWBLogger() {
        val loggerConfig = MSWBLoggerConfig.builder()
            .enabled(true)
            .minLevel(if (BuildConfig.DEBUG) MSWBLogLevel.DEBUG else MSWBLogLevel.INFO)
            .sampleRate(if (BuildConfig.DEBUG) 100 else 30)
            .enableLogcatMirror(BuildConfig.DEBUG)
            .asyncDispatch(true)
            .build()

        MSWBLogger.init(loggerConfig, LoganLogSink())
        // The lambda reads sessionIdRef on each call, so a renewal takes effect without
        // registering a new provider.
        MSWBLogger.setContextProvider(MSWBLocalLogContextProvider { currentSessionId() })
        MSWBLogger.i(
            MSWBLogType.WB_CORE,
            "MSWBLogBootstrap",
            "mswb_log_ready",
            "whiteboardlocal logger bridge initialized"
        )
    }

    /**
     * Stripping the dashes leaves a 32-character hex id.
     */
    private fun newSessionId(): String = UUID.randomUUID().toString().replace("-", "")

    // Accepts either 16 plain characters or 32 hex digits, yielding 16 bytes.
    private fun toEncryptBytes16(raw: String): ByteArray {
        if (raw.length == 16) {
            return raw.toByteArray()
        }
        if (raw.length != 32) {
            throw IllegalArgumentException("Logan encrypt value must be 16-char plain text or 32-char hex.")
        }
        val output = ByteArray(16)
        var index = 0
        while (index < raw.length) {
            val hex = raw.substring(index, index + 2)
            // Each hex pair fills one byte. For example, "ff" at index 4 parses to 255 and is
            // stored as -1 in output[2]. A non-hex pair throws NumberFormatException.
            output[index / 2] = hex.toInt(16).toByte()
            index += 2
        }
        return output
    }
}
