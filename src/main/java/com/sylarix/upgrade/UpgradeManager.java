/*
 * Process-wide singleton that polls an update server, keeps the parsed NewVersionEntity and can
 * start a FileDownloader for it. Checks run on worker threads, either one-off through checkOnce or
 * periodic through a single-thread scheduler, and non-forced checks are throttled by
 * minCheckInterval. Results and download events are posted through a Handler to registered
 * UpdateListeners and to the CheckUpdateProcessor. A config and a CheckUpdateProcessor must be set
 * before any check runs, and a version must have been found before startDownload.
 */
package com.sylarix.upgrade;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.sylarix.upgrade.bean.NewVersionEntity;
import com.sylarix.upgrade.processor.CheckUpdateProcessor;
import com.sylarix.upgrade.processor.DownLoadManagerProcessor;
import com.sylarix.upgrade.util.AppUtil;
import com.sylarix.upgrade.util.GsonTools;
import com.gartanix.whiteboardlocal.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UpgradeManager {
    private static final String TAG = "UpgradeManager";
    public static final int MSG_CHECK_SUCCEED = 5678;
    private static UpgradeManager instance;

    /**
     * Created on the constructing thread's Looper, so every listener callback runs on that thread;
     * the instance must first be obtained on a thread that has a Looper.
     */
    private Handler mHandler = new Handler();
    private List<UpdateListener> mUpdateListenerList;
    private boolean mDownloading;
    private UpgradeConfig config;
    private Context context;
    private NewVersionEntity newVerEntity;
    private DownLoadManagerProcessor downloadFileManager;
    private CheckUpdateProcessor checkUpdateProcessor;
    /**
     * For example, base B, app A, version 1.2, scope 2, sn S and code C give
     * B?app=A&ver=1.2&scope=2&sn=S&upgradeCode=C; the values are inserted without URL-encoding.
     */
    private static final String FORMAT_CHECK_NEW_URL = "%s?app=%s&ver=%s&scope=%d&sn=%s&upgradeCode=%s";
    private static final String DIRECTORY_DOWNLOAD = "/download";
    private Runnable runnableCheckNew;
    private Future futureCheckNew;
    /**
     * Milliseconds; non-forced checks closer together than this are skipped. lastCheckTime starts
     * at 0, so the first check always passes.
     */
    private long minCheckInterval = 60_000;
    private Long lastCheckTime = 0L;
    private boolean mAutoDownload;
    private boolean pause;
    private ScheduledExecutorService scheduler;

    public NewVersionEntity getNewVerEntity() {
        return newVerEntity;
    }

    private UpgradeManager(Context context) {
        mUpdateListenerList = new ArrayList<>();
        this.context = context;
    }

    private UpgradeManager(Context context, UpgradeConfig config) {
        mUpdateListenerList = new ArrayList<>();
        this.context = context;
        if (config != null) {
            this.config = config;
        }
    }

    public void setDownloadFileManager(DownLoadManagerProcessor downloadFileManager) {
        this.downloadFileManager = downloadFileManager;
    }

    public void setCheckUpdateProcessor(CheckUpdateProcessor processor) {
        this.checkUpdateProcessor = processor;
    }

    public boolean isPause() {
        return pause;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    /**
     * Only the first call's context and config are used; later calls return the existing instance
     * and ignore both arguments.
     */
    public static UpgradeManager getInstance(Context context, UpgradeConfig config) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager(context, config);
                }
            }
        }
        return instance;
    }

    public static UpgradeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized void addUpdateListener(UpdateListener updateListener) {
        mUpdateListenerList.add(updateListener);
    }

    public synchronized void removeUpdateListener(UpdateListener updateListener) {
        mUpdateListenerList.remove(updateListener);
    }

    public void setConfig(UpgradeConfig config) {
        this.config = config;
    }

    public UpgradeConfig getConfig() {
        return config;
    }

    public boolean hasNewVersion() {
        return newVerEntity != null;
    }

    public void setAutoDownload(boolean autoDownload) {
        mAutoDownload = autoDownload;
    }

    /**
     * Performs a blocking HTTP request, so it is only run on worker threads. It needs a
     * CheckUpdateProcessor and a non-null config from getInstance or setConfig.
     */
    private void checkNew(final boolean force) {
        if (checkUpdateProcessor == null) {
            throw new IllegalArgumentException("checkUpgradeProcessor 不能为空");
        }
        // filterUpdate() returning true suppresses the check entirely, without touching
        // lastCheckTime.
        if (checkUpdateProcessor.filterUpdate()) return;
        synchronized (lastCheckTime) {
            // Example: with the last check 30 s ago and force false, 30000 > 60000 is false, so no
            // request is made.
            if (force || System.currentTimeMillis() - lastCheckTime > minCheckInterval) {
                String result;
                String verCode = context.getString(R.string.upgrade_version_name);
                String url;
                if (!config.isGeneral()) {
                    url = String.format(FORMAT_CHECK_NEW_URL, config.getCheckUrl(), config.getApp(), config.getCurrentVersionName(), config.getScope(), config.getSn(), verCode);
                } else {
                    url = config.getCheckUrl();
                }
                result = AppUtil.getJsonContent(url);
                // newVerEntity is replaced on every check, so a null entity clears a previously
                // found version and hasNewVersion() turns false.
                NewVersionEntity entity = GsonTools.getEntity(result, NewVersionEntity.class);
                newVerEntity = entity;
                // Auto-download starts on this worker thread before the listeners are told about
                // the update.
                if (mAutoDownload && entity != null) {
                    startDownload();
                }
                // The lambda reads newVerEntity when it runs on the Handler thread, not when it is
                // posted.
                mHandler.post(() -> {
                    for (UpdateListener updateListener : mUpdateListenerList) {
                        boolean hasUpdate = null != newVerEntity;
                        updateListener.onUpdate(hasUpdate);
                    }
                    if (newVerEntity != null) {
                        checkUpdateProcessor.hasNewVersion(newVerEntity, newVerEntity.getVersionName(), newVerEntity.getFileName());
                    }
                });
            }
            // Refreshed on every call that got past filterUpdate, whether or not a request was
            // made.
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Non-forced calls start a check only when no version is known yet and the interval has
     * elapsed. The return value says whether a check thread was started, not whether an update
     * exists.
     */
    public boolean checkOnce(boolean force) {
        if (force || (newVerEntity == null && System.currentTimeMillis() - lastCheckTime > minCheckInterval)) {
            new Thread(() -> checkNew(force)).start();
            return true;
        }
        return false;
    }

    public void startAutoCheck() {
        startAutoCheck(config.getInitialDelay(), config.getPeriod());
    }

    /**
     * Cancels any previous schedule first, so calling this twice leaves one periodic task. Times
     * are in seconds; the single scheduler thread is created once and reused.
     */
    private void startAutoCheck(long initialDelay, long period) {
        stopAutoCheck();
        if (runnableCheckNew == null) {
            runnableCheckNew = new Runnable() {
                @Override
                public void run() {
                    // A pause skips exactly one scheduled run and then clears itself, so the
                    // following run checks again.
                    if(isPause()) {
                        setPause(false);
                    }else {
                        checkNew(false);
                    }
                }
            };
        }
        if (scheduler == null) scheduler = Executors.newSingleThreadScheduledExecutor();
        futureCheckNew = scheduler.scheduleAtFixedRate(runnableCheckNew, initialDelay, period, TimeUnit.SECONDS);
    }

    public void stopAutoCheck() {
        if (futureCheckNew != null) {
            // cancel(false) lets a check that is already running finish; only future runs are
            // dropped.
            futureCheckNew.cancel(false);
            futureCheckNew = null;
        }
        runnableCheckNew = null;
    }

    /**
     * Requires newVerEntity to be non-null, since its file name and the entity itself are passed
     * to FileDownloader. mDownloading blocks a second start until the first reports finish or
     * error.
     */
    public void startDownload() {
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        // Same directory and file name as getDownloadFile(), so that method points at the file
        // this download writes.
        String savePath = Environment.getExternalStorageDirectory() + DIRECTORY_DOWNLOAD;
        FileDownloader fileDownloader = new FileDownloader(context, savePath, newVerEntity.getFileName());
        fileDownloader.setDownloadListener(new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int progress) {
                // FileDownloader calls back on its own thread, so each event is re-posted to the
                // Handler thread before listeners see it.
                mHandler.post(() -> {
                    for (UpdateListener updateListener : mUpdateListenerList) {
                        updateListener.onProgress(progress);
                    }
                });
            }

            @Override
            public void onDownloadFinish() {
                mDownloading = false;
                mHandler.post(() -> {
                    for (UpdateListener updateListener : mUpdateListenerList) {
                        updateListener.onDownloadFinish();
                    }
                });
            }

            @Override
            public void onDownLoadError(int reason) {
                mDownloading = false;
                mHandler.post(() -> {
                    for (UpdateListener updateListener : mUpdateListenerList) {
                        updateListener.onDownLoadError(0);
                    }
                });
            }
        });
        fileDownloader.download(newVerEntity);
    }

    public File getDownloadFile() {
        return new File(Environment.getExternalStorageDirectory() + DIRECTORY_DOWNLOAD, newVerEntity.getFileName());
    }

    public interface UpdateListener {
        void onUpdate(boolean hasUpdate);

        void onProgress(int progress);

        void onDownLoadError(int reason);

        void onDownloadFinish();
    }
}
