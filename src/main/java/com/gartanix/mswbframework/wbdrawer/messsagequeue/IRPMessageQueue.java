/*
 * Contract for a drawer message queue that is started, stopped, suspended and cleared.
 */
package com.gartanix.mswbframework.wbdrawer.messsagequeue;

import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public interface IRPMessageQueue {
    void addMessage(MSWBDrawerMessage message);

    void clear();

    boolean isMessageQueueReady();

    /**
     * Without an override, a queue never reports itself idle.
     */
    default boolean isIdle() {
        return false;
    }

    void start();

    void stop();

    /**
     * The default stops without waiting and always reports success.
     */
    default boolean stopAndAwaitIdle(long timeoutMs) {
        stop();
        return true;
    }

    default String getPendingMessageDebugSummary() {
        return "unsupported";
    }

    void suspend();
}
