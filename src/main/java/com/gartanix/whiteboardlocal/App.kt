/*
 * Application setup that, after BaseApp's onCreate, initialises the log bootstrap and then the log
 * upload scheduler. The scheduler gets a provider that builds its upload config from the constant
 * upload URL passed through Defines.serverUrl.
 */
package com.gartanix.whiteboardlocal

import android.content.Context
import com.gartanix.Defines
import com.gartanix.basefoundation.base.BaseApp
import com.gartanix.whiteboardlocal.log.MSWBLogBootstrap
import com.gartanix.whiteboardlocal.log.MSWBLogUploadScheduler

class App : BaseApp() {

    companion object {
        private const val LOG_UPLOAD_URL = "http://203.0.113.10:8989/logan-web/logan/upload.json"
    }

    override fun onCreate() {
        super.onCreate()
        MSWBLogBootstrap.init(this)
        MSWBLogUploadScheduler.init(
            this,
            object : MSWBLogUploadScheduler.UploadConfigProvider {
                // Each call builds a new UploadConfig, so Defines.serverUrl is evaluated whenever
                // the scheduler asks, not once at startup.
                override fun provide(context: Context): MSWBLogUploadScheduler.UploadConfig {
                    return MSWBLogUploadScheduler.UploadConfig(Defines.serverUrl(LOG_UPLOAD_URL))
                }
            },
        )
    }

}
