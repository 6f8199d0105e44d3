/*
 * Models one whiteboard page. It owns the page's graphics, the undo/redo actions, the background,
 * the viewport transform with its running scale, and a count of how much bitmap memory its
 * pictures use. Picture-load events from the graphic manager come back through this page, which
 * passes them to an outside listener and to the drawer. Loading sets isPageLoaded, and unloading
 * clears it along with the drawer reference. The snapshot methods render the graphics into a
 * caller's canvas, fitting them to that canvas.
 */
package com.gartanix.mswbframework.page;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionManager;
import com.gartanix.mswbframework.bg.DefaultBackgroundConfig;
import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicManager;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.graphic.PicLoadListener;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerDrawPicMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 页面抽象
 */
public class MSPage implements PicLoadListener {
	private static final String TAG = "MSPage";

	/**
	 * Built with this page, so the action manager is bound to it from construction on.
	 */
	protected MSActionManager actionManager = new MSActionManager(this);//动作管理器
	protected MSPageBgDrawable backgroundDrawable;
	/**
	 * Running total of bitmap bytes, changed only through addBitmapMemory or set directly;
	 * addBitmapMemory keeps it at zero or above.
	 */
	private long currentBitmapMemSize = 0;
	private float currentScale = 1f;
	/**
	 * Reads and writes of this matrix go through viewportTransformLock; getViewportTransformMatrix
	 * hands out copies only.
	 */
	private final Matrix viewportTransformMatrix = new Matrix();
	private final Object viewportTransformLock = new Object();

	protected MSGraphicManager graphicManager = new MSGraphicManager(this);//绘制对象列表管理者
	private int height;
	protected String pageId;
	private PicLoadListener picLoadListener;
	private OnPageScaleListener onPageScaleListener;
	/**
	 * Set true by reload and false by unload, so a second unload without a reload in between does
	 * nothing.
	 */
	private AtomicBoolean isPageLoaded = new AtomicBoolean(false);
	public static final int MAX_RUNTIME_NORMAL_PIC_COUNT = 10;

	/**
	 * These instance limits start equal to the static defaults below and can be changed per page
	 * through the setters.
	 */
	private long maxBitmapMemSize = 124416000;
	private float maxScale = 2f;
	private float minScale = 0.5f;
	private static final long DEFAULT_MAX_PAGEBITMAP_SIZE = 124416000;
	private static final float MAX_SCALE = 2f;
	private static final float MIN_SCALE = 0.5f;

	private MSPageThumbnail pageThumbnail;//页面缩略图

	private final RectF contentBounds = new RectF();

	private boolean undoEnable = false;
	private boolean redoEnable = false;
	protected MSWhiteboardDrawer whiteboardDrawer;
	private int width;
	private boolean isNeedUpdateGraphicSize = false;

	/**
	 * Registering as the picture-load callback sends every load, failure and removal event through
	 * this page. When no default background is configured, the page falls back to a DotDrawable.
	 */
	public MSPage() {
		graphicManager.addPicLoadCallback(this);
		if (DefaultBackgroundConfig.getBackgroundDrawable() == null) {
			backgroundDrawable = new DotDrawable();
		} else {
			backgroundDrawable = DefaultBackgroundConfig.getBackgroundDrawable();
		}
		pageThumbnail = new MSPageThumbnail(this);
	}

	/**
	 * Takes a signed delta, where a negative value releases memory. Example: with 100 bytes
	 * counted and a delta of -150, the total would be -50, so a warning is logged and the total
	 * becomes 0.
	 */
	public void addBitmapMemory(long memSize) {
		long previousSize = currentBitmapMemSize;
		long updatedSize = previousSize + memSize;
		if (updatedSize < 0) {
			MSWBLogger.w(MSWBLogType.WB_MEDIA, TAG, "bitmap_memory_underflow",
					"Bitmap memory accounting underflow prevented: pageId="
							+ pageId
							+ ", previousBytes="
							+ previousSize
							+ ", deltaBytes="
							+ memSize,
					null);
			updatedSize = 0;
		}
		currentBitmapMemSize = updatedSize;
	}

