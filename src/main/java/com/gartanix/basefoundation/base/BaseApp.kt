/*
 * Publishes the running Application as a top-level value once onCreate runs; reading it before
 * then throws, because the lateinit property is still unset.
 */
package com.gartanix.basefoundation.base

import android.app.Application
import android.content.Context

/**
 * The running application, set by [BaseApp] when it is created.
 */
lateinit var appContext: Application
    private set

/**
 * The same application as [appContext], for callers that use the function form.
 */
@JvmName("requireAppContext")
fun getAppContext(): Context = appContext

open class BaseApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
    }
}
