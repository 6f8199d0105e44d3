/*
 * Unbounded blocking FIFO of laser move events; the queue is static, so every instance shares it.
 */
package com.gartanix.mswhiteboardsdk.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LaserMouseEventQueue {
    private static final BlockingQueue<LaserMouseMoveEvent> queue = new LinkedBlockingQueue<>();

    // 生产事件
    public void produce(LaserMouseMoveEvent event) {
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 消费者线程：阻塞读取事件
    public LaserMouseMoveEvent consume() {
        try {
            return queue.take(); // 队列空时阻塞
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
