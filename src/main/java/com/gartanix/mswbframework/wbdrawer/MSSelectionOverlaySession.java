/*
 * Manages an overlay that sits above the drawing view and shows selected graphics as cached
 * bitmaps while they are moved. Graphics fall into two groups: active ones, which are the current
 * selection and are drawn into a transformable bitmap, and resident ones, which are every graphic
 * handed to the overlay since the session began and whose non-active part goes into a fixed bitmap
 * beneath. begin starts or extends a session, the preview methods move the bitmaps live, and the
 * finish methods draw the bitmaps again. prepareForSurfaceFlush, finishAndRelease and release hand
 * drawing back. All state is guarded by one lock, and each graphic's overlay-resident flag is kept
 * in step with the resident set.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gartanix.mswbframework.action.MSActionCopy;
import com.gartanix.mswbframework.action.MSActionSelect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.log.MSWBLogLevel;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MSSelectionOverlaySession {
    private static final String TAG = "MSSelectionOverlaySession";
    /**
     * Margin in page units added on each side of the union bounds before a snapshot is sized.
     */
    private static final float SNAPSHOT_PADDING = 48f;
    /**
     * These caps limit the snapshot's side length and total pixel count; createSnapshot shrinks
     * the scale until both are met.
     */
    private static final int MAX_SNAPSHOT_DIMENSION = 4096;
    private static final long MAX_SNAPSHOT_PIXELS = 8_000_000L;

    private final Object lock = new Object();
    /**
     * Every graphic the overlay currently draws, in insertion order; while a session is active
     * this set always contains activeGraphics.
     */
    private final Set<MSGraphic> residentGraphics = new LinkedHashSet<>();
    /**
     * The graphics being transformed right now; they are drawn into the active bitmap.
     */
    private final List<MSGraphic> activeGraphics = new ArrayList<>();
    /**
     * Maps the active bitmap to page coordinates. It is reset to the snapshot matrix on each
     * rebuild and then post-multiplied by every previewed delta, mirroring the active layer's own
     * matrix.
     */
    private final Matrix activeDisplayMatrix = new Matrix();

    private MSSelectionOverlayView overlayView;
    private MSGraphicSelected selectedUI;
    private MSActionSelect activeSelectAction;
    private MSPage activePage;
    private boolean active;
    /**
     * At most one pending callback; finishTransform runs it once, and a new registration replaces
     * the old one.
     */
    private Runnable transformFinishedCallback;

    /**
     * Inserts the overlay only once. It does nothing when the drawing view has no ViewGroup parent
     * or when an overlay is already attached.
     */
    public void attachToDrawingView(View drawingView) {
        if (drawingView == null || overlayView != null) {
            return;
        }
        ViewGroup parent = drawingView.getParent() instanceof ViewGroup
                ? (ViewGroup) drawingView.getParent() : null;
        if (parent == null) {
            return;
        }
        MSSelectionOverlayView view = new MSSelectionOverlayView(drawingView.getContext());
        int index = parent.indexOfChild(drawingView);
        // A FrameLayout parent gets FrameLayout params; any other parent gets plain ViewGroup
        // params, and both fill the parent.
        ViewGroup.LayoutParams params = parent instanceof FrameLayout
                ? new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
                : new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // index + 1 places the overlay right after the drawing view, so it draws on top of it.
        parent.addView(view, Math.min(index + 1, parent.getChildCount()), params);
        overlayView = view;
    }

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    public boolean owns(MSGraphic graphic) {
        synchronized (lock) {
            return residentGraphics.contains(graphic);
        }
    }

    /**
     * Returns true as soon as one listed graphic is resident; a null list or an inactive session
     * gives false.
     */
    public boolean ownsAny(List<MSGraphic> graphics) {
        synchronized (lock) {
            if (!active || graphics == null) {
                return false;
            }
            for (MSGraphic graphic : graphics) {
                if (residentGraphics.contains(graphic)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lets a caller ask whether a delete can skip redrawing the surface; the consume variant
     * checks and ends the session in the same locked step.
     */
    public boolean canDeleteWithoutSurfaceFlush(List<MSGraphic> graphicsToDelete) {
        synchronized (lock) {
            return canDeleteWithoutSurfaceFlushLocked(graphicsToDelete);
        }
    }

    public boolean consumeDeleteWithoutSurfaceFlush(List<MSGraphic> graphicsToDelete) {
        synchronized (lock) {
            if (!canDeleteWithoutSurfaceFlushLocked(graphicsToDelete)) {
                return false;
            }
            // The deleted graphics were the only ones the overlay held, so the whole session ends
            // and the overlay view is cleared.
            clearState(true);
            return true;
        }
    }

    /**
     * True only for the exact action instance that began or last extended the session.
     */
    public boolean shouldFlush(MSActionSelect action) {
        synchronized (lock) {
            return active && activeSelectAction == action;
        }
    }

    /**
     * An action with no selected graphics is ignored.
     */
    public void begin(MSActionSelect action) {
        if (action == null || action.getSelectedGraphics().isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (!active) {
                // clearState(false) resets the bookkeeping but leaves the view alone, because the
                // active snapshot is rebuilt further down.
                clearState(false);
                active = true;
            } else if (!sameGraphics(activeGraphics, action.getSelectedGraphics())) {
                commitActiveToResidentBitmap();
                if (selectedUI != null) {
                    selectedUI.setOverlayResident(false);
                }
                activeGraphics.clear();
                activeGraphics.addAll(action.getSelectedGraphics());
                residentGraphics.addAll(activeGraphics);
                rebuildResidentSnapshot();
            }
            // Empty only for a fresh session, because the changed-selection branch has already
            // filled the list.
            if (activeGraphics.isEmpty()) {
                activeGraphics.addAll(action.getSelectedGraphics());
            }

            residentGraphics.addAll(action.getSelectedGraphics());
            activePage = action.getPage();
            activeSelectAction = action;
            // The select UI must be an MSGraphicSelected, or the cast throws ClassCastException.
            selectedUI = (MSGraphicSelected) action.getSelectUI();
            setOverlayResident(activeGraphics, true);
            if (selectedUI != null) {
                selectedUI.setOverlayResident(true);
            }
            if (overlayView != null) {
                overlayView.setSelectionGraphic(selectedUI);
            }
            // If no snapshot can be made while a view exists (no bounds, or allocation failure),
            // the session is abandoned and every flag is cleared. Without a view the session stays
            // active.
            if (!rebuildActiveSnapshot() && overlayView != null) {
                clearState(true);
            }
        }
    }

    public void previewTransform(Matrix delta) {
        if (delta == null) {
            return;
        }
        synchronized (lock) {
            if (!active) {
                return;
            }
            // Both this matrix and the view's active-layer matrix post-concat the same delta, so
            // they stay equal until the next rebuild.
            activeDisplayMatrix.postConcat(delta);
            if (overlayView != null) {
                overlayView.postTransform(delta);
            }
        }
    }

    public void invalidateSelectionGraphic() {
        synchronized (lock) {
            if (!active || overlayView == null) {
                return;
            }
            overlayView.invalidateSelectionGraphic();
        }
    }

    /**
     * Redraws the active graphics from their current bounds, which replaces the accumulated
     * display matrix. The callback is taken and cleared under the lock but runs only after the
     * lock is released.
     */
    public void finishTransform() {
        Runnable callback;
        synchronized (lock) {
            if (!active) {
                return;
            }
            rebuildActiveSnapshot();
            if (overlayView != null) {
                overlayView.invalidateSelectionGraphic();
            }
            callback = transformFinishedCallback;
            transformFinishedCallback = null;
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Queues the callback only when the session is active and at least one target graphic is
     * resident, and returns whether it was queued.
     */
    public boolean runAfterTransformFinished(List<MSGraphic> targetGraphics, Runnable callback) {
        if (callback == null) {
            return false;
        }
        synchronized (lock) {
            if (!active || targetGraphics == null) {
                return false;
            }
            for (MSGraphic graphic : targetGraphics) {
                if (residentGraphics.contains(graphic)) {
                    transformFinishedCallback = callback;
                    return true;
                }
            }
            return false;
        }
    }

    public void invalidateGraphics(List<MSGraphic> graphics) {
        if (graphics == null || graphics.isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (!active) {
                return;
            }
            // Only the affected bitmap is redrawn. For example, with changed {A}, active {A} and
            // resident {A,B}, A counts only as active, so just the active bitmap is rebuilt.
            boolean invalidateActive = intersects(activeGraphics, graphics);
            boolean invalidateResident = intersectsResidentOnly(graphics);
            if (invalidateResident) {
                rebuildResidentSnapshot();
            }
            if (invalidateActive) {
                rebuildActiveSnapshot();
            }
        }
    }

    /**
     * The canvas delta is kept in each layer apart from activeDisplayMatrix, so
     * finishCanvasTransform can drop it without losing the selection's own offset.
     */
    public void previewCanvasTransform(Matrix delta) {
        if (delta == null) {
            return;
        }
        synchronized (lock) {
            if (!active || overlayView == null) {
                return;
            }
            overlayView.postCanvasTransform(delta);
        }
    }

    public void finishCanvasTransform() {
        synchronized (lock) {
            if (!active || overlayView == null) {
                return;
            }
            // The temporary delta is dropped first; both bitmaps are then drawn again from the
            // graphics' current bounds.
            overlayView.resetCanvasTransform();
            rebuildResidentSnapshot();
            rebuildActiveSnapshot();
            overlayView.invalidateSelectionGraphic();
        }
    }

    /**
     * The current active graphics are frozen into the resident bitmap, and the copies become the
     * active set with no selection UI.
     */
    public void acceptCopiedGraphics(MSActionCopy copyAction) {
        if (copyAction == null || copyAction.getCopiedGraphics().isEmpty()) {
            return;
        }
        synchronized (lock) {
            if (!active) {
                return;
            }
            List<MSGraphic> newCopies = copyAction.getCopiedGraphics();
            // Removing the copies before committing keeps them out of the resident bitmap, because
            // they are drawn in the active bitmap instead.
            residentGraphics.removeAll(newCopies);
            commitActiveToResidentBitmap();
            if (selectedUI != null) {
                selectedUI.setOverlayResident(false);
            }
            activeGraphics.clear();
            activeGraphics.addAll(newCopies);
            residentGraphics.addAll(activeGraphics);
            setOverlayResident(activeGraphics, true);
            selectedUI = null;
            if (overlayView != null) {
                overlayView.setSelectionGraphic(null);
            }
            // A failed snapshot of the copies ends the session.
            if (!rebuildActiveSnapshot()) {
                clearState(true);
            }
        }
    }

    /**
     * Clears the overlay flag on every resident graphic and on the selection UI, but keeps the
     * session, its sets and the overlay bitmaps.
     */
    public void prepareForSurfaceFlush() {
        synchronized (lock) {
            setOverlayResident(residentGraphics, false);
            if (selectedUI != null) {
                selectedUI.setOverlayResident(false);
            }
        }
    }

    public void finishAndRelease() {
        synchronized (lock) {
            clearState(true);
        }
    }

    /**
     * Also detaches the overlay. The removal is posted to the parent and checks the parent again
     * when it runs, while overlayView is nulled at once, so attachToDrawingView can add a new
     * overlay.
     */
    public void release() {
        synchronized (lock) {
            clearState(true);
            if (overlayView != null && overlayView.getParent() instanceof ViewGroup) {
                MSSelectionOverlayView view = overlayView;
                ((ViewGroup) view.getParent()).post(() -> {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                });
            }
            overlayView = null;
        }
    }

    /**
     * Returns false when there is no view, no active graphic or no snapshot. On success,
     * activeDisplayMatrix restarts from the snapshot matrix and any previewed deltas are
     * discarded.
     */
    private boolean rebuildActiveSnapshot() {
        if (overlayView == null || activeGraphics.isEmpty()) {
            return false;
        }
        Snapshot snapshot = createSnapshot(activeGraphics);
        if (snapshot == null) {
            return false;
        }
        activeDisplayMatrix.set(snapshot.matrix);
        overlayView.setActiveBitmap(snapshot.bitmap, activeDisplayMatrix);
        // Set again after each rebuild so the selection layer follows the current selectedUI,
        // which is null after a copy.
        overlayView.setSelectionGraphic(selectedUI);
        return true;
    }

    /**
     * Draws every resident graphic, the active ones included, into the resident bitmap; if the
     * snapshot fails, the previous bitmap stays.
     */
    private void commitActiveToResidentBitmap() {
        if (overlayView == null || residentGraphics.isEmpty()) {
            return;
        }
        Snapshot snapshot = createSnapshot(new ArrayList<>(residentGraphics));
        if (snapshot != null) {
            overlayView.setResidentBitmap(snapshot.bitmap, snapshot.matrix);
        }
    }

    private void rebuildResidentSnapshot() {
        if (overlayView == null) {
            return;
        }
        // The resident bitmap holds only the resident graphics that are not active; when none are
        // left it is cleared with a null bitmap and an identity matrix.
        List<MSGraphic> residentOnly = new ArrayList<>(residentGraphics);
        residentOnly.removeAll(activeGraphics);
        if (residentOnly.isEmpty()) {
            overlayView.setResidentBitmap(null, new Matrix());
            return;
        }
        Snapshot snapshot = createSnapshot(residentOnly);
        if (snapshot != null) {
            overlayView.setResidentBitmap(snapshot.bitmap, snapshot.matrix);
        }
    }

    // 按页面图层顺序把图形绘制到一张位图中，位图尺寸受上限约束，matrix 把位图映射回页面坐标
    private Snapshot createSnapshot(List<MSGraphic> targetGraphics) {
        long start = SystemClock.elapsedRealtime();
        List<MSGraphic> ordered = orderByPageLayer(targetGraphics);
        RectF bound = unionBounds(ordered);
        if (bound == null) {
            return null;
        }
        bound.inset(-SNAPSHOT_PADDING, -SNAPSHOT_PADDING);
        float logicalWidth = Math.max(1f, bound.width());
        float logicalHeight = Math.max(1f, bound.height());
        // The scale never enlarges the bitmap and then shrinks it to the pixel cap. For example, a
        // padded 3000 by 3000 bound gives scale 1 and 9M pixels, which is above 8M, so the scale
        // becomes sqrt(8/9), about 0.943, and the bitmap is 2829 by 2829.
        float scale = Math.min(1f, Math.min(
                MAX_SNAPSHOT_DIMENSION / logicalWidth,
                MAX_SNAPSHOT_DIMENSION / logicalHeight));
        double pixelCount = logicalWidth * logicalHeight * scale * scale;
        if (pixelCount > MAX_SNAPSHOT_PIXELS) {
            scale *= (float) Math.sqrt(MAX_SNAPSHOT_PIXELS / pixelCount);
        }
        // ceil makes the bitmap cover the whole scaled bound, and max(1, ...) keeps it from ever
        // being zero-sized.
        int bitmapWidth = Math.max(1, (int) Math.ceil(logicalWidth * scale));
        int bitmapHeight = Math.max(1, (int) Math.ceil(logicalHeight * scale));
        Bitmap bitmap;
        // An allocation failure is logged and returns null, which callers treat as no snapshot.
        try {
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "overlay_snapshot_oom",
                    "snapshot allocation failed, width=" + bitmapWidth
                            + ", height=" + bitmapHeight
                            + ", graphics=" + ordered.size()
                            + ", active=" + activeGraphics.size()
                            + ", resident=" + residentGraphics.size(), error, null);
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        // Scale is applied before translate, so page point (bound.left, bound.top) lands at the
        // bitmap origin. The matrix below is the exact inverse: it scales by 1/scale, then
        // translates back.
        canvas.scale(scale, scale);
        canvas.translate(-bound.left, -bound.top);
        for (MSGraphic graphic : ordered) {
            graphic.drawForOverlay(canvas);
        }
        Matrix matrix = new Matrix();
        matrix.setScale(1f / scale, 1f / scale);
        matrix.postTranslate(bound.left, bound.top);
        long cost = SystemClock.elapsedRealtime() - start;
        // Estimated at 4 bytes per ARGB_8888 pixel.
        long bytes = (long) bitmapWidth * bitmapHeight * 4L;
        MSWBLogger.log(MSWBLogLevel.DEBUG, MSWBLogType.WB_PERF, TAG,
                "overlay_snapshot_created",
                "width=" + bitmapWidth + ", height=" + bitmapHeight
                        + ", estimatedBytes=" + bytes
                        + ", graphics=" + ordered.size()
                        + ", active=" + activeGraphics.size()
                        + ", resident=" + residentGraphics.size(),
                Long.valueOf(cost), null, null);
        return new Snapshot(bitmap, matrix);
    }

    /**
     * Targets found in the page's graphic list come first, in page order. Any not found there, or
     * all of them when there is no page, follow in their given order.
     */
    private List<MSGraphic> orderByPageLayer(List<MSGraphic> targetGraphics) {
        List<MSGraphic> ordered = new ArrayList<>();
        if (activePage != null && activePage.getGraphicManager() != null) {
            for (MSGraphic graphic : activePage.getGraphicManager().getGraphics()) {
                if (targetGraphics.contains(graphic)) {
                    ordered.add(graphic);
                }
            }
        }
        for (MSGraphic graphic : targetGraphics) {
            if (!ordered.contains(graphic)) {
                ordered.add(graphic);
            }
        }
        return ordered;
    }

    /**
     * Graphics with a null bound are skipped; if none has a bound the result is null, and
     * createSnapshot gives up.
     */
    private RectF unionBounds(List<MSGraphic> graphics) {
        RectF union = null;
        for (MSGraphic graphic : graphics) {
            RectF bound = graphic.getBound();
            if (bound == null) {
                continue;
            }
            if (union == null) {
                union = new RectF(bound);
            } else {
                union.union(bound);
            }
        }
        return union;
    }

    private void clearState(boolean clearView) {
        // Flags are cleared before residentGraphics is emptied, because that set is the only
        // record of which graphics carry the flag. A false clearView keeps the current bitmaps on
        // screen.
        setOverlayResident(residentGraphics, false);
        if (selectedUI != null) {
            selectedUI.setOverlayResident(false);
        }
        residentGraphics.clear();
        activeGraphics.clear();
        activePage = null;
        activeSelectAction = null;
        selectedUI = null;
        transformFinishedCallback = null;
        activeDisplayMatrix.reset();
        active = false;
        if (clearView && overlayView != null) {
            overlayView.clearOverlay();
        }
    }

    /**
     * True only when the delete removes every resident graphic. For example, with resident {A,B},
     * deleting {A} leaves B and gives false, while deleting {A,B} gives true.
     */
    private boolean canDeleteWithoutSurfaceFlushLocked(List<MSGraphic> graphicsToDelete) {
        if (!active || graphicsToDelete == null || graphicsToDelete.isEmpty()) {
            return false;
        }
        if (!residentGraphics.containsAll(graphicsToDelete)) {
            return false;
        }
        ArrayList<MSGraphic> remaining = new ArrayList<>(residentGraphics);
        remaining.removeAll(graphicsToDelete);
        return remaining.isEmpty();
    }

    private void setOverlayResident(Iterable<MSGraphic> graphics, boolean resident) {
        for (MSGraphic graphic : graphics) {
            // Null entries are skipped.
            if (graphic != null) {
                graphic.setOverlayResident(resident);
            }
        }
    }

    private boolean sameGraphics(List<MSGraphic> first, List<MSGraphic> second) {
        return first.size() == second.size() && first.containsAll(second);
    }

    private boolean intersects(Iterable<MSGraphic> first, List<MSGraphic> second) {
        for (MSGraphic graphic : first) {
            if (second.contains(graphic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only changed graphics that are resident but not active, since only those are drawn
     * in the resident bitmap.
     */
    private boolean intersectsResidentOnly(List<MSGraphic> graphics) {
        for (MSGraphic graphic : residentGraphics) {
            if (!activeGraphics.contains(graphic) && graphics.contains(graphic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pairs a rendered bitmap with the matrix that maps it back to page coordinates.
     */
    private static class Snapshot {
        final Bitmap bitmap;
        final Matrix matrix;

        Snapshot(Bitmap bitmap, Matrix matrix) {
            this.bitmap = bitmap;
            this.matrix = matrix;
        }
    }
}
