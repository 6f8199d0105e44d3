/*
 * Turns media broadcasts into a stream of storage location lists: each collection registers its
 * own receiver, emits a first listing, lists again on every matching broadcast, and unregisters
 * once the collector cancels.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStorageVolumePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Emits the storage locations once on collection and again whenever external media is mounted,
 * unmounted, removed or ejected.
 */
internal class MSAndroidStorageVolumeMonitor(
    context: Context,
    private val locationProvider: MSStorageLocationProvider,
) : MSStorageVolumePort {
    /**
     * Registering and unregistering must use the same context, so both go through this application
     * context.
     */
    private val appContext = context.applicationContext

    override fun observeLocations(): Flow<MSFileManagerOutcome<List<MSStorageLocation>>> =
        callbackFlow {
            // Each refresh runs in its own coroutine in the flow's scope, so the listing does not
            // run inside the broadcast callback; trySend drops a result instead of suspending.
            fun refresh() {
                launch {
                    trySend(locationProvider.listLocations())
                }
            }

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    refresh()
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_UNMOUNTED)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                // Media broadcasts carry file-scheme data, so without this scheme the filter would
                // not match them.
                addDataScheme("file")
            }
            appContext.registerReceiver(receiver, filter)
            refresh()
            // Suspends until the collector cancels, then removes the receiver.
            awaitClose {
                appContext.unregisterReceiver(receiver)
            }
        }
}
