/*
 * Resolves the eraser diameter for one touch pointer, enlarging it for palm contacts and smoothing
 * the change across events. resolveDiameter returns the base size and resets the caller's
 * PalmState when the pointer is invalid, resizing is not allowed, the contact is not a palm before
 * palm mode has started, or threshold data is missing. A palm contact marks the state and passes a
 * target size to smoothPalmDiameter, which stores its result in that same PalmState. Callers must
 * therefore pass one instance across consecutive events. Once palm mode is marked, non-palm
 * samples keep the last diameter until reset.
 */
package com.gartanix.mswbframework.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.utils.BitmapConstants;
import com.gartanix.mswbframework.utils.penthresholder.PenThresHolderData;
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting;

/**
 * 橡皮尺寸策略：
 * <p>根据触点面积和 {@link MSGestureUtils} 的掌心阈值解析橡皮直径。确认掌心模式后，
 * 直径随接触面积增长并做平滑处理；掌心模式期间即使触点暂时不满足掌心条件也保持当前直径，
 * 直到状态被重置。</p>
 * <p>pointerIndex 无效（例如传入 {@code -1}）时直接返回基础橡皮尺寸。</p>
 */
final class MSErasureSizingPolicy {

    /**
     * Above the breakpoint, scale grows 2.2 times faster and is capped at four times base.
     * Smoothing moves 16% of the gap per call, at most 12 px, and ignores gaps under 12 px.
     */
    private static final float PALM_STEEP_BREAKPOINT = 1.25f;
    private static final float PALM_STEEP_GAIN = 2.2f;
    private static final float PALM_MAX_SCALE = 4.0f;
    private static final float PALM_SMOOTHING_FACTOR = 0.16f;
    private static final float PALM_MAX_STEP_PX = 12.0f;
    private static final float PALM_DIAMETER_HYSTERESIS_PX = 12.0f;

    private MSErasureSizingPolicy() {
    }

    static float resolveDiameter(MotionEvent event,
                                 int pointerIndex,
                                 boolean allowPalmResize,
                                 PalmState palmState) {
        float baseDiameter = resolveBaseDiameter();
        if (event == null
                || pointerIndex < 0
                || pointerIndex >= event.getPointerCount()) {
            palmState.reset();
            return baseDiameter;
        }
        if (!allowPalmResize) {
            palmState.reset();
            return baseDiameter;
        }

        float touchMajorPx = event.getTouchMajor(pointerIndex);
        float touchMinorPx = event.getTouchMinor(pointerIndex);
        float contactSize = Math.max(touchMajorPx, touchMinorPx);
        float handErasure1ThresholdPx = MSGestureUtils.getInstance().getHandErasure1Threshold();
        boolean isPalm = MSGestureUtils.getInstance().isPalmOnlyErasureTouchMajor(touchMajorPx);

        // While palm mode is active, a sample that fails the palm check keeps the stored size, so
        // the eraser does not drop back to base mid-gesture.
        if (!isPalm && palmState.isPalmResizing()) {
            return palmState.hold(baseDiameter);
        }

        if (!isPalm) {
            palmState.reset();
            return baseDiameter;
        }

        PenThresHolderData holderData = PenThresSetting.get().getThresHolderData();
        if (holderData == null) {
            palmState.reset();
            return baseDiameter;
        }

        float minDiameter = baseDiameter;
        float maxDiameter = baseDiameter * PALM_MAX_SCALE;

        float scale;
        if (handErasure1ThresholdPx <= 0f) {
            scale = 1f;
        } else {
            float ratio = contactSize / handErasure1ThresholdPx;
            // 超过拐点后按更大的增益放大
            if (ratio <= PALM_STEEP_BREAKPOINT) {
                scale = ratio;
            } else {
                scale = PALM_STEEP_BREAKPOINT + (ratio - PALM_STEEP_BREAKPOINT) * PALM_STEEP_GAIN;
            }
        }
        float targetDiameter = clamp(baseDiameter * clamp(scale, 1f, PALM_MAX_SCALE), minDiameter, maxDiameter);
        palmState.markPalmResizing();
        return smoothPalmDiameter(targetDiameter, minDiameter, maxDiameter, palmState);

    }

    /**
     * Uses the larger eraser bitmap dimension. A non-positive value falls back to 96 px.
     */
    static float resolveBaseDiameter() {
        float baseDiameter = Math.max(BitmapConstants.eraserW, BitmapConstants.eraserH);
        return baseDiameter <= 0f ? 96f : baseDiameter;
    }

    private static float smoothPalmDiameter(float targetDiameter,
                                            float minDiameter,
                                            float maxDiameter,
                                            PalmState palmState) {
        // The first palm sample after a reset (lastDiameter -1) jumps straight to the target
        // without smoothing.
        if (palmState.lastDiameter <= 0f) {
            palmState.lastDiameter = targetDiameter;
            return targetDiameter;
        }
        // Differences under 12 px return the stored size unchanged, so small contact jitter does
        // not resize the eraser.
        if (Math.abs(targetDiameter - palmState.lastDiameter) < PALM_DIAMETER_HYSTERESIS_PX) {
            return palmState.lastDiameter;
        }
        // Example: a stored 96 and a target of 278.4 give 182.4 × 0.16 ≈ 29.2, which is clamped to
        // 12. This call returns 108, and later calls keep ramping toward the target.
        float step = clamp(
                (targetDiameter - palmState.lastDiameter) * PALM_SMOOTHING_FACTOR,
                -PALM_MAX_STEP_PX,
                PALM_MAX_STEP_PX
        );
        float smoothed = palmState.lastDiameter + step;
        palmState.lastDiameter = clamp(smoothed, minDiameter, maxDiameter);
        return palmState.lastDiameter;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    static final class PalmState {
        private boolean palmResizing;
        /**
         * -1 means no smoothed diameter is stored yet; hold and smoothPalmDiameter both test for a
         * positive value.
         */
        private float lastDiameter = -1f;

        /**
         * Returns the larger of the stored diameter and base, or base when nothing is stored.
         */
        float hold(float baseDiameter) {
            return lastDiameter > 0f ? Math.max(lastDiameter, baseDiameter) : baseDiameter;
        }

        boolean isPalmResizing() {
            return palmResizing;
        }

        void markPalmResizing() {
            palmResizing = true;
        }

        void reset() {
            lastDiameter = -1f;
            palmResizing = false;
        }

    }
}
