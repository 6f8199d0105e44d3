/*
 * Routes string-keyed events to registered observers and runs every callback on the main thread.
 * Observers are kept per event name, and post walks that event's list, calling each observer
 * directly or queuing it on the main looper.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object NotificationCenter {
    /**
     * Copy-on-write lists let post iterate over a snapshot, so observers may add or remove
     * themselves during a callback.
     */
    private val observers = ConcurrentHashMap<String, CopyOnWriteArrayList<Observer>>()

    private val mainHandler = Handler(Looper.getMainLooper())

    interface Observer {
        fun onNotify(event: String, data: Any?)
    }

    fun addObserver(event: String, observer: Observer) {
        val list = observers.getOrPut(event) { CopyOnWriteArrayList() }
        // Adding the same observer twice for one event is ignored, so it is notified once per
        // post.
        if (!list.contains(observer)) {
            list.add(observer)
        }
    }

    fun removeObserver(event: String, observer: Observer) {
        observers[event]?.remove(observer)
    }

    fun post(event: String, data: Any? = null) {
        observers[event]?.forEach { observer ->
            if (Looper.myLooper() == Looper.getMainLooper()) {
                observer.onNotify(event, data)
            } else {
                mainHandler.post { observer.onNotify(event, data) }
            }
        }
    }

}
