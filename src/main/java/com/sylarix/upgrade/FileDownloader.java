/*
 * Downloads a new app package on a background thread, preferring an incremental patch and falling
 * back to the full package, and reports progress, errors and completion through DownloadListener.
 * download stores the version entity and starts DownloadApkThread. Its run first reuses an
 * existing file whose MD5 already matches; next, if patch URLs exist and the installed APK has the
 * expected old size and MD5, it downloads, verifies and applies the patch through PatchUtil.
 * Otherwise the full package is fetched by downloadFile and its MD5 checked. The volatile flags
 * cancelUpdate and mDownloading are shared between the caller and the worker thread.
 */
package com.sylarix.upgrade;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.sylarix.upgrade.bean.NewVersionEntity;
import com.sylarix.upgrade.util.AppUtil;
import com.sylarix.upgrade.util.Md5Utils;
import com.gartanix.mtalk.util.PatchUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class FileDownloader {

    private static final String TAG = "DownloadFileManager";
    private static final String FILE_APK = "MTalk.apk";
    /**
     * 补丁文件
     */
    private static final String FILE_PATCH = "MTalk.patch";
    /**
     * Used only by deleteApkPatchFile, appended to the external storage directory.
     */
    private static final String DIRECTORY_DOWNLOAD = "/download";

    private Context mContext;

    /**
     * 下载保存路径
     */
    private String mFilePath;
    /**
     * 下载文件的名字
     */
    private String mFileName;
    private NewVersionEntity mNewVersionEntity;
    private DownloadListener mDownloadListener;
    /**
     * Set true by download and cleared on every exit of run, so ismDownloading can be polled from
     * another thread.
     */
    private volatile boolean mDownloading;

    /**
     * 下载未开始
     */
    private static final int DOWNLOAD_START = 0;
    /**
     * 下载中
     */
    private static final int DOWNLOADING = 1;
    /**
     * 下载结束
     */
    private static final int DOWNLOAD_FINISHED = 2;
    /**
     * 应用补丁
     */
    private static final int PATCHING = 3;
    /**
     * 下载完成，准备安装
     */
    private static final int APK_READIED = 4;
    /**
     * 开始安装
     */
    private static final int INSTALL_START = 5;
    /**
     * md5 校验失败
     */
    private static final int MD5_FAIL = 6;
    /**
     * 安装结束
     */
    private static final int INSTALL_FINISH = 7;
    /**
     * 安装失败
     */
    private static final int INSTALL_FAIL = 8;
    /**
     * 重启
     */
    private static final int RE_BOOT = 9;
    /**
     * 安装应用中
     */
    private static final int INSTALL_APP = 10;
    /**
     * 显示未知应用安装的提示dialog
     */
    private static final int UNKNOWN_DIALOG = 11;
    /**
     * 下载失败（所有下载地址都失败）
     */
    private static final int DOWNLOAD_FAIL = 12;
    /**
     * 未知应用安装
     */
    public static final int REQUEST_CODE_UNKNOWN = 10001;

    /**
     * Written by the caller (download, cancelDownload) and by the worker (run), and read by the
     * copy loop on each block, hence volatile.
     */
    private volatile boolean cancelUpdate = true;
    private int progress;
    /**
     * 记录上次刷新的进度，只有当进度发生改变时，再刷新显示
     */
    private int oldProgress;
    /**
     * Kept so destroy can join it; each download call replaces it with a new thread.
     */
    private DownloadApkThread downloadThread = null;

    /**
     * savePath is the directory that run creates if missing; fileName is the full package's name
     * inside it.
     */
    public FileDownloader(Context context, String savePath, String fileName) {
        mContext  = context;
        mFilePath = savePath;
        mFileName = fileName;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    public void download(NewVersionEntity entity) {
        // run sets cancelUpdate back to false when the thread actually starts, so this value only
        // holds until then.
        cancelUpdate = true;
        mDownloading = true;
        mNewVersionEntity = entity;
        downloadThread = new DownloadApkThread();
        downloadThread.start();
    }

    public void cancelDownload() {
        // The copy loop sees this after its current block. downloadFile then returns false, and
        // DOWNLOAD_FAIL is not reported because the error branch also checks cancelUpdate.
        cancelUpdate = true;
    }

    public boolean ismDownloading() {
        return mDownloading;
    }

    /**
     * 下载新版本和补丁的线程
     */
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            cancelUpdate = false;
            // With external storage not mounted, nothing is downloaded and no listener callback
            // fires; only mDownloading is cleared at the end.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String savePath = mFilePath;
                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                File ApkFile = new File(savePath, mFileName);
                // Canonical paths catch a file name such as "../x.apk" that would resolve outside
                // savePath; that case is reported with the MD5_FAIL code and the thread stops.
                if (!isInsideDirectory(file, ApkFile)) {
                    if (mDownloadListener != null) {
                        mDownloadListener.onDownLoadError(MD5_FAIL);
                    }
                    mDownloading = false;
                    return;
                }
                // A file left by an earlier run whose MD5 matches the target (compared ignoring
                // case) finishes immediately with no network access.
                if (ApkFile.exists() && Md5Utils.getFileMd5(ApkFile).equalsIgnoreCase(mNewVersionEntity.getMd5())) {
                    progress = 100;
                    // 下载完成
                    if(mDownloadListener != null){
                        mDownloadListener.onDownloadFinish();
                    }
                    mDownloading = false;
                    return;
                }
                // Stays true unless the patched package is rebuilt and verified. A mismatched
                // installed APK, failed patch download, bad patch MD5, nonzero patch result or
                // IOException all fall through to the full download.
                boolean needDownloadAll = true;
                // 增量升级
                if(!mNewVersionEntity.getPatchUrls().isEmpty()){
                    // 自己的apk，检验大小和md5
                    if(checkOwnApkSizeAndMd5(mNewVersionEntity)){
                        File PatchFile = new File(savePath, FILE_PATCH);
                        if (downloadFile(PatchFile, true) && PatchFile.exists()) {
                            Log.d(TAG, "run: Download patch ok");
                            if (checkFileMd5(PatchFile, mNewVersionEntity.getPatchMd5())) {
                                try {
                                    String oldApkPath = ApkFile.getAbsolutePath();
                                    String patchPath = PatchFile.getAbsolutePath();
                                    // A return of 0 is treated as success; the resulting ApkFile
                                    // is then checked against the full package MD5.
                                    int ret = PatchUtil.applyPatchToOwn(mContext, oldApkPath, patchPath);
                                    if(ret == 0){
                                        Log.i(TAG, "applyPatchToOwn OK.");
                                        // 生成全包，校验md5，完成
                                        if(checkFileMd5(ApkFile, mNewVersionEntity.getMd5())){
                                            needDownloadAll = false;
                                            if(mDownloadListener != null){
                                                mDownloadListener.onDownloadFinish();
                                            }
                                        }else if (mDownloadListener != null){
                                            // needDownloadAll stays true here, so after reporting
                                            // MD5_FAIL the full download is still attempted.
                                            mDownloadListener.onDownLoadError(MD5_FAIL);
                                        }
                                        // 删除补丁文件
                                        deleteDownloadFile(savePath, FILE_PATCH);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // 增量下载失败，下载全包
                if (!cancelUpdate && needDownloadAll) {
                    // 下载apk
                    if (downloadFile(ApkFile, false)) {
                        // 校验md5
                        if (checkFileMd5(ApkFile, mNewVersionEntity.getMd5())) {
                            // 下载完成
                            if(mDownloadListener != null){
                                mDownloadListener.onDownloadFinish();
                            }
                        } else if (mDownloadListener != null){
                            mDownloadListener.onDownLoadError(MD5_FAIL);
                        }
                    } else if (!cancelUpdate && mDownloadListener != null) {
                        // Reported only when every URL in the list failed and the user did not
                        // cancel.
                        mDownloadListener.onDownLoadError(DOWNLOAD_FAIL);
                    }
                }
            }
            // Also reached when storage is not mounted or after the patch path succeeded.
            mDownloading = false;
        }
    }

    // 下载文件
    private boolean downloadFile(File saveFile, boolean patch) {
        // Tries each URL of the patch or full list in order, streaming into saveFile in 1024-byte
        // blocks. It returns true only when some stream reaches its end, and stops trying further
        // URLs after a success or a cancel.
        boolean success = false;
        URL url;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        List<String> urlList;
        if(patch){
            urlList = mNewVersionEntity.getPatchUrls();
        }else{
            urlList = mNewVersionEntity.getUrls();
        }
        for (String strUrl : urlList) {
            try {
                url = new URL(strUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // 获取文件大小
                int length = conn.getContentLength();
                is = conn.getInputStream();

                // The file is recreated so every URL attempt starts from an empty file rather than
                // appending to a partial one.
                if (saveFile.exists()) {
                    saveFile.delete();
                    saveFile.createNewFile();
                }
                fos = new FileOutputStream(saveFile);
                int count = 0;
                // 缓存
                byte buf[] = new byte[1024];
                // 写入到文件中
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // read returns -1 at end of stream, which is the only place success is set; a
                    // cancel leaves the loop with success still false.
                    if (numread <= 0) {
                        success = true;
                        break;
                    }
                    // 计算进度条位置
                    progress = (int) (((float) count / length) * 100);
                    // oldProgress limits onProgress to changes of the integer percentage, so many
                    // blocks within the same percent trigger only one callback.
                    if (progress != oldProgress) {
                        if(mDownloadListener != null){
                            mDownloadListener.onProgress(progress);
                        }
                    }
                    oldProgress = progress;
                    fos.write(buf, 0, numread);
                } while (!cancelUpdate);// 取消就停止下载.

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Any exception just moves on to the next URL, since success is still false and only a
            // cancel ends the loop early.
            if(success || cancelUpdate){
                break;
            }
        }
        return success;
    }

    /**
     * The trailing separator keeps a sibling like "/data/dl2/x" from matching base "/data/dl/"; if
     * canonicalization throws, the file counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Case-insensitive so upper- and lowercase hex digests compare equal.
     */
    private boolean checkFileMd5(File downloadedApkFile, String newVersionMd5) {
        String md5 = Md5Utils.getFileMd5(downloadedApkFile);
        return md5.equalsIgnoreCase(newVersionMd5);
    }

    /**
     * Static, so callable without an instance; it works on the fixed external /download directory
     * rather than mFilePath.
     */
    public static void deleteApkPatchFile() {
        String savePath = Environment.getExternalStorageDirectory() + DIRECTORY_DOWNLOAD;
        File path = new File(savePath);
        AppUtil.deleteFile(path);
        deleteDownloadFile(savePath, FILE_PATCH);
    }

    private static void deleteDownloadFile(String savePath, String fileName) {
        File file = new File(savePath, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    // 检验自己的app，大小和给定大小相等，且md5相等
    private boolean checkOwnApkSizeAndMd5(NewVersionEntity newVersionEntity) {

        // sourceDir is the installed APK. The size check runs first, so hashing happens only when
        // the length already equals getOldFileSize.
        File ownApkFile = new File(mContext.getApplicationInfo().sourceDir);
        if (ownApkFile.exists() && ownApkFile.length() == newVersionEntity.getOldFileSize()) {
            if (checkFileMd5(ownApkFile, newVersionEntity.getOldMd5()))
                return true;
        }
        return false;
    }

    /**
     * Waits at most one second for the worker thread to finish; an interrupt is only logged.
     */
    private void destroy() {
        if (downloadThread != null){
            try {
                downloadThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every callback is invoked on the download thread, not the caller's thread.
     */
    public interface DownloadListener{
        /**
         * 下载进度
         */
        void onProgress(int progress);
        /**
         * reason is MD5_FAIL or DOWNLOAD_FAIL from this class's constants.
         */
        void onDownLoadError(int reason);
        void onDownloadFinish();
    }
}
