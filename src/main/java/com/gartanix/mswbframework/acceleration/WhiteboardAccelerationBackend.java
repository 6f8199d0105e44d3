/*
 * Contract between the whiteboard and an accelerated drawing layer: start, optional pause and
 * resume pairs, then stop, with preview calls pushing bitmap regions in between. The capability
 * defaults report true and the erasure and composite flags false, so a minimal implementation
 * supplies only the lifecycle, syncPreview and clearPreview. The full and replacing preview
 * variants fall back to syncPreview, and in syncFullPreview a null dirty rect stands for the whole
 * bitmap.
 */
package com.gartanix.mswbframework.acceleration;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public interface WhiteboardAccelerationBackend {
    default boolean prepareForDrawing() {
        return true;
    }

    default boolean isAvailable() {
        return true;
    }

    default boolean consumeNormalSurfaceResyncAfterClear() {
        return false;
    }

    void start(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate, int outputSamplingRate, int mode);

    /**
     * 暂停高速层输出，但不释放 backend 实例。
     */
    void pause();

    /**
     * 恢复高速层输出，在 pause 之后调用。
     */
    void resume(Canvas canvas, Bitmap orgBitmap, int inputSamplingRate, int outputSamplingRate, int mode);

    void stop();

    void syncPreview(Bitmap sourceBitmap, RectF dirtyRect);

    default void syncFullPreview(Bitmap sourceBitmap) {
        syncPreview(sourceBitmap, null);
    }

    /**
     * Implementations without a separate replace path treat a replacing update as an ordinary one.
     */
    default void syncReplacingPreview(Bitmap sourceBitmap, RectF dirtyRect) {
        syncPreview(sourceBitmap, dirtyRect);
    }

    default boolean supportsReplacingErasurePreview() {
        return false;
    }

    default boolean requiresCompositedTransientPreview() {
        return false;
    }

    // 橡皮预览入口：背景、笔迹、脏区和擦除区一次性交给实现；默认实现为空。
    default void syncReplacingErasurePreview(Bitmap backgroundBitmap, Bitmap strokeBitmap,
                                              RectF dirtyRect, RectF eraseRect, int backgroundColor) {
    }

    // 橡皮结束入口；默认实现为空。
    default void finishReplacingErasurePreview(Bitmap backgroundBitmap, Bitmap strokeBitmap, RectF dirtyRect) {
    }

    void clearPreview();
}