	/**
	 * Multiplies the running scale, so a ratio of 0.5 on a scale of 2 gives 1. The scale listener
	 * is notified on every call.
	 */
	public void concatScale(float ratio) {
		currentScale *= ratio;
		if (onPageScaleListener != null) {
			onPageScaleListener.onPageScaleChange(this);
		}
	}

	/**
	 * 在当前Viewport变换后继续拼接变换。
	 */
	public void concatViewportTransform(Matrix delta) {
		if (delta == null) {
			return;
		}
		synchronized (viewportTransformLock) {
			// postConcat applies the delta after the transform already in place.
			viewportTransformMatrix.postConcat(delta);

			float[] values = new float[9];
			delta.getValues(values);
			// The scale is the length of the delta's first column, which gives the same value
			// whatever the rotation. Example: scaling by 2 with a 90° rotation gives MSCALE_X 0
			// and MSKEW_Y 2, so the hypot is 2. A zero or non-finite result leaves currentScale
			// unchanged.
			float scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
			if (Float.isFinite(scale) && scale > 0) {
				currentScale *= scale;
			}
		}
		// The listener is called only after the lock has been released.
		if (onPageScaleListener != null) {
			onPageScaleListener.onPageScaleChange(this);
		}
	}

	/**
	 * 获取当前Viewport变换矩阵副本。
	 */
	public Matrix getViewportTransformMatrix() {
		synchronized (viewportTransformLock) {
			return new Matrix(viewportTransformMatrix);
		}
	}

	/**
	 * 直接恢复当前Viewport变换与缩放。
	 */
	public void restoreViewportTransform(Matrix matrix, float scale) {
		synchronized (viewportTransformLock) {
			// A null matrix leaves the identity transform. A non-finite or non-positive scale
			// falls back to 1.
			viewportTransformMatrix.reset();
			if (matrix != null) {
				viewportTransformMatrix.set(matrix);
			}
			currentScale = (Float.isFinite(scale) && scale > 0) ? scale : 1f;
		}
		if (onPageScaleListener != null) {
			onPageScaleListener.onPageScaleChange(this);
		}
	}

	public boolean getUndoEnable() {
		return undoEnable;
	}

	public boolean getRedoEnable() {
		return redoEnable;
	}

	public void setUndoEnable(boolean enable) {
		undoEnable = enable;
	}

	public void setRedoEnable(boolean enable) {
		redoEnable = enable;
	}

	public MSActionManager getActionManager() {
		return actionManager;
	}


	public MSPageBgDrawable getBackground() {
		return backgroundDrawable;
	}

