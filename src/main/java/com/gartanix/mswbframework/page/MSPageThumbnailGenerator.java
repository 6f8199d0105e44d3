/*
 * Queues thumbnail renders for dirty pages and runs them one at a time, in FIFO order, on a single
 * worker thread started by the constructor. generate skips pages whose id is already in the map,
 * records the id, and offers a task to an unbounded deque. The worker blocks on take() and runs
 * each task, which removes the page id before rendering. stop clears the running flag and
 * interrupts the worker so a blocked take() returns and the loop exits.
 */
package com.gartanix.mswbframework.page;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class MSPageThumbnailGenerator {
    private static final String TAG = "MSPageThumbnailGenerator";
    private static final String THUMBNAIL_DIR = "pthumbnail";
    private String rootThumbnailPath = "";
    /**
     * The loop condition for the worker; stop sets it false.
     */
    private AtomicBoolean isRunnableStarted = new AtomicBoolean(false);
    private MSPageThumbnailGeneratorCallback generatorCallback;
    private LinkedBlockingDeque<MSPageThumbnailGeneratorRunnable> runnableTasks = new LinkedBlockingDeque<>();
    private Thread executorThread;
    // 已排队页面的 id，用于去重
    private ConcurrentHashMap<String, Object> pageGeneratorMap = new ConcurrentHashMap<>();

    public MSPageThumbnailGenerator() {
        initThreadPool();
    }

    private void initThreadPool(){
        isRunnableStarted.set(true);
        executorThread = new Thread(new GenerateThumbnailRunnable());
        executorThread.start();
    }

    public void generate(MSPage page){
        try {
            // The id is removed when the task starts, so a page can be queued again while its
            // previous render is still running.
            if (pageGeneratorMap.containsKey(page.getId())) {
                MSWBLogger.d(MSWBLogType.WB_PAGE,TAG,"thumbnail_generate_skip","page is already in queue, skip");
                return;
            }

            // Clean pages are not queued, so a page must be marked dirty before it is rendered
            // again.
            if(page.getPageThumbnail().isThumbnailDirty()){
                pageGeneratorMap.put(page.getId(), "");
                // The callback and root path are captured when the task is created; setting them
                // later affects only tasks queued afterwards.
                MSPageThumbnailGeneratorRunnable runnable = new MSPageThumbnailGeneratorRunnable(page, pageGeneratorMap, generatorCallback,
                        rootThumbnailPath);
                runnableTasks.offer(runnable);
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "thumbnail_generate_fail", "generate thumbnail task enqueue failed", e, null);
        }
    }

    public void setThumbnailGeneratorCallback(MSPageThumbnailGeneratorCallback generatorCallback) {
        this.generatorCallback = generatorCallback;
    }

    public void setThumbnailRootPath(String rootPath) {
        // The thumbnails go into a pthumbnail subdirectory, e.g. /data/x becomes
        // /data/x/pthumbnail.
        rootThumbnailPath = rootPath + "/" + THUMBNAIL_DIR;
        File file = new File(rootThumbnailPath);
        if(!file.exists()){
            file.mkdirs();
        }
    }

    public void stop(){
        if(!isRunnableStarted.get()){
            return;
        }
        // The flag is cleared before the interrupt so that, after take() throws, the loop test
        // fails and the thread ends.
        isRunnableStarted.set(false);
        if (executorThread != null) {
            executorThread.interrupt();
        }
        pageGeneratorMap.clear();

        File file = new File(rootThumbnailPath);
        if(file.exists()){
            file.delete();
        }
    }

    private class GenerateThumbnailRunnable implements Runnable{
        @Override
        public void run() {
            // The flag is checked again after each task and after each interrupt.
            while(isRunnableStarted.get()){
                MSPageThumbnailGeneratorRunnable runnable = null;
                try {
                    runnable = runnableTasks.take();
                    runnable.run();
                } catch (InterruptedException e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR,TAG,"thumbnail_worker_interrupted", "thumbnail generator worker interrupted", e, null);
                }
            }
        }
    }
}
