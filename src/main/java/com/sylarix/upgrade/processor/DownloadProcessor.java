package com.sylarix.upgrade.processor;

/**
 * Listener for download progress and failures, install stages and MD5 check failures.
 */
public interface DownloadProcessor {

    void onDownloadStart();

    void onDownLoading(int progress);

    void onDownLoadFinish();

    void onDownLoadFail();

    void onInstallStart();
    void onInstallReadied();
    void onInstallFail(String message);
    void onInstallFinish();
    void onApkMd5Fail();

}
