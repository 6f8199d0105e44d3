/*
 * Receives each queued render's success or failure, called on the generator's worker thread.
 */
package com.gartanix.mswbframework.page;

public interface MSPageThumbnailGeneratorCallback {
    void onThumbnailGenerateSuccess(MSPage page);
    void onThumbnailGenerateFailed(MSPage page);
}
