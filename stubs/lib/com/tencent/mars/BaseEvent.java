package com.tencent.mars;

/**
 * Stand-in for Tencent Mars (not served by a registry): app events for the native core. The Java
 * transport keeps no foreground-dependent timers, so the event changes nothing.
 */
public class BaseEvent {

    public static void onForeground(boolean isForeground) {
    }
}