	public long getCurrentBitmapMemSize() {
		return currentBitmapMemSize;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public MSWhiteboardDrawer getDrawer() {
		return whiteboardDrawer;
	}

	public MSGraphicManager getGraphicManager() {
		return graphicManager;
	}

	public int getAvailableRuntimeNormalPicCount() {
		return graphicManager.getAvailableRuntimeNormalPicCount();
	}

	/**
	 * Zero or negative additions are always allowed. Example: with 8 pictures and 3 more the total
	 * is 11, which exceeds MAX_RUNTIME_NORMAL_PIC_COUNT, so the result is false.
	 */
	public boolean canAddRuntimeNormalPics(int additionalCount) {
		if (additionalCount <= 0) {
			return true;
		}
		return getAvailableRuntimeNormalPicCount() + additionalCount <= MAX_RUNTIME_NORMAL_PIC_COUNT;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return pageId;
	}

	public long getMaxBitmapMemSize() {
		return maxBitmapMemSize;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public float getMinScale() {
		return minScale;
	}

	public MSPageThumbnail getPageThumbnail() {
		return pageThumbnail;
	}

	public int getWidth() {
		return width;
	}

	@Override
	public void onPicLoadFailed(MSGraphic msGraphic, String error) {
		if (picLoadListener != null) {
			picLoadListener.onPicLoadFailed(msGraphic, error);
		}
	}

	@Override
	public void onPicLoadRemoved(MSGraphic msGraphic) {
		if (picLoadListener != null) {
			picLoadListener.onPicLoadRemoved(msGraphic);
		}
		// Only picture graphics have a memory size, so the type check comes before the cast and
		// the subtraction.
		if (msGraphic.getType() == MSGraphicType.TYPE_PIC) {
			addBitmapMemory(-((MSGraphicPic) msGraphic).getMemSize());// 因为没有了图片,所以减去它的内存
		}

	}

	@Override
	public void onPicLoadSuccess(MSGraphic msGraphic) {
		if (picLoadListener != null) {
			picLoadListener.onPicLoadSuccess(msGraphic);
		}
		if (getDrawer() != null) {
			if (msGraphic instanceof MSGraphicPic) {
				MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i",
						"绘制图片-> " + msGraphic.getId());
				List<MSGraphic> arrayList = new ArrayList<>();
				arrayList.add(msGraphic);
				HashMap<Object, Object> hashMap = new HashMap<>();
				hashMap.put("g", arrayList);
				hashMap.put("p", this);
				hashMap.put("rect", msGraphic.getBound());
				MSGraphicPic pic = (MSGraphicPic) msGraphic;
				if (pic.getPicCategory() == MSPicCategory.COMPATIBLE) {
					MSWBDrawerDrawPicMsg drawerMsg = new MSWBDrawerDrawPicMsg(MSWBDrawerMessageType.DRAWPIC, hashMap);
					getDrawer().requestDraw(drawerMsg);
				}
			}
		} else {
			((MSGraphicPic) msGraphic).setBitmapReady(true);
		}
	}

	/**
	 * 重新加载页面
	 */
	public void reload() {

		// The background and the graphics are reloaded before the page is marked as loaded.
		if (backgroundDrawable != null) {
			backgroundDrawable.reload();
		}
		graphicManager.reload();

		isPageLoaded.set(true);

	}

	/**
	 * 加载页面
	 */
	public void requestLoad() {
		// Reloads only when no drawer is attached; when a drawer is attached, this does nothing.
		if (whiteboardDrawer == null) {
			reload();
		}
	}

	/**
	 * 发送重置/刷新数据到绘制层
	 */
	public void requestReset() {
		// Needs whiteboardDrawer to be set, because there is no null check here.
		whiteboardDrawer.requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.PAGE_RESET, this));
	}

	/**
	 * 发送卸载页面的命令到绘制层
	 */

	public void requestUnload() {
		// Name labels are cleared first. With a drawer, the unload is sent as a PAGE_UNLOAD
		// message carrying this page under "p"; without one, it runs at once. The thumbnail is
		// released in both cases.
		graphicManager.clearAllNameLabel();
		if (whiteboardDrawer != null) {
			HashMap<Object, Object> hashMap = new HashMap<>();
			hashMap.put("p", this);
			whiteboardDrawer.requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.PAGE_UNLOAD, hashMap));
		} else {
			MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d",
					"unload bitmap:::::::::" + this);
			unload();
		}
		if (pageThumbnail != null) {
			pageThumbnail.release();
		}
	}

	/**
	 * 重置页面数据为初始状态
	 */
	public void reset() {
		if (actionManager != null) {
			actionManager.clearAll();
		}
		if (graphicManager != null) {
			graphicManager.clearAll();
		}
		// Returns the viewport to identity with scale 1, which also notifies the scale listener.
		restoreViewportTransform(null, 1f);
	}

	public void setActionManager(MSActionManager actionManager) {
		this.actionManager = actionManager;
	}

	public void setBackground(MSPageBgDrawable drawable) {
		// The old background is unloaded before it is replaced, and the thumbnail is marked dirty.
		// Grid-line and other backgrounds request a BG_CHANGED redraw. Bitmap backgrounds are
		// given the drawer and reloaded instead. Without a drawer, none of this drawing work
		// happens.
		if (backgroundDrawable != null) {
			backgroundDrawable.unload();
		}
		this.backgroundDrawable = drawable;
		getPageThumbnail().dirtyThumbnail();
		if (drawable instanceof MSPageGridLineDrawable) {
			// 发送BG_CHANGED引起重绘
			if (getDrawer() != null) {
				MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "发起BG_CHANGED 1");
				getDrawer().requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.BG_CHANGED, null));
			}
		} else if (drawable instanceof MSPageBitmapBgDrawable) {
			// 对于有图片背景的要添加监听
			MSPageBitmapBgDrawable bgDrawable = (MSPageBitmapBgDrawable) drawable;
			if (getDrawer() != null) {
				bgDrawable.setWhiteboardDrawable(getDrawer());//重置listener的draw
				bgDrawable.reload();
			}

		} else if (getDrawer() != null) {
			MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "发起BG_CHANGED 2");
			getDrawer().requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.BG_CHANGED, null));
		}

	}

	public void setCurrentBitmapMemSize(long currentBitmapMemSize) {
		this.currentBitmapMemSize = currentBitmapMemSize;
	}

	public void setDrawer(MSWhiteboardDrawer whiteboardDrawer) {
		this.whiteboardDrawer = whiteboardDrawer;
		// A bitmap background needs a drawer reference. Passing a null drawer leaves the
		// background unchanged.
		if (backgroundDrawable instanceof MSPageBitmapBgDrawable) {
			// 对于有图片背景的要添加监听
			MSPageBitmapBgDrawable bgDrawable = (MSPageBitmapBgDrawable) backgroundDrawable;
			if (getDrawer() != null) {
				//drawer获取之后要给background添加监听
				bgDrawable.setWhiteboardDrawable(getDrawer());
			}

		}
	}

	public void setId(String id) {
		this.pageId = id;
	}

	public void setMaxBitmapMemSize(long maxBitmapMemSize) {
		this.maxBitmapMemSize = maxBitmapMemSize;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	public void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public void setOnPageScaleListener(OnPageScaleListener onPageScaleListener) {
		this.onPageScaleListener = onPageScaleListener;
	}

	public void setPicLoadListener(PicLoadListener picLoadListener) {
		this.picLoadListener = picLoadListener;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 生成一张页面的图片,不包括默认的背景
	 *
	 * @param canvas
	 */
	public void snapShotToBitmapNoBg(Canvas canvas) {
		// The page rectangle is joined with every graphic's bound, then fitted into the canvas
		// with CENTER, which keeps the aspect ratio. Example: a 1000x500 page with a graphic
		// reaching x=1500 gives 1500x500. On a 300x300 canvas that scales by 0.2 to 300x100,
		// shifted 100 down.
		RectF totalRect = new RectF(0, 0, width, height);
		List<MSGraphic> graphics = graphicManager.getGraphics();
		for (MSGraphic g : graphics) {
			RectF bound = g.getBound();
			if (bound != null) {
				totalRect.union(bound);
			}
		}

		Matrix matrix = new Matrix();
		RectF canvasRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		matrix.setRectToRect(totalRect, canvasRect, Matrix.ScaleToFit.CENTER);

		// save/restore keeps the fit matrix from staying on the caller's canvas.
		canvas.save();
		canvas.concat(matrix);

		for (MSGraphic g : graphics) {
			g.snapShot(canvas);
		}

		canvas.restore();
	}

	/**
	 * 生成一张页面的图片，保留默认背景
	 */
	public void snapShotToBitmap(Canvas bitmap) {
		// COMPATIBLE pictures are left out of the fitted bounds. They are drawn right after the
		// background, before the fit matrix is applied, so they are not scaled with the other
		// graphics.
		List<MSGraphic> graphics = graphicManager.getGraphics();
		RectF totalRect = new RectF(0, 0, width, height);
		for (MSGraphic g : graphics) {
			if (g instanceof MSGraphicPic) {
				MSGraphicPic pic = (MSGraphicPic) g;
				if (pic.getPicCategory() == MSPicCategory.COMPATIBLE) {
					continue;
				}
			}
			RectF bound = g.getBound();
			if (bound != null) {
				totalRect.union(bound);
			}
		}

		// 绘制背景
		if (backgroundDrawable != null) {
			backgroundDrawable.snapShot(bitmap);
		}
		// 绘制兼容白板背景
		for (MSGraphic g : graphics) {
			if (g instanceof MSGraphicPic) {
				MSGraphicPic pic = (MSGraphicPic) g;
				if (pic.getPicCategory() == MSPicCategory.COMPATIBLE) {
					pic.snapShotCompatibleBackground(bitmap);
				}
			}
		}

		Matrix matrix = new Matrix();
		RectF canvasRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.setRectToRect(totalRect, canvasRect, Matrix.ScaleToFit.CENTER);

		bitmap.save();
		bitmap.concat(matrix);

		for (MSGraphic g : graphics) {
			if (g instanceof MSGraphicPic) {
				MSGraphicPic pic = (MSGraphicPic) g;
				if (pic.getPicCategory() == MSPicCategory.COMPATIBLE) {
					continue;
				}
			}
			g.snapShot(bitmap);
		}

		bitmap.restore();
	}

	// 构建把内容区域居中缩放到缩略图内的矩阵
	public Matrix buildThumbnailMatrix(RectF content, int thumbW, int thumbH, float paddingRatio) {
		// The scale is the smaller of the two fit ratios, reduced by the padding on both sides.
		// Example: content 200x100 in a 100x100 thumbnail with padding 0.1 gives min(0.5, 1) × 0.8
		// = 0.4, with the content centre moved to (50, 50). Empty content returns the identity
		// matrix.
		Matrix m = new Matrix();

		float contentW = content.width();
		float contentH = content.height();
		if (contentW <= 0 || contentH <= 0) return m;

		float scaleX = (float) thumbW / contentW;
		float scaleY = (float) thumbH / contentH;
		float scale = Math.min(scaleX, scaleY);
		scale *= (1 - paddingRatio * 2);

		float dx = thumbW / 2f;
		float dy = thumbH / 2f;

		// 1) 把内容原点移到中心
		m.postTranslate(-content.centerX(), -content.centerY());

		// 2) 缩放
		m.postScale(scale, scale);

		// 3) 移到缩略图中心
		m.postTranslate(dx, dy);

		return m;
	}

	public RectF getContentBounds() {
		// Recomputes on every call and returns the same RectF each time, which the next call
		// overwrites.
		recompute();
		return contentBounds;
	}

	private void recompute() {
		// Skips unavailable graphics and empty bounds; the first non-empty bound seeds the result.
		// If nothing qualifies, the result is an empty rectangle.
		contentBounds.setEmpty();
		for (MSGraphic g : getGraphicManager().getGraphics()) {
			if (!g.isAvailable()) continue;
			RectF b = g.getBound();
			if (b.isEmpty()) continue;
			if (contentBounds.isEmpty()) {
				contentBounds.set(b);
			} else {
				contentBounds.union(b);
			}
		}
	}

	/**
	 * 根据画布大小更新Graphic大小
	 *
	 * @param canvasWidth  画布宽度
	 * @param canvasHeight 画布高度
	 */
	public void updateGraphicSizeAfterCanvasSizeChanged(int canvasWidth, int canvasHeight) {
		List<MSGraphic> msGraphics = graphicManager.getGraphics();
		// For each graphic the order is: refresh its transform matrix, resize it, then finish with
		// transformEnd. The flag is cleared after the loop.
		for (MSGraphic msGraphic : msGraphics) {
			msGraphic.updateTransformMatrix();
			msGraphic.updateSizeAfterCanvasSizeChanged(canvasWidth, canvasHeight);
			msGraphic.transformEnd();
		}
		isNeedUpdateGraphicSize = false;
	}

	public boolean isNeedUpdateGraphicSize() {
		return isNeedUpdateGraphicSize;
	}

	/**
	 * 设置需要更新Graphic的大小
	 * @param needUpdateGraphicSize true 表示需要同步当前页图形大小；
	 *                             false 不进行更新
	 */
	public void setNeedUpdateGraphicSize(boolean needUpdateGraphicSize) {
		this.isNeedUpdateGraphicSize = needUpdateGraphicSize;
	}

	/**
	 * 从内存中卸载当前页
	 */

	public void unload() {
		// Clearing whiteboardDrawer lets a later requestLoad reload the page directly.
		if (!isPageLoaded.get()) {
			return;
		}
		if (backgroundDrawable != null) {
			backgroundDrawable.unload();
		}
		graphicManager.unload();
		isPageLoaded.set(false);
		whiteboardDrawer = null;
	}


}
