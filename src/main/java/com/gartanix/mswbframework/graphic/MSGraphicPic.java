/*
 * Shows a whiteboard picture whose bitmap Glide fetches from a URL on a PicLoadExecutorPool
 * thread, optionally fitted to the drawer size, and drawn at pos_x/pos_y. Hit tests use an outline
 * mapped through the transform matrix. Loading is driven by drawing: onDraw calls reload when no
 * bitmap exists and no download is flagged, and reload calls loadBitmap. A finished load stores
 * the bitmap, rebuilds the outline and notifies listeners. Three atomic flags shared by the loader
 * and drawing threads gate this, while the snapshot methods load synchronously on the calling
 * thread.
 */
package com.gartanix.mswbframework.graphic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.constants.MSConstants;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.threads.PicLoadExecutorPool;
import com.gartanix.mswbframework.utils.threads.Submitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 图片图形类
 */
public class MSGraphicPic extends MSGraphic implements MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    private static final String TAG = "MSGraphicPic";
    /**
     * Glide future of the current load; the loader task writes it and cancels the previous one
     * before starting, and unload cancels and clears it.
     */
    private Future<Bitmap> bitmapLoadTarget = null;

    private String url;
    /**
     * Assigned on the loader thread by onLoadBitmapSuccess and read while drawing, which is why
     * onDraw copies it to a local first.
     */
    private Bitmap bitmap;
    public boolean isNeedSelected = false;
    /**
     * Picture rectangle in canvas coordinates after the transform matrix; empty while there is no
     * bitmap, so intersect(PointF, PointF) cannot hit then.
     */
    private Path bitmapPath = new Path();
    private Paint picPaint;
    private Submitor bitmapLoadSubmitor;
    /**
     * Fallback size used by getWidth, getHeight, getBound and getMemSize while no bitmap is held;
     * clone sets it from the source picture.
     */
    private int cloneHeight = 0;
    private int cloneWidth = 0;
    /**
     * Gates onDraw: a bitmap is drawn only while this is true. A successful load sets it only when
     * no listener is registered; otherwise it changes only through setBitmapReady or snapShot.
     */
    private AtomicBoolean isBitmapReady = new AtomicBoolean(false);
    /**
     * Set by unload and cleared by reload; while true, draw returns early, a load that finishes is
     * discarded and getBound reports a 1x1 size.
     */
    private AtomicBoolean isToUnload = new AtomicBoolean(false);
    /**
     * Set by onDraw just before it triggers reload and cleared when the load finishes or fails, so
     * later frames don't submit again in the meantime.
     */
    private AtomicBoolean isDownloading = new AtomicBoolean(false);

    /**
     * Passed to Glide's submit, so with centerInside the decoded bitmap is scaled down to fit
     * within maxWidth x maxHeight.
     */
    private int maxHeight = 2160;
    private int maxWidth = 3840;

    /**
     * Zero means not given; getMemSize then estimates from the pixel size.
     */
    private long memSize = 0;

    /**
     * Size right after loading, after any COMPATIBLE fit; updateFrame4CanvasSizeChanged scales
     * from these instead of the current bitmap size, so repeated resizes don't compound.
     */
    private int loadedWidth = 0;
    private int loadedHeight = 0;

    /**
     * Filled through addPicLoadListener without duplicates, notified of success, failure and
     * removal, and cleared on release.
     */
    private List<PicLoadListener> picLoadListeners = new ArrayList<>();

    private Random random = new Random();

    /**
     * COMPATIBLE pictures are fitted to the drawer on load, stretched or cropped to the canvas in
     * snapshots and refused for rectangle erasure; NORMAL is the default.
     */
    private MSPicCategory picCategory = MSPicCategory.NORMAL;

    private boolean countTowardsRuntimeLimit = true;

    public MSPicCategory getPicCategory() {
        return picCategory;
    }

    public boolean shouldCountTowardsRuntimeLimit() {
        return countTowardsRuntimeLimit;
    }

    public void setPicCategory(MSPicCategory picCategory) {
        // null falls back to NORMAL, so the category checks elsewhere never see null.
        this.picCategory = picCategory == null ? MSPicCategory.NORMAL : picCategory;
    }

    public void setCountTowardsRuntimeLimit(boolean countTowardsRuntimeLimit) {
        this.countTowardsRuntimeLimit = countTowardsRuntimeLimit;
    }

    /**
     * Starts with an identity transform, an origin layer size equal to the current drawer size,
     * and an origin drawer size taken from the remote origin drawer in GlobalDataManager.
     */
    public MSGraphicPic() {
        super();
        picPaint = new Paint();
        picPaint.setFlags(MSConstants.paintFlag);
        // 初始化时设置transform
        setTransformMatrix(new Matrix());
        setOriginLayerSize(new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        int rw = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int rh = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(rw, rh));
    }

    /**
     * Builds the bitmap's rectangle at pos_x/pos_y and maps it by the transform matrix. Example:
     * pos (10,20), bitmap 200x100 and identity matrix give corners (10,20), (210,20), (210,120),
     * (10,120).
     */
    private void constructPath() {
        bitmapPath.reset();
        if (bitmap == null)
            return;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        bitmapPath.moveTo(pos_x, pos_y);
        bitmapPath.lineTo(pos_x + width, pos_y);
        bitmapPath.lineTo(pos_x + width, pos_y + height);
        bitmapPath.lineTo(pos_x, pos_y + height);
        bitmapPath.close();
        if (getTransformMatrix() != null){
            bitmapPath.transform(getTransformMatrix());
        }
    }

    /**
     * Clearing the task handle lets a later loadBitmap submit again, and clearing isDownloading
     * lets onDraw retry; listeners get an empty message.
     */
    private void onLoadBitmapFailed() {
        bitmapLoadSubmitor = null;
        isDownloading.set(false);
        for (int i = 0; i < picLoadListeners.size(); i++) {
            picLoadListeners.get(i).onPicLoadFailed(this, "");
        }
    }


    /**
     * Runs on the loader thread. A null bitmap is only logged: no listener is told and
     * bitmapLoadSubmitor stays set.
     */
    private void onLoadBitmapSuccess(Bitmap bitmap) {
        if (bitmap == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pic_load_bitmap_null", "下载图片失败!! id=" + getId(), null, null);
            return;
        }

        // Fits the bitmap inside the drawer keeping its aspect ratio by taking the smaller ratio.
        // Example: drawer 1920x1080, bitmap 1000x800: ratios 1.92 and 1.35, scale 1.35, result
        // 1350x1080.
        if (picCategory == MSPicCategory.COMPATIBLE) { //需要缩放
            int bitmapWidth = GlobalDataManager.getInstance().getDrawerWidth();
            int bitmapHeight = GlobalDataManager.getInstance().getDrawerHeight();
            float widthRatio = bitmapWidth * 1.0f / bitmap.getWidth();
            float heightRatio = bitmapHeight * 1.0f / bitmap.getHeight();
            float scale = Math.min(widthRatio, heightRatio);
            int scaleToWidth = Math.round(bitmap.getWidth() * scale);
            int scaleToHeight = Math.round(bitmap.getHeight() * scale);
            this.bitmap = Bitmap.createScaledBitmap(bitmap, scaleToWidth, scaleToHeight, true);
        } else {
            MSWBLogger.i(MSWBLogType.WB_MEDIA, TAG, "pic_bitmap_assigned", "普通模式下 bitmap赋值成功 w -> " + bitmap.getWidth() + " h -> " + bitmap.getHeight());
            this.bitmap = bitmap;
        }
        loadedWidth = this.bitmap.getWidth();
        loadedHeight = this.bitmap.getHeight();
        isDownloading.set(false);
        // With listeners registered the ready flag is left unchanged, so the bitmap stays hidden
        // in onDraw until it is set.
        if (picLoadListeners.size() <= 0) {
            setBitmapReady(true);
        }
        // The outline is rebuilt before listeners run, so their hit tests already see the new
        // size.
        constructPath();
        for (int i = 0; i < picLoadListeners.size(); i++) {
            picLoadListeners.get(i).onPicLoadSuccess(this);
        }
    }

    public void addPicLoadListener(PicLoadListener picLoadListener) {
        // Duplicates are found by equals, so one listener is notified once per event.
        if (!picLoadListeners.contains(picLoadListener)) {
            picLoadListeners.add(picLoadListener);
        }
    }

    /**
     * Copies size, position, matrices and URL but not the bitmap, so the copy holds none until it
     * loads one; setCloneBound gives it the source size for bounds meanwhile. The id is the source
     * id, "_c_", three random letters and the current milliseconds modulo 100 (0 to 99), and
     * transformEnd finally computes the transformed position.
     */
    @Override
    public MSGraphic clone() {
        MSGraphicPic msGraphicPic = new MSGraphicPic();
        msGraphicPic.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        // setTransformMatrix stores a copy, so source and clone don't share one matrix.
        msGraphicPic.setTransformMatrix(getTransformMatrix());
        msGraphicPic.setMaxSize(maxWidth, maxHeight);
        msGraphicPic.setUrl(url);

        msGraphicPic.setCloneBound(getWidth(), getHeight());
        msGraphicPic.setMemSize(getMemSize());

        msGraphicPic.setPos_x(getPos_x());
        msGraphicPic.setPos_y(getPos_y());

        msGraphicPic.setOrigin_pos_x(getOrigin_pos_x());
        msGraphicPic.setOrigin_pos_y(getOrigin_pos_y());

        msGraphicPic.setTransformed_pos_x(getTransformed_pos_x());
        msGraphicPic.setTransformed_pos_y(getTransformed_pos_y());

        msGraphicPic.setOriginLayerSize(getOriginLayerSize());
        msGraphicPic.setOriginDrawerSize(getOriginDrawerSize());
        msGraphicPic.setRelativeMatrix(getRelativeMatrix());

        msGraphicPic.transformEnd();

        return msGraphicPic;
    }

    /**
     * Skipped when unavailable or resident in the overlay layer, and also while unloaded even if a
     * bitmap is still held.
     */
    @Override
    public void draw(Canvas canvas) {
        // 只在可用且未绑定Overlay图层时绘制
        if (isAvailable() && !isOverlayResident()) {
            if (isToUnload.get()) {
                MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG, "pic_draw_skip_unloaded","want to draw but is unloaded: " + this);
                return;
            }
            super.draw(canvas);
        }
    }

    /**
     * Three letters from 'A' (65) to 'Y' (89), since nextInt(25) returns 0 to 24.
     */
    @Override
    protected String generateCloneGraphicId() {
        char firstChar = (char) (random.nextInt(25) + 65);
        char secondChar = (char) (random.nextInt(25) + 65);
        char thirdChar = (char) (random.nextInt(25) + 65);
        String cloneIndex = "" + firstChar;
        cloneIndex += secondChar;
        cloneIndex += thirdChar;
        return cloneIndex;
    }

    /**
     * Size comes from the clone bound with no bitmap, from the bitmap when loaded and not
     * unloading, and stays 1x1 when a bitmap is held but unloaded. Mapping by the matrix gives the
     * transformed picture's axis-aligned box. Example: pos (10,20), bitmap 200x100, scale 2 gives
     * (20,40,420,240).
     */
    @Override
    public RectF getBound() {
        int tempWidth = 1;
        int tempHeight = 1;
        if (bitmap == null) {
            tempWidth = cloneWidth;
            tempHeight = cloneHeight;
        } else if (!isToUnload.get()) {
            tempWidth = bitmap.getWidth();
            tempHeight = bitmap.getHeight();
        }
        RectF rst = new RectF(pos_x, pos_y, pos_x + tempWidth, pos_y + tempHeight);
        if (getTransformMatrix() != null){
            getTransformMatrix().mapRect(rst);
        }
        MSWBLogger.i(MSWBLogType.WB_GRAPHIC,TAG, "pic_bound_ready","getBound -> " + rst);
        return rst;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : cloneHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    /**
     * An explicit memSize wins; otherwise estimates 4 bytes per pixel from the bitmap or clone
     * bound, so 1920x1080 gives 8,294,400, and with neither set the result is 0.
     */
    public long getMemSize() {
        if (memSize == 0) {
            int tempWidth = 0;
            int tempHeight = 0;
            if (bitmap == null) {
                tempWidth = cloneWidth;
                tempHeight = cloneHeight;
            } else {
                tempWidth = bitmap.getWidth();
                tempHeight = bitmap.getHeight();
            }
            return tempWidth * tempHeight * 4;
        } else
            return memSize;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_PIC;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : cloneWidth;
    }

    /**
     * Tests only the two endpoints against the transformed outline, not the segment between them,
     * after truncating them to ints. The clip is the outline's bounding box, so the region covers
     * the whole outline.
     */
    @Override
    public boolean intersect(PointF p1, PointF p2) {
        if (!isAvailable()) {
            return false;
        }
        // 在没有释放的情况下, 还得判断一次
        if (bitmap == null) {
            return false;
        }
        RectF bounds = new RectF();
        bitmapPath.computeBounds(bounds, true);
        Region region = new Region();
        region.setPath(bitmapPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
        return region.contains((int) p1.x, (int) p1.y) || region.contains((int) p2.x, (int) p2.y);
    }

    @Override
    public boolean intersect(Region eraserRegion) {
        // 基础有效性校验
        if (!isAvailable() || bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 定义图片的四个角点
        float[] corners = {
                pos_x, pos_y,           // 左上
                pos_x + w, pos_y,       // 右上
                pos_x + w, pos_y + h,   // 右下
                pos_x, pos_y + h        // 左下
        };

        // 应用变换矩阵（缩放/旋转/移动）
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapPoints(corners);
        }

        // 只要有一个角点在橡皮擦区域就认为相交
        for (int i = 0; i < corners.length; i += 2) {
            if (eraserRegion.contains((int) corners[i], (int) corners[i + 1])) {
                return true;
            }
        }

        // 转换回 RectF 再进行边界测试
        float minX = pos_x;
        float minY = pos_y;
        float maxX = pos_x + w;
        float maxY = pos_y + h;

        RectF transformedBounds = new RectF(minX, minY, maxX, maxY);
        getTransformMatrix().mapRect(transformedBounds);

        // 判断橡皮擦区域是否包含变换后的边界
        return eraserRegion.quickContains((int) transformedBounds.left, (int) transformedBounds.top,
                (int) transformedBounds.right, (int) transformedBounds.bottom);
    }

    public void loadBitmap() {
        // Only one load task may exist at a time. This field is cleared by unload() and by a
        // failed load, so a second loadBitmap() after a successful load does nothing until
        // unload() runs.
        if (bitmapLoadSubmitor != null) {
            MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG, "pic_load_skip_task_exists","bitmapLoadSubmitor 不为空", null);
            return;
        }
        if (url.isEmpty()) {
            MSWBLogger.e(MSWBLogType.WB_ERROR,TAG, "pic_load_skip_url_empty","图形 -> " + getId() + " url 为空", null,null);
            return;
        }
        // The task blocks on the Glide future on the pool thread, then hands the result to
        // onLoadBitmapSuccess or onLoadBitmapFailed. isDownloading is not set here; only onDraw
        // sets it.
        bitmapLoadSubmitor = PicLoadExecutorPool.submit(new Submitor() {
            @Override
            public void run() {
                try {
                    if (bitmapLoadTarget != null) {
                        bitmapLoadTarget.cancel(true);
                    }
                    Context context = GlobalDataManager.getInstance().getContext();

                    MSWBLogger.d(MSWBLogType.WB_MEDIA,TAG, "pic_load_start","打印一下图片下载的URL -> " + url);
                    bitmapLoadTarget = (Glide.with(Glide.get(context).getContext())
                            .asBitmap()
                            .load(url)
                            .apply(RequestOptions.centerInsideTransform())
                            .submit(maxWidth, maxHeight));
                    Bitmap bitmap = bitmapLoadTarget.get();
                    if (bitmap != null) {
                        // An unload during the request drops the result without notifying any
                        // listener.
                        if (isToUnload.get()) {
                            return;
                        }
                        onLoadBitmapSuccess(bitmap);
                    } else {
                        onLoadBitmapFailed();
                    }
                } catch (Exception e) {
                    // Any exception, including one wrapping a Glide failure, is logged and
                    // reported to listeners as a failure.
                    handleLoadException(e);
                    onLoadBitmapFailed();
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Local copy so the checks and the drawing use the same reference even if the loader
        // thread assigns bitmap meanwhile.
        Bitmap tempBitmap = bitmap;
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG, "pic_draw_state","进来了吗 -> " + (tempBitmap == null) + " + " + isBitmapReady.get());
        if (tempBitmap != null) {
            MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG, "pic_draw_bitmap_state","进来了2 -> " + tempBitmap.isRecycled());
        }

        // Drawn at the untransformed position; onDraw itself applies no matrix.
        if (tempBitmap != null && !tempBitmap.isRecycled() && isBitmapReady.get()) {
            MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG, "pic_draw_bitmap","进来了吗");
            canvas.drawBitmap(tempBitmap, pos_x, pos_y, picPaint);
        } else if (!isDownloading.get() && tempBitmap == null) {
            MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG, "pic_bitmap_missing_reload","图片bitmap为空,去下载", null);
            isDownloading.set(true);
            reload();
        }
    }

    /**
     * FutureTarget.get wraps load failures, so the cause is checked for a GlideException; an
     * OutOfMemoryError among its root causes is logged alone, without the exception.
     */
    private void handleLoadException(Exception e) {
        if (e.getCause() instanceof GlideException) {
            for (Throwable cause : ((GlideException) e.getCause()).getRootCauses()) {
                if (cause instanceof OutOfMemoryError) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR,TAG, "pic_load_oom","OOM during bitmap loading", null, null);
                    return;
                }
            }
        }
        MSWBLogger.e(MSWBLogType.WB_ERROR,TAG, "pic_load_exception","bitmap loading failed", e, null);
    }

    /**
     * Unloading and onPicLoadRemoved happen only while not yet released; clearing listeners, the
     * download flag and the bitmap reference happens on every call, before super.release.
     */
    @Override
    public void release() {
        if (!isReleased.get()) {
            unload();
            for (int i = 0; i < picLoadListeners.size(); i++) {
                picLoadListeners.get(i).onPicLoadRemoved(this);
            }
        }
        picLoadListeners.clear();
        isDownloading.set(false);
        bitmap = null;
        super.release();
    }

    /**
     * isToUnload is set first so a task finishing during cancellation discards its bitmap. The
     * bitmap reference is kept; draw and getBound consult the flag instead. Clearing
     * bitmapLoadSubmitor lets a later reload submit again.
     */
    @Override
    public void unload() {
        isToUnload.set(true);
        setBitmapReady(false);
        if (bitmapLoadSubmitor != null) {
            bitmapLoadSubmitor.cancel();
            bitmapLoadSubmitor = null;
        }
        if (bitmapLoadTarget != null) {
            bitmapLoadTarget.cancel(true);
            bitmapLoadTarget = null;
        }
        MSWBLogger.i(MSWBLogType.WB_MEDIA,TAG, "pic_unload_done","pic unload and glide task cleared");
    }

    /**
     * After a successful load with no unload in between, loadBitmap stops at its guard, so this
     * only clears the flag.
     */
    @Override
    public void reload() {
        isToUnload.set(false);
        loadBitmap();
    }

    public void removePicLoadListener(PicLoadListener picLoadListener) {
        picLoadListeners.remove(picLoadListener);
    }

    public void setBitmapReady(boolean ready) {
        isBitmapReady.set(ready);
    }

    public void setCloneBound(int cloneWidth, int cloneHeight) {
        this.cloneWidth = cloneWidth;
        this.cloneHeight = cloneHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMemSize(long memSize) {
        this.memSize = memSize;
    }

    /**
     * Stores a copy, so later changes to the caller's matrix don't reach this picture; Matrix.set
     * with null resets the copy to identity. The outline is rebuilt at once.
     */
    @Override
    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = new Matrix();
        this.transformMatrix.set(transformMatrix);
        constructPath();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Loads synchronously on the calling thread, bypassing Glide's memory cache. COMPATIBLE
     * pictures are stretched over the whole canvas between onPreDraw and onEndDraw; others replace
     * the held bitmap, mark it ready without rebuilding the outline, and go through super.draw.
     */
    @Override
    public void snapShot(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }

        Context context = GlobalDataManager.getInstance().getContext();
        FutureTarget<Bitmap> target = Glide.with(Glide.get(context).getContext())
                .asBitmap()
                .load(url)
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.centerInsideTransform())
                .submit(maxWidth, maxHeight);
        try {
            Bitmap bitmap = target.get();
            if (bitmap != null) {
                if (getPicCategory() == MSPicCategory.COMPATIBLE) {
                    onPreDraw(canvas);
                    Rect dstRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.drawBitmap(bitmap, null, dstRect, picPaint);
                    onEndDraw(canvas);
                } else {
                    this.bitmap = bitmap;
                    isBitmapReady.set(true);
                    super.draw(canvas);
                }
            } else {
                MSWBLogger.w(MSWBLogType.WB_MEDIA,TAG, "pic_snapshot_bitmap_missing","bitmap没有了", null);
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR,TAG, "pic_snapshot_load_fail","Snapshot load failed", e, null);
        }
    }

    /**
     * 作为兼容背景绘制时，按“短边填满 + 居中裁切”方式绘制
     */
    public void snapShotCompatibleBackground(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }

        Context context = GlobalDataManager.getInstance().getContext();
        FutureTarget<Bitmap> target = Glide.with(Glide.get(context).getContext())
                .asBitmap()
                .load(url)
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .submit(maxWidth, maxHeight);

        try {
            Bitmap bitmap = target.get();
            if (bitmap == null || bitmap.isRecycled()) {
                MSWBLogger.w(MSWBLogType.WB_MEDIA, TAG, "pic_snapshot_compatible_bitmap_missing", "compatible snapshot bitmap is null", null);
                return;
            }

            float canvasWidth = canvas.getWidth();
            float canvasHeight = canvas.getHeight();
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();

            // 短边填满、长边裁切
            float scale = Math.max(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight);
            // Example: canvas 1920x1080, bitmap 1000x1000: ratios 1.92 and 1.08, scale 1.92, drawn
            // size 1920x1920.
            float scaledWidth = bitmapWidth * scale;
            float scaledHeight = bitmapHeight * scale;

            // 居中
            float left = (canvasWidth - scaledWidth) * 0.5f;
            float top = (canvasHeight - scaledHeight) * 0.5f;
            // With the numbers above, left is 0 and top is (1080 - 1920) / 2 = -420, so 420 pixels
            // fall outside above and below.
            RectF dstRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            canvas.drawBitmap(bitmap, null, dstRect, picPaint);
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pic_snapshot_compatible_fail", "snapShotCompatibleBackground failed", e, null);
        } finally {
            // Releases the Glide request whether drawing succeeded or not.
            Glide.with(Glide.get(context).getContext()).clear(target);
        }
    }

    /**
     * Maps the untransformed top-left through the matrix into transformed_pos and rebuilds the
     * outline; call it after changing position or matrix so hit tests follow. Example: pos (10,20)
     * with a translation of (5,5) gives (15,25).
     */
    @Override
    public void transformEnd() {

        float[] pos = new float[2];
        pos[0] = pos_x;
        pos[1] = pos_y;
        transformMatrix.mapPoints(pos);
        transformed_pos_x = pos[0];
        transformed_pos_y = pos[1];
        constructPath();
    }

    @Override
    public void addChild(MSGraphic graphic) {

    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int canvasWidth, int canvasHeight) {

    }

    /**
     * Only NORMAL pictures accept rectangle erasure.
     */
    @Override
    public boolean canBeRecterasure() {
        return this.getPicCategory() == MSPicCategory.NORMAL;
    }

    /**
     * Untransformed top-left; drawing, bounds and outlines start here and the matrix maps them.
     */
    private float pos_x = 0;
    private float pos_y = 0;

    private float transformed_pos_x = 0;
    private float transformed_pos_y = 0;

    /**
     * Setting a position doesn't rebuild bitmapPath; clone follows these setters with
     * transformEnd.
     */
    public void setPos_x(float pos_x) {
        this.pos_x = pos_x;
    }

    public void setPos_y(float pos_y) {
        this.pos_y = pos_y;
    }

    public void setOrigin_pos_x(float origin_pos_x) {
        this.origin_pos_x = origin_pos_x;
    }

    public void setOrigin_pos_y(float origin_pos_y) {
        this.origin_pos_y = origin_pos_y;
    }

    /**
     * In this class these are only stored, read and copied by clone.
     */
    private float origin_pos_x = 0;
    private float origin_pos_y = 0;

    public float getPos_x() {
        return pos_x;
    }

    public float getPos_y() {
        return pos_y;
    }

    public float getTransformed_pos_x() {
        return transformed_pos_x;
    }

    public void setTransformed_pos_x(float transformed_pos_x) {
        this.transformed_pos_x = transformed_pos_x;
    }

    public float getTransformed_pos_y() {
        return transformed_pos_y;
    }

    public void setTransformed_pos_y(float transformed_pos_y) {
        this.transformed_pos_y = transformed_pos_y;
    }

    public float getOrigin_pos_x() {
        return origin_pos_x;
    }

    public float getOrigin_pos_y() {
        return origin_pos_y;
    }

    // 控制 canvas size 变换时的图形 frame 变换
    @Override
    public void updateFrame4CanvasSizeChanged(int canvasWidth, int canvasHeight) {
        // Ratios are original drawer size over new canvas size; the global drawer size serves only
        // the zero check. Only COMPATIBLE pictures holding a bitmap are rescaled from the loaded
        // size and moved to the origin. Example: loaded 1350x1080, original drawer 1920x1080,
        // canvas 1280x720: both ratios 1.5, new bitmap 2025x1620.
        MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "pic_frame_resize_start", "updateFrame4CanvasSizeChanged");
        int globalDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int globalDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        float widthRatio = (float) getOriginDrawerSize().getWidth() / canvasWidth;
        float heightRatio = (float) getOriginDrawerSize().getHeight() / canvasHeight;
        if (widthRatio == 0 || heightRatio == 0 ||
                globalDrawerWidth == 0 || globalDrawerHeight == 0) {
            return;
        }
        if (picCategory == MSPicCategory.COMPATIBLE && bitmap != null) {
            int scaleToWidth = Math.round(loadedWidth * widthRatio);
            int scaleToHeight = Math.round(loadedHeight * heightRatio);
            bitmap = Bitmap.createScaledBitmap(bitmap, scaleToWidth, scaleToHeight, true);

            //坐标重置
            pos_x = 0;
            pos_y = 0;
        }
    }

    /**
     * Reset the transform and relativeMatrix of the image.
     */
    @Override
    public void resetTransformState() {

        // Both matrices return to identity in place; bitmapPath and transformed_pos are not
        // rebuilt here.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }

    @Override
    public boolean isCollidingWith(RectF area) {
        // Tests the picture's transformed box against area: full containment, corners of area
        // inside the box, corners of the box inside area, then edge crossings. croppedRectVertices
        // holds the corners of area and selectionRectVertices those of the picture box.
        if (!isAvailable() || bitmap == null || bitmap.isRecycled()) {
            return false;
        }

        float left = pos_x;
        float top = pos_y;
        float right = pos_x + getWidth();
        float bottom = pos_y + getHeight();

        RectF croppedRect = new RectF(left, top, right, bottom);

        if (getTransformMatrix() != null) {
            getTransformMatrix().mapRect(croppedRect);
        }

        if (area.contains(croppedRect)) {
            return true;
        }

        PointF[] croppedRectVertices = new PointF[]{
                new PointF(area.left, area.top),
                new PointF(area.right, area.top),
                new PointF(area.right, area.bottom),
                new PointF(area.left, area.bottom)
        };
        for (PointF vertex : croppedRectVertices) {
            if (croppedRect.contains(vertex.x, vertex.y)) {
                return true;
            }
        }

        PointF[] selectionRectVertices = new PointF[]{
                new PointF(croppedRect.left, croppedRect.top),
                new PointF(croppedRect.right, croppedRect.top),
                new PointF(croppedRect.right, croppedRect.bottom),
                new PointF(croppedRect.left, croppedRect.bottom)
        };
        for (PointF vertex : selectionRectVertices) {
            if (area.contains(vertex.x, vertex.y)) {
                return true;
            }
        }

        // 边与边相交检测
        for (int i = 0; i < 4; i++) {
            PointF p1 = croppedRectVertices[i];
            PointF p2 = croppedRectVertices[(i + 1) % 4];
            for (int j = 0; j < 4; j++) {
                PointF p3 = selectionRectVertices[j];
                PointF p4 = selectionRectVertices[(j + 1) % 4];
                if (isCCW(p1, p3, p4) != isCCW(p2, p3, p4)
                        && isCCW(p1, p2, p3) != isCCW(p1, p2, p4)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the cross product of b - a and c - a is positive; collinear points give false.
     * Example: a (0,0), b (1,0), c (0,1) gives 1 > 0, so true.
     */
    private boolean isCCW(PointF a, PointF b, PointF c) {
        return (c.y - a.y) * (b.x - a.x) > (b.y - a.y) * (c.x - a.x);
    }
}
