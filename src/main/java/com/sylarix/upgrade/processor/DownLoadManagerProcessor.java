package com.sylarix.upgrade.processor;

/**
 * Generic over T, the entity type handed to downloadApk.
 */
public interface DownLoadManagerProcessor<T> {
    void cancelDownload();

    void downloadApk(T entity);
    void installApp();
}
