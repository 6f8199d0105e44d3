/*
 * Renders a page into a bitmap and saves it as a PNG in a given directory, tracking the file path
 * of the latest render. A dirty flag starts true and is set again by dirtyThumbnail; it is cleared
 * after a generateThumbnail or generateThumbnail1 attempt, whether or not it succeeds. The
 * synchronized methods share one reusable bitmap, reallocated only when the requested size
 * changes. Each save uses a fresh timestamped file name, and the previous file is deleted only
 * after the new one is written.
 */
package com.gartanix.mswbframework.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MSPageThumbnail {
    private static final String TAG = "MSPageThumbnail";
    /**
     * Shared by generateThumbnail and generateThumbnailNoBg under the instance lock; release
     * recycles it and sets it to null.
     */
    private Bitmap reusableBitmap; // 复用的位图
    /**
     * Starts true so the first generate request for a page produces a thumbnail.
     */
    private AtomicBoolean isDirty = new AtomicBoolean(true);
    private String url = "";
    private MSPage page;
    private String noBgUrl = "";

    public MSPageThumbnail(MSPage page) {
        this.page = page;
    }

    private String generateNewUrl(String toSavePath){
        // The millisecond timestamp gives every render a new file name, e.g. dir/p1_1700.png, so
        // the URL changes on each regeneration.
        return toSavePath + "/" + page.getId() + "_" + System.currentTimeMillis() + ".png";
    }


    public void dirtyThumbnail() {
        isDirty.set(true);
    }

    /**
     * Returns the shared bitmap as it is; the next generate call may overwrite or recycle it.
     */
    public Bitmap getReusableBitmap() {
        return reusableBitmap;
    }

    /**
     * Synchronized with the generate methods so the bitmap is not recycled while one of them draws
     * into it.
     */
    public synchronized void release() {
        if (reusableBitmap != null && !reusableBitmap.isRecycled()) {
            reusableBitmap.recycle();
            reusableBitmap = null;
        }
    }

    /**
     * Not synchronized and does not use the reusable bitmap: it allocates its own bitmap per call,
     * recycles it only after a successful save, and updates the same url field as
     * generateThumbnail.
     */
    public boolean generateThumbnail1(int w,int h,String toSavePath){
        String tempUrl = generateNewUrl(toSavePath);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        page.snapShotToBitmap(canvas);

        // 保存缩略图到本地文件
        File file = new File(tempUrl);
        FileOutputStream fileOutputStream = null;

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            //删除上一个地址的缩略图
            if(url!=null && !url.equals("")){
                File file1 = new File(url);
                if (file1.exists()) {
                    file1.delete();
                }
            }
            //设置新的缩略图地址
            url = tempUrl;
            if(bitmap!=null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
        } catch (IOException e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "thumbnail_generate_fail", "generateThumbnail1 failed", e, null);
            return false;
        }
        finally {
            // The dirty flag is cleared on both success and failure.
            isDirty.set(false);
        }

        return true;
    }

    /**
     * Renders at a fixed 320x180 without saving; the caller owns the returned bitmap.
     */
    public Bitmap generateThumbnailImmdeiately(){
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        page.snapShotToBitmap(canvas);
        return bitmap;
    }

    /**
     * Same flow as generateThumbnail but draws without the page background and tracks noBgUrl; it
     * leaves the dirty flag untouched.
     */
    public synchronized boolean generateThumbnailNoBg(int w,int h,String toSavePath){
        FileOutputStream fileOutputStream = null;
        String tempPath = generateNewUrl(toSavePath);

        // 尝试复用位图
        if (reusableBitmap == null || reusableBitmap.getWidth() != w || reusableBitmap.getHeight() != h) {
            release(); // 释放旧位图
            reusableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            // 清除位图内容
            reusableBitmap.eraseColor(Color.TRANSPARENT);
        }

        // 绘制缩略图
        Canvas canvas = new Canvas(reusableBitmap);
        page.snapShotToBitmapNoBg(canvas);

        File file = new File(tempPath);
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            reusableBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            //删除上一个地址的缩略图
            if(noBgUrl!=null && !noBgUrl.equals("")){
                File file1 = new File(noBgUrl);
                if (file1.exists()) {
                    file1.delete();
                }
            }
            //设置新的缩略图地址
            noBgUrl = tempPath;
        } catch (IOException e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "thumbnail_generate_no_bg_fail", "generateThumbnailNoBg failed", e, null);
            return false;
        }

        return true;
    }

    /**
     * Called by the generator's worker at 320x180; the bitmap is reused while the requested size
     * stays the same.
     */
    public synchronized boolean generateThumbnail(int w,int h,String toSavePath){
        String tempUrl = generateNewUrl(toSavePath);
        // 尝试复用位图
        if (reusableBitmap == null || reusableBitmap.getWidth() != w || reusableBitmap.getHeight() != h) {
            release(); // 释放旧位图
            reusableBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            // 清除位图内容
            reusableBitmap.eraseColor(Color.TRANSPARENT);
        }

        // 绘制缩略图
        Canvas canvas = new Canvas(reusableBitmap);
        page.snapShotToBitmap(canvas);

        // 保存缩略图到本地文件
        File file = new File(tempUrl);
        FileOutputStream fileOutputStream = null;

        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();

            fileOutputStream = new FileOutputStream(file);
            reusableBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();

            //删除上一个地址的缩略图
            if(url!=null && !url.equals("")){
                File file1 = new File(url);
                if (file1.exists()) {
                    file1.delete();
                }
            }

            //设置新的缩略图地址
            url = tempUrl;
            // Clearing the flag on success and on failure means the generator will not requeue
            // this page until dirtyThumbnail is called again.
            isDirty.set(false);
        } catch (IOException e) {
            isDirty.set(false);
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "thumbnail_generate_fail", "generateThumbnail failed", e, null);
            return false;
        }

        return true;
    }

    public String getThumbnailUrl() {
        return url;
    }
    public String getNoBgUrl(){
        return noBgUrl;
    }

    public boolean isThumbnailDirty(){
        return isDirty.get();
    }
}
