/*
 * Supplies per-record context to the framework logger. The session id is read fresh from the
 * injected lambda on every call, while commonExt always returns the same fixed map of app
 * identifiers.
 */
package com.gartanix.whiteboardlocal.log

import com.gartanix.mswbframework.log.MSWBLogContextProvider

class MSWBLocalLogContextProvider(
    private val sessionIdProvider: () -> String
) : MSWBLogContextProvider {

    override fun sessionId(): String = sessionIdProvider.invoke()

    override fun commonExt(): Map<String, String> = mapOf(
        "app_id" to "com.gartanix.whiteboardlocal",
        "build_type" to "debug",
        "flavor" to "localModeGeneric",
        "version_name" to "ViiBoard",
        "complex_version" to "1.1.5(20260901)"
    )
}
