package com.gartanix.mswbframework.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.threads.RemoveableExecutorPool;
import com.gartanix.mswbframework.utils.threads.Submitor;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class MSPagePathBitmapDrawable extends MSPageBitmapBgDrawable {
    private static String TAG = "MSPagePathBitmapDrawable";

    /**
     * When true, decodes are downsampled toward the drawer size held by GlobalDataManager; clone
     * carries it over.
     */
    private boolean enableAdaptiveDecode = false;
    /**
     * Shared between the calling thread and the loader thread: unload sets it, reload clears it,
     * the load task reads it after decoding, and draw paints nothing at all while it is set.
     */
    protected AtomicBoolean isToUnload = new AtomicBoolean(false);
    /**
     * Handle of the submitted load; a successful load does not clear it, so the next loadBitmap
     * call goes through the cancel-and-resubmit branch.
     */
    private Submitor loadBitmapTask = null;
    private String path = "";
    private CustomTarget<Bitmap> snapshotTarget;
    /**
     * Not used for loading; isSame compares it to decide whether two backgrounds match.
     */
    private String downloadUrlString = "";

    public MSPagePathBitmapDrawable() {}

    public MSPagePathBitmapDrawable(MSWhiteboardDrawer drawer) {
        super(drawer);
    }

    public void setEnableAdaptiveDecode(boolean enableAdaptiveDecode) {
        this.enableAdaptiveDecode = enableAdaptiveDecode;
    }

    private boolean isAssertPath(String TempPath){
        // Asset URLs are read through AssetManager; anything else is opened as a plain file path.
        return TempPath.startsWith("file:///android_asset/");
    }

    private void loadBitmap(final String Tempath){
        // Only one load task is kept: with no task pending a new one is submitted, otherwise the
        // old one is cancelled first.
        if(loadBitmapTask == null){
            loadBitmapTask = RemoveableExecutorPool.submit(new Submitor() {
                @Override
                public void run() {
                    Bitmap bitmap = null;

                    if(isAssertPath(Tempath)){
                        bitmap = loadAssertBitmap(Tempath);
                    }else {
                        bitmap = loadOtherBitmaps(Tempath);
                    }

                    if(bitmap != null){
                        // The unload flag is checked after decoding because unload can run while
                        // the decode is in progress; the bitmap is then recycled and never
                        // installed.
                        if(isToUnload.get()){
                            loadBitmapTask = null;
                            bitmap.recycle();
                        }else {
                            // setBitmap runs on the loader thread, and the BG_CHANGED message then
                            // tells the drawer to repaint with the new bitmap.
                            setBitmap(bitmap);
                            if(drawer != null){
                                MSWBLogger.i(MSWBLogType.WB_PAGE,TAG,"bg_changed_dispatch","dispatch BG_CHANGED after bitmap loaded");
                                drawer.requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.BG_CHANGED,null));
                            }else {
                                MSWBLogger.w(MSWBLogType.WB_PAGE,TAG,"bg_changed_skip","drawer is null when bitmap loaded",null);
                            }
                        }
                    }else {
                        MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG,"bitmap_load_fail", "bitmap is null after load", null);
                    }
                }
            });
        }else {
            // The existing task is cancelled and dropped, then the method calls itself with the
            // stored path field; that call sees a null handle and submits a fresh task.
            MSWBLogger.i(MSWBLogType.WB_THREAD,TAG,"bitmap_load_task_replace", "loadBitmapTask already exists, cancel and restart");
            Submitor submitor = loadBitmapTask;
            if(submitor != null){
                submitor.cancel();
                loadBitmapTask = null;
            }
            loadBitmap(path);
        }

    }

    @Override
    public MSPageBgDrawable clone() {
        // Copies only the path and the adaptive-decode flag and shares the drawer; loading on the
        // copy is left to a later reload.
        MSPagePathBitmapDrawable drawable = new MSPagePathBitmapDrawable(drawer);
        drawable.setBitmapPath(path);
        drawable.setEnableAdaptiveDecode(enableAdaptiveDecode);
        return drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if(isToUnload.get()){
            return;
        }else {
            canvas.drawColor(bgColor);
            super.draw(canvas);
        }
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getType() {
        return MSPageBgType.PATHBITMAP_BG;
    }

    public Bitmap loadAssertBitmap(String assertPath){
        String path = assertPath.replace("file:///android_asset/","");  //to get real path

        InputStream is = null;
        try {
            Context context = null;
            if(drawer != null){
                context = drawer.getContext();
            }

            // Without a drawer context nothing is opened and null is returned, which the load task
            // logs as a failed load.
            if(context != null){
                is = context.getAssets().open(path);

                if(enableAdaptiveDecode){
                    // A second asset stream is opened for the bounds pass, because that pass reads
                    // and closes its stream; is stays unread for the real decode.
                    BitmapFactory.Options options = getAdaptiveOptions(context, context.getAssets().open(path));
                    Bitmap bitmap = BitmapFactory.decodeStream(is,null ,options);
                    is.close();
                    return bitmap;
                }else {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    return bitmap;
                }
            }
        } catch (IOException e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "bitmap_load_fail", "load asset bitmap failed", e, null);
        }
        return null;
    }

    public Bitmap loadOtherBitmaps(String bitmapPath){
        try {
            // A missing or unreadable file throws FileNotFoundException, an IOException, so it
            // ends in the log and a null return.
            File f = new File(bitmapPath);
            FileInputStream is = new FileInputStream(f);

            // Adaptive decoding here also needs a drawer for its context; without one, the image
            // is decoded at full size.
            if(enableAdaptiveDecode && drawer != null){
                BitmapFactory.Options options = getAdaptiveOptions(drawer.getContext(), new FileInputStream(f));
                Bitmap bitmap = BitmapFactory.decodeStream(is,null ,options);
                is.close();
                return bitmap;
            }else {
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            }

        } catch (IOException e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "bitmap_load_fail", "load local bitmap failed", e, null);
        }
        return null;
    }

    /**
     * 获取到自适应屏幕大小的缩放参数
     */
    private BitmapFactory.Options getAdaptiveOptions(Context context, InputStream boundsStream) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and the
        // flag is reset afterwards so the returned options perform a real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


        // The targets are the drawer's size from GlobalDataManager, not the physical screen size.
        int deviceWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int deviceHeight = GlobalDataManager.getInstance().getDrawerHeight();

        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int inSampleSize = 1;

        // Example: a 4000x3000 image and a 1000x750 drawer give halves of 2000x1500; the sample
        // size grows 1→2→4 and stops when 500 < 1000, so the decode is 1000x750.
        if(outHeight > deviceHeight || outWidth > deviceWidth){
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;

            // Doubling continues only while both halved dimensions stay at or above the target, so
            // the decode is never smaller than the drawer on either axis. An image oversized on
            // one axis only, e.g. 3000x500, keeps inSampleSize 1.
            while (halfHeight / inSampleSize >= deviceHeight
                    && halfWidth / inSampleSize >= deviceWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        options.inJustDecodeBounds = false;
        return options;
    }

    @Override
    public void reload() {
        // The flag is cleared before loading; otherwise the finished task would see it still set
        // and recycle its bitmap.
        isToUnload.set(false);
        loadBitmap(path);
    }

    public void setBitmapPath(String path) {
        this.path = path;
    }

    @Override
    public void snapShot(Canvas canvas) {
        // Prefers the drawer's context and falls back to the global one when there is no drawer.
        Context context = null;
        if(drawer != null){
            context = drawer.getContext();
        }else {
            context = GlobalDataManager.getInstance().getContext();
        }
        if(context == null){
            MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG,"graphic_snapshot_skip","snapshot skipped because context is null", null);
            return;
        }
        if(path != null && !path.isEmpty())
        {
            // Synchronous Glide load that skips the memory and disk caches and asks for the canvas
            // size; get() blocks the calling thread until the decode finishes or fails.
            FutureTarget<Bitmap> futureTarget = Glide.with(context).asBitmap()
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .load(path)
                    .submit(canvas.getWidth(),canvas.getHeight());
            if(futureTarget != null){
                try {
                    Bitmap bitmap = futureTarget.get();
                    if(bitmap != null){
                        // 确保图片真实尺寸和设定尺寸，size大概率存在小数长度(大数除以小数)!=0的情况，所以需要动态获取size进行转化
                        int realWidth = bitmap.getWidth();
                        int realHeight = bitmap.getHeight();
                        int viewWidth = canvas.getWidth();
                        int viewHeight = canvas.getHeight();

                        // 计算缩放比例（适配屏幕）
                        float scale = Math.min((1.0f * viewWidth) / realWidth,
                                (1.0f * viewHeight) / realHeight);

                        // 计算缩放后的宽高
                        float scaledWidth = realWidth * scale;
                        float scaledHeight = realHeight * scale;

                        // 计算平移量
                        float dx = (viewWidth - scaledWidth) / 2;
                        float dy = (viewHeight - scaledHeight) / 2;

                        // 设置变换矩阵
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(dx, dy);
                        // The background color fills the bars left around the fitted image.
                        canvas.drawColor(bgColor);
                        canvas.drawBitmap(bitmap, matrix, paint);
                    }else {
                        MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG,"graphic_snapshot_fail","snapshot bitmap is null", null);
                    }
                } catch (InterruptedException e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR,TAG,"graphic_snapshot_fail", "snapshot interrupted", e, null);
                } catch (ExecutionException e) {
                    // A GlideException cause is logged on its own and then again inside the
                    // wrapping exception.
                    if (e.getCause() instanceof GlideException) {
                        MSWBLogger.e(MSWBLogType.WB_ERROR,TAG,"graphic_snapshot_fail", "snapshot glide exception", e.getCause(), null);
                    }
                    MSWBLogger.e(MSWBLogType.WB_ERROR,TAG,"graphic_snapshot_fail", "snapshot execution exception", e, null);
                }finally {
                    // Releases Glide's request and its bitmap after drawing, on both success and
                    // failure.
                    Glide.with(context).clear(futureTarget);
                }
            }else {
                MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG,"graphic_snapshot_skip", "snapshot skipped because futureTarget is null", null);
            }
        }else {
            MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG,"graphic_snapshot_skip", "snapshot skipped because bitmap path is empty", null);
        }
    }

    @Override
    public void unload() {
        // The flag is set before cancelling, so a task already past its decode recycles the result
        // instead of installing it.
        isToUnload.set(true);
        if(loadBitmapTask != null){
            loadBitmapTask.cancel();
            loadBitmapTask = null;
        }
        super.unload();

    }

    public String getDownloadUrlString() {
        return downloadUrlString;
    }

    public void setDownloadUrlString(String downloadUrlString) {
        this.downloadUrlString = downloadUrlString;
    }

    @Override
    public boolean isSame(MSPageBgDrawable other) {
        // Path is ignored: instances of exactly this class match when the background color and
        // download URL are equal. The class check comes first, so the casts cannot throw.
        return other != null && this.getClass() == other.getClass() &&
                this.getBgColor() == ((MSPagePathBitmapDrawable)other).getBgColor() &&
                this.downloadUrlString.equals(((MSPagePathBitmapDrawable)other).getDownloadUrlString());
    }
}
