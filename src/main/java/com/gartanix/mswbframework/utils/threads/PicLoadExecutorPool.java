/*
 * Static image-loading front for one RemovableExecutor: start(n) builds n workers (at least one)
 * and starts them, submit places a Submitor on the least loaded worker or returns null before
 * start, and destroy stops and discards the workers.
 */
package com.gartanix.mswbframework.utils.threads;

/*******************************************************************************
 * @category 图像加载执行线程池
 *******************************************************************************/
public class PicLoadExecutorPool {

    public static RemovableExecutor removeableExcutor = new RemovableExecutor();

    public static void destroy() {
        removeableExcutor.destroy();
    }

    public static void start(int executorSize) {
        removeableExcutor.init(executorSize);
        removeableExcutor.start();
    }

    public static Submitor submit(Submitor submitor) {
        return removeableExcutor.submit(submitor);
    }
}
