/*
 * Mutable holder for pen and eraser tuning values. PenThresholdLoader fills it from JSON and
 * PenThresholdSaver writes it back, and both use the KEY_ constants as field names. Pen thresholds
 * are indexed 0 (small) and 1 (big). The eraser accessors take a type index, but each of them
 * reads or writes the same single slot. The setters clamp boundary weight and hold time, so loaded
 * values stay within 0..1 and 0..500 ms.
 */
package com.gartanix.mswbframework.utils.penthresholder;

public class PenThresHolderData {
    public static final String KEY_IS_OPENBIGMSMALLPEN = "bspen";
    public static final String KEY_BIGPENERASUREOPEN = "big_pen_erasure_open";
    public static final String KEY_BIGPENERASUREBOUNDARYWEIGHT = "big_pen_erasure_boundary_weight";
    public static final String KEY_LOCALPENTIPHOLDENABLED = "local_pen_tip_hold_enabled";
    public static final String KEY_LOCALPENTIPHOLDMS = "local_pen_tip_hold_ms";
    public static final String KEY_PENTHRESHOLDER = "pen_thresholder";
    public static final String KEY_RECTERASUREOPEN = "erasure_open";
    public static final String KEY_RECTERASURETHRESHOLDER = "erasure_thresholder";
    private static final float DEFAULT_BIG_PEN_THRESHOLD = 20f;
    private static final float DEFAULT_PALM_ERASURE_THRESHOLD = 65f;
    private static final float DEFAULT_SMALL_PEN_THRESHOLD = 6f;
    private static final float DEFAULT_BIG_PEN_ERASURE_BOUNDARY_WEIGHT = 0.85f;
    private static final long DEFAULT_LOCAL_PEN_TIP_HOLD_MS = 200L;
    private static final float MIN_BOUNDARY_WEIGHT = 0f;
    private static final float MAX_BOUNDARY_WEIGHT = 1f;
    private static final long MIN_LOCAL_PEN_TIP_HOLD_MS = 0L;
    private static final long MAX_LOCAL_PEN_TIP_HOLD_MS = 500L;
    private float maxBigPenThresHolder = 20;    //大笔门限
    private float maxErasure1ThreasHolder = 65;//erasure1进入Erase模式门限
    private float maxErasure2ThreasHolder; //erasure2进入Erase模式门限
    private float maxErasure3ThreasHolder; //erasure3进入Erase模式门限
    private float maxSmallPenThresHolder = DEFAULT_SMALL_PEN_THRESHOLD; //小笔门限
    private boolean isErasure1Open = true;
    private boolean isErasure2Open = true;
    private boolean isErasure3Open = true;
    private boolean isOpenBigSmallPen = true;
    private boolean isBigPenErasureOpen = false;
    private float bigPenErasureBoundaryWeight = DEFAULT_BIG_PEN_ERASURE_BOUNDARY_WEIGHT;
    private boolean localPenTipHoldEnabled = true;
    private long localPenTipHoldMs = DEFAULT_LOCAL_PEN_TIP_HOLD_MS;

    /**
     * PenThresholdSaver uses this count to size its eraser arrays, so one eraser threshold and one
     * open flag are written.
     */
    public int getMaxErasureThresHolder() {
        return 1;
    }

    /**
     * Sizes the saved pen array to two entries, indices 0 and 1.
     */
    public int getMaxPenThresHolder() {
        return 2;
    }

    /**
     * Index 0 is the small pen and 1 is the big pen. Any other index gives 0f.
     */
    public float getPenThreasHolder(int type) {
        if (type == 0) {
            return maxSmallPenThresHolder;
        } else if (type == 1) {
            return maxBigPenThresHolder;
        }
        return 0;
    }

    /**
     * type is ignored. Every index returns the one eraser threshold, which defaults to 65.
     */
    public float getRectErasureThreasHolder(int type) {
        return maxErasure1ThreasHolder;
    }

    /**
     * type is ignored, and the one flag is returned.
     */
    public boolean isErasureOpen(int type) {
        return isErasure1Open;
    }

    public boolean isOpenBigSmallPen() {
        return isOpenBigSmallPen;
    }

    public boolean isBigPenErasureOpen() {
        return isBigPenErasureOpen;
    }

    public float getBigPenErasureBoundaryWeight() {
        return bigPenErasureBoundaryWeight;
    }

    public boolean isLocalPenTipHoldEnabled() {
        return localPenTipHoldEnabled;
    }

    public long getLocalPenTipHoldMs() {
        return localPenTipHoldMs;
    }

    /**
     * type is ignored. Every call overwrites the same flag.
     */
    public void setErasureOpen(int type, boolean isOpen) {
        isErasure1Open = isOpen;
    }

    public void setIsOpenBigSmallPen(boolean open) {
        isOpenBigSmallPen = open;
    }

    public void setBigPenErasureOpen(boolean open) {
        isBigPenErasureOpen = open;
    }

    /**
     * Clamps to 0..1. For example, 1.4 stores 1 and -0.2 stores 0.
     */
    public void setBigPenErasureBoundaryWeight(float weight) {
        if (weight < MIN_BOUNDARY_WEIGHT) {
            bigPenErasureBoundaryWeight = MIN_BOUNDARY_WEIGHT;
        } else if (weight > MAX_BOUNDARY_WEIGHT) {
            bigPenErasureBoundaryWeight = MAX_BOUNDARY_WEIGHT;
        } else {
            bigPenErasureBoundaryWeight = weight;
        }
    }

    public void setLocalPenTipHoldEnabled(boolean enabled) {
        localPenTipHoldEnabled = enabled;
    }

    /**
     * Clamps to 0..500 ms. For example, 800 stores 500 and -5 stores 0.
     */
    public void setLocalPenTipHoldMs(long holdMs) {
        if (holdMs < MIN_LOCAL_PEN_TIP_HOLD_MS) {
            localPenTipHoldMs = MIN_LOCAL_PEN_TIP_HOLD_MS;
            return;
        }
        if (holdMs > MAX_LOCAL_PEN_TIP_HOLD_MS) {
            localPenTipHoldMs = MAX_LOCAL_PEN_TIP_HOLD_MS;
            return;
        }
        localPenTipHoldMs = holdMs;
    }

    /**
     * Indices other than 0 and 1 are silently ignored, so extra entries in a loaded array are
     * dropped.
     */
    public void setPenThreasHolder(int type, float threasHolder) {
        if (type == 0) {
            maxSmallPenThresHolder = threasHolder;
        } else if (type == 1) {
            maxBigPenThresHolder = threasHolder;
        }
    }

    /**
     * type is ignored. The single eraser threshold is replaced.
     */
    public void setRectErasureThreasHolder(int type, float threasHolder) {
        maxErasure1ThreasHolder = threasHolder;
    }
}
