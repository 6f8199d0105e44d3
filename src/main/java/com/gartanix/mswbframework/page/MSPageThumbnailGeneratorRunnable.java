/*
 * Renders one page's thumbnail at a fixed 320x180 into the given directory and reports the boolean
 * result through the callback. It first removes the page id from the generator's map so the page
 * can be queued again. The worker then waits 200 ms before returning to take the next task. An
 * OutOfMemoryError or any exception is logged, and neither callback fires.
 */
package com.gartanix.mswbframework.page;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.util.Map;

class MSPageThumbnailGeneratorRunnable implements Runnable{
    private static final String TAG = "MSPageThumbnailGeneratorRunnable";
    private Map<String,Object> dataMap;
    public MSPage page;
    private MSPageThumbnailGeneratorCallback generatorCallback;
    private String toSavePath;

    private static final int THUMBNAIL_WIDTH = 320;
    private static final int THUMBNAIL_HEIGHT = 180;

    public MSPageThumbnailGeneratorRunnable(MSPage page, Map<String, Object> dataMap, MSPageThumbnailGeneratorCallback generatorCallback,
                                            String toSavePath) {
        this.page = page;
        this.dataMap = dataMap;
        this.generatorCallback = generatorCallback;
        this.toSavePath = toSavePath;
    }

    @Override
    public void run() {
        // Removed before rendering so that a page marked dirty during this render can be queued
        // again.
        dataMap.remove(page.getId());
        if(page != null){
            try {
                boolean isSuccess = page.getPageThumbnail().generateThumbnail(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT,toSavePath);
                if(generatorCallback != null){
                    if(isSuccess){
                        generatorCallback.onThumbnailGenerateSuccess(page);
                    }else {
                        generatorCallback.onThumbnailGenerateFailed(page);
                    }
                }
                // Holds the worker for 200 ms before it takes the next queued task.
                Thread.sleep(200);
            } catch (OutOfMemoryError e) {
                // Requests a garbage collection after an allocation failure; no callback is sent
                // for this page.
                System.gc();//调用垃圾清理器
                // 内存分配错误
                MSWBLogger.e(MSWBLogType.WB_ERROR,"LegacyException","legacy_print_stack_trace","printStackTrace invoked", e, null);
            } catch (Exception e){
                MSWBLogger.e(MSWBLogType.WB_ERROR,"LegacyException","legacy_print_stack_trace","printStackTrace invoked", e, null);
            }
        }
    }
}
