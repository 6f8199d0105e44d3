/*
 * Downloads an app update package, checks it by MD5 and installs it, reporting each stage to an
 * optional DownloadProcessor. downloadApk starts a worker thread that first reuses a matching APK
 * already in the download directory. Failing that, it tries a patch against the installed APK when
 * allowed, and falls back to downloading the full APK from a list of URLs tried in order. The
 * worker and install threads do not call the listener directly; they post message codes to
 * mHandler, which runs the callbacks on the handler's thread and moves on to installation once the
 * APK is ready. Installation is either silent, followed by a reboot, or goes through the system
 * installer, which on Android 8 and later first needs permission to install unknown apps.
 */
package com.sylarix.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.sylarix.upgrade.bean.InstallWay;
import com.sylarix.upgrade.bean.NewVersionEntity;
import com.sylarix.upgrade.processor.DownLoadManagerProcessor;
import com.sylarix.upgrade.processor.DownloadProcessor;
import com.sylarix.upgrade.util.AppUtil;
import com.sylarix.upgrade.util.Md5Utils;
import com.gartanix.mtalk.util.PatchUtil;
import com.gartanix.whiteboardlocal.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DownloadFileManager implements DownLoadManagerProcessor<NewVersionEntity> {

    private NewVersionEntity mNewVersionEntity;
    private static final String TAG = "DownloadFileManager";

    private static final String DIRECTORY_DOWNLOAD = "/download";
    private static final String FILE_PATCH = "MTalk.patch";
    private static final String FILE_APK = "MTalk.apk";
    /**
     * Set true by cancelDownload and by downloadApk, and cleared when the worker thread starts
     * running; while true, downloadFile stops after the current buffer and the worker skips the
     * full download and its failure report.
     */
    private volatile boolean cancelUpdate = true;
    private Context mContext;
    private DownloadConfig config;
    /**
     * Volatile because the worker thread writes it while ismDownloading may read it from another
     * thread; true from downloadApk until the worker's run returns.
     */
    private volatile boolean mDownloading;
    /**
     * Message codes posted to mHandler, so work done on background threads turns into listener
     * callbacks and dialogs on the handler's thread.
     */
    private static final int DOWNLOADING = 1;
    private static final int DOWNLOAD_FINISHED = 2;
    private static final int PATCHING = 3;
    private static final int APK_READIED = 4;
    private static final int INSTALL_START = 5;
    private static final int APK_MD5_FAIL = 6;
    private static final int INSTALL_FINISH = 7;
    private static final int INSTALL_FAIL = 8;
    private static final int RE_BOOT = 9;
    private static final int INSTALL_APP = 10;
    private static final int DOWNLOAD_START = 0;
    private static final int UNKNOWN_DIALOG = 11;
    private static final int DOWNLOAD_FAIL = 12;
    public static final int REQUEST_CODE_UNKNOWN = 10001;
    private DownloadProcessor downloadProcessor;
    /**
     * Percent of the file being downloaded, written by the worker and read by the handler for
     * DOWNLOADING; oldProgress keeps the last value so a message is posted only when the
     * whole-number percent changes.
     */
    private int progress;
    private int oldProgress;
    private AlertDialog alertDialog;
    private DownloadApkThread downloadThread = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * manager, so that thread must have one, and every callback and dialog runs there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // There is no break here, so a start event also falls into DOWNLOADING and reports
                // the current progress value.
                case DOWNLOAD_START:
                    if (downloadProcessor != null) {
                        downloadProcessor.onDownloadStart();
                    }
                case DOWNLOADING:
                    if (downloadProcessor != null) {
                        downloadProcessor.onDownLoading(progress);
                    }
                    break;
                case DOWNLOAD_FINISHED:
                    if (downloadProcessor != null) {
                        downloadProcessor.onDownLoadFinish();
                    }
                    break;
                case DOWNLOAD_FAIL:
                    if (downloadProcessor != null) {
                        downloadProcessor.onDownLoadFail();
                    }
                    break;
                case PATCHING:

                    break;
                case APK_MD5_FAIL:
                    if (downloadProcessor != null) {
                        downloadProcessor.onApkMd5Fail();
                    }
                    break;
                // Waits briefly for the worker to end, then installs at once when the update is
                // not marked required, or otherwise asks the user first through showInstallDialog.
                case APK_READIED:
                    DownloadFileManager.this.destroy();
                    if (downloadProcessor != null) {
                        downloadProcessor.onInstallReadied();
                    }
                    if (!config.isRequire()) {
                        sendEmptyMessage(INSTALL_APP);
                    } else {
                        showInstallDialog();
                    }
                    break;
                case INSTALL_START:
                    if (downloadProcessor != null) {
                        downloadProcessor.onInstallStart();
                    }
                    break;
                case INSTALL_FAIL:
                    if (downloadProcessor != null) {
                        downloadProcessor.onInstallFail((String) msg.obj);
                    }
                    break;
                case INSTALL_FINISH:
                    if (downloadProcessor != null) {
                        downloadProcessor.onInstallFinish();
                    }
                    break;
                // Sent only after a successful silent install; passes reboot to
                // AppUtil.executeSuCommand.
                case RE_BOOT:
                    AppUtil.executeSuCommand("reboot");
                    break;
                case INSTALL_APP:
                    installApp();
                    break;
                case UNKNOWN_DIALOG:
                    showUnknownDialog();
                    break;
            }
        }
    };

    /**
     * Joins the download thread for at most 1000 ms and only logs an interrupt; it is called while
     * handling APK_READIED, after which the worker has little left to do.
     */
    private void destroy() {
        if (downloadThread != null) {
            try {
                downloadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public DownloadFileManager(Context context, DownloadConfig config) {
        this.mContext = context;
        this.config = config;
    }

    @Override
    public void installApp() {
        // Builds the same path the worker saved to, then installs on a new thread so the blocking
        // install and the 500 ms sleep stay off the handler's thread.
        final String filePath = Environment.getExternalStorageDirectory()
                + DIRECTORY_DOWNLOAD + File.separator + config.getApkName();
        new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "installApp: 安装app");
                installApp(filePath, mContext);
            }
        }.start();
    }

    @Override
    public void cancelDownload() {
        // Only raises the flag; the worker notices it after the current 1024-byte write or before
        // starting the full download, and no failure message is posted for a cancelled run.
        cancelUpdate = true;
    }

    private void installApp(String filePath, Context context) {
        // Silent mode waits 500 ms, installs without the system installer screen and reports the
        // result; an interrupted sleep skips the install entirely.
        if (config.getInstallWay() == InstallWay.SILENT) {
            try {
                Thread.sleep(500);
                int ret = AppUtil.installApp(filePath, context, InstallWay.SILENT);
                sendInstallResultMessage(ret);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 the app needs the user-granted permission to request package
                // installs. With it, the install starts; without it, an Activity context gets a
                // dialog leading to settings.
                boolean haveInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                if (haveInstallPermission) {
                    mHandler.sendEmptyMessage(INSTALL_START);
                    int ret = AppUtil.installApp(filePath, context, InstallWay.DEFAULT);
                    sendInstallResultMessage(ret);
                } else {
                    if (context instanceof Activity) {
                        mHandler.sendEmptyMessage(UNKNOWN_DIALOG);
                    } else {
                        // Any other context retries after 2 seconds; each retry goes back through
                        // installApp(), which starts a new thread and checks the permission again.
                        mHandler.sendEmptyMessageDelayed(INSTALL_APP, 2000L);
                    }
                }
            } else {
                // Before Android 8 no permission check is needed.
                mHandler.sendEmptyMessage(INSTALL_START);
                int ret = AppUtil.installApp(filePath, context, InstallWay.DEFAULT);
                sendInstallResultMessage(ret);
            }
        }
    }

    /**
     * AppUtil.installApp returns a string resource id, and R.string.install_ok means success. A
     * successful silent install leads to a reboot, while a successful default install posts
     * nothing here. Any other id is resolved to its text and delivered as the INSTALL_FAIL
     * payload.
     */
    public void sendInstallResultMessage(int ret) {
        if (ret == R.string.install_ok) {
            if (config.getInstallWay() == InstallWay.SILENT) {
                mHandler.sendEmptyMessage(RE_BOOT);
            }
        } else {
            Message m = Message.obtain();
            m.what = INSTALL_FAIL;
            m.obj = mContext.getString(ret);
            mHandler.sendMessage(m);
        }
    }

    /**
     * Reached only for an Activity context, since the button casts mContext to Activity to open
     * the unknown-sources settings for this package; the result comes back to that activity under
     * REQUEST_CODE_UNKNOWN.
     */
    public void showUnknownDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.alter_dialog_title))
                .setMessage(R.string.unknown_message_tips).setPositiveButton(R.string.upgrade_permission_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                ((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_UNKNOWN);
            }
        }).create().show();
    }

    public void showInstallDialog() {
        // The dialog is built once and reused, and a repeated APK_READIED only shows it again if
        // it is hidden. Confirming calls installApp(), and declining just dismisses it.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle(R.string.upgrade_install)
                    .setMessage(R.string.upgrade_install_alert)
                    .setPositiveButton(R.string.upgrade_permission_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installApp();
                        }
                    }).setNegativeButton(R.string.upgrade_permission_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    public boolean ismDownloading() {
        return mDownloading;
    }


    public void setDownloadProcessor(DownloadProcessor downloadProcessor) {
        this.downloadProcessor = downloadProcessor;
    }

    /**
     * download apk
     */
    @Override
    public void downloadApk(NewVersionEntity newVersionEntity) {
        cancelUpdate = true;
        mDownloading = true;
        // The worker reads mNewVersionEntity throughout its run, so it is set before the thread
        // starts.
        mNewVersionEntity = newVersionEntity;
        downloadThread = new DownloadApkThread();
        downloadThread.start();
    }

    /**
     * 下载包的子线程，优先下载增量包，若增量包不存在或增量包Md5校验失败，则下载全量包
     */
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            // Clearing the flag here, on the worker, is what arms cancellation for this run.
            cancelUpdate = false;
            // If external storage is not mounted, nothing is downloaded and no message is posted;
            // only mDownloading is cleared.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String savePath = Environment.getExternalStorageDirectory() + DIRECTORY_DOWNLOAD;
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                File apkFile = new File(savePath, config.getApkName());
                //文件已存在并且校验成功
                if (apkFile.exists()) {
                    // A file left from an earlier run whose MD5 matches the expected one is used
                    // as is: progress jumps to 100 and the finish and ready messages are posted
                    // without any network access.
                    String oldMd5 = Md5Utils.getFileMd5(apkFile);
                    if (oldMd5.equalsIgnoreCase(mNewVersionEntity.getMd5())) {
                        progress = 100;
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISHED);
                        mHandler.sendEmptyMessage(APK_READIED);
                        mDownloading = false;
                        return;
                    }
                }
                boolean needDownloadAll = true;
                // Patching is tried only when config enables it, patch URLs exist, and the
                // installed APK has exactly the size and MD5 the patch was built against.
                if (config.isSupportIncremental() && !mNewVersionEntity.getPatchUrls().isEmpty()
                        && checkOwnApkSizeAndMd5(mNewVersionEntity)) {
                    File patchFile = new File(savePath, FILE_PATCH);
                    if (downloadFile(patchFile, true) && patchFile.exists()
                            && checkFileMd5(patchFile, mNewVersionEntity.getPatchMd5())) {

                        mHandler.sendEmptyMessage(PATCHING);
                        try {
                            // Applies the patch to the installed APK and writes the result to
                            // apkFile. A result of 0 counts as applied, and the rebuilt file must
                            // still match the full-package MD5 before it is announced ready. On a
                            // nonzero result, a wrong MD5 or an IOException, needDownloadAll stays
                            // true and the full APK is downloaded below. The patch file is removed
                            // only when the result is 0.
                            int result = PatchUtil.applyPatchToOwn(mContext, apkFile.getAbsolutePath(), patchFile.getAbsolutePath());
                            if (result == 0) {
                                if (checkFileMd5(apkFile, mNewVersionEntity.getMd5())) {
                                    mHandler.sendEmptyMessage(APK_READIED);
                                    needDownloadAll = false;
                                } else {
                                    mHandler.sendEmptyMessage(APK_MD5_FAIL);
                                }
                                deleteDownloadFile(savePath, FILE_PATCH);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The full download runs unless the patch already produced a valid APK or the user
                // cancelled. For example, a patched file with the wrong MD5 posts APK_MD5_FAIL,
                // and the full APK is then downloaded and checked again.
                if (!cancelUpdate && needDownloadAll && downloadFile(apkFile, false)) {
                    if (checkFileMd5(apkFile, mNewVersionEntity.getMd5())) {
                        mHandler.sendEmptyMessage(APK_READIED);
                    } else {
                        mHandler.sendEmptyMessage(APK_MD5_FAIL);
                    }
                } else if (!cancelUpdate && needDownloadAll) {
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            }
            mDownloading = false;
        }
    }

    /**
     * @param dest 文件保存路径
     * @param isIncremental 是否是增量包
     */
    private boolean downloadFile(File dest, boolean isIncremental) {
        boolean successful = false;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        // Patch downloads use the patch URL list, and full downloads use the APK URL list;
        // DOWNLOAD_START is posted once per call, not once per URL.
        List<String> apkUrls = isIncremental ? mNewVersionEntity.getPatchUrls() : mNewVersionEntity.getUrls();
        mHandler.sendEmptyMessage(DOWNLOAD_START);
        // Tries each URL in order, moves to the next after any exception, and stops at the first
        // complete transfer or on cancel.
        for (String urlString : apkUrls) {
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // The reported content length is the denominator for progress below.
                int apkSize = conn.getContentLength();
                is = conn.getInputStream();
                if (dest.exists()) {
                    dest.delete();
                    dest.createNewFile();
                }
                fos = new FileOutputStream(dest);
                int count = 0;
                byte[] buffer = new byte[1024];
                while (true) {
                    int numread = is.read(buffer);
                    // read returns -1 at end of stream, and only reaching it marks success, so a
                    // stream cut off by an exception leaves successful false and the next URL is
                    // tried.
                    if (numread <= 0) {
                        successful = true;
                        // 下载完成
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISHED);
                        break;
                    }
                    count += numread;
                    // 更新进度条
                    progress = (int) (((float) count / apkSize) * 100);
                    if (progress != oldProgress) {
                        mHandler.sendEmptyMessage(DOWNLOADING);
                    }
                    oldProgress = progress;
                    fos.write(buffer, 0, numread);
                    // 取消下载
                    if (cancelUpdate) {
                        break;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the streams and disconnects after each URL attempt, whether it succeeded
                // or not.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            if (successful || cancelUpdate) {
                break;
            }
        }
        return successful;
    }

    private boolean checkFileMd5(File apk, String newMd5) {
        // Compares the computed digest case-insensitively, so upper- and lower-case hex strings
        // match; a null expected value gives false.
        String oldMd5 = Md5Utils.getFileMd5(apk);
        if (oldMd5.equalsIgnoreCase(newMd5)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除所有的增量包
     */
    public static void deleteApkPatchFile() {
        // Static, so it can be called without a manager; passes the download directory to
        // AppUtil.deleteFile, then deletes the patch file if it still exists.
        String savePath = Environment.getExternalStorageDirectory() + DIRECTORY_DOWNLOAD;
        File fileDirectory = new File(savePath);
        AppUtil.deleteFile(fileDirectory);
        deleteDownloadFile(savePath, FILE_PATCH);
    }

    /**
     * 删除文件
     */
    private static void deleteDownloadFile(String savePath, String fileName) {
        File apk = new File(savePath, fileName);
        // Does nothing if the file is absent; the result of delete is not checked.
        if (apk.exists()) {
            apk.delete();
        }
    }

    /**
     * 校验app安装文件大小及md5
     */
    private boolean checkOwnApkSizeAndMd5(NewVersionEntity mNewVersionEntity) {
        // sourceDir is the path of this app's installed APK, the base any patch must be applied
        // to.
        File file = new File(mContext.getApplicationInfo().sourceDir);
        return file.exists() && file.length() == mNewVersionEntity.getOldFileSize() &&
                checkFileMd5(file, mNewVersionEntity.getOldMd5());
    }

}
