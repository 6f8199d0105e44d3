/*
 * Routes each touch stroke, at ACTION_DOWN, to the small pen gesture, the big pen gesture or the
 * back-hand erasure gesture, or swallows it, based on the touch-size class from MSGestureUtils.
 * Every later event of that stroke goes to the same target until UP or CANCEL. An optional hold
 * can keep a new pen tip stroke on the previous stroke's pen type if it starts soon enough after
 * the last UP. Before a child sees an event, it is given this composite's page and clones of its
 * user info. The routing and hold fields are shared state, reset by start, stop, cancel, a CANCEL
 * and a second pointer going down.
 */
package com.gartanix.mswbframework.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;

/**
 * Dispatches raw touch input by classified touch major type,
 * while keeping one logical stroke inside a single gesture chain.
 */
public class MSGestureCompositeTrace extends MSGesture {

    private static final String TAG = "MSGestureCompositeTrace";
    /**
     * Hold window in milliseconds, used until setLocalPenTipHoldConfig sets another.
     */
    private static final long DEFAULT_LOCAL_PEN_TIP_HOLD_MS = 200L;
    /**
     * Marker for no recorded pen tip type, used by both the last and the current pen tip fields.
     */
    private static final int PEN_TIP_TYPE_NONE = -1;

    /**
     * Target of the stroke in progress, chosen on ACTION_DOWN and dropped on UP, CANCEL or stop;
     * while null, later events of the stroke are not consumed.
     */
    private MSGesture currentGesture;
    /**
     * True while the current stroke is classed as suppressed; each of its events then returns true
     * without reaching any child.
     */
    private boolean suppressCurrentTouch;
    private MSGestureTrace smallPenGesture;
    private MSGestureTrace bigPenGesture;
    /**
     * Created once here; it is enabled on each erasure DOWN and disabled by stop.
     */
    private MSGestureErasureByBackHand erasureGesture;
    private boolean localPenTipHoldEnabled;
    private long localPenTipHoldMs = DEFAULT_LOCAL_PEN_TIP_HOLD_MS;
    /**
     * Pen tip type of the last stroke that ended with ACTION_UP; together with lastPenTipUpTime it
     * drives the hold.
     */
    private int lastEffectivePenTipType = PEN_TIP_TYPE_NONE;
    private long lastPenTipUpTime = -1L;
    /**
     * Pen tip type of the stroke in progress, moved into lastEffectivePenTipType on UP.
     */
    private int currentEffectivePenTipType = PEN_TIP_TYPE_NONE;

    public MSGestureCompositeTrace() {
        this.erasureGesture = new MSGestureErasureByBackHand();
    }

    public void setSmallPenGesture(MSGestureTrace smallPenGesture) {
        this.smallPenGesture = smallPenGesture;
        // Syncing here means a gesture set after attachPage or setUserInfo still gets the page and
        // user info.
        syncGestureContext(this.smallPenGesture);
    }

    public void setBigPenGesture(MSGestureTrace bigPenGesture) {
        this.bigPenGesture = bigPenGesture;
        syncGestureContext(this.bigPenGesture);
    }

    public MSGestureTrace getSmallPenGesture() {
        return smallPenGesture;
    }

    public MSGestureTrace getBigPenGesture() {
        return bigPenGesture;
    }

    /**
     * Configures how long the last pen tip type is kept for a following pen tip touch
     * on this composite dispatch layer.
     */
    public void setLocalPenTipHoldConfig(boolean enabled, long holdMs) {
        this.localPenTipHoldEnabled = enabled;
        // Negative values become 0, so a hold then applies only to a DOWN whose event time equals
        // the last UP's.
        long sanitizedHoldMs = Math.max(0L, holdMs);
        this.localPenTipHoldMs = sanitizedHoldMs;
        // Disabling drops the recorded stroke, so turning the hold on again cannot reuse a stale
        // pen type.
        if (!enabled) {
            clearPenTipHoldState();
        }
    }

    @Override
    public void setUserInfo(MSUserInfo userInfo) {
        // Each child, including its nested child gestures, gets its own clone of the new user
        // info.
        super.setUserInfo(userInfo);
        syncGestureContext(bigPenGesture);
        syncGestureContext(smallPenGesture);
        syncGestureContext(erasureGesture);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int masked = event.getActionMasked();
        int actionIdx = event.getActionIndex();

        float touchMajor = event.getTouchMajor(actionIdx);

        if (masked == MotionEvent.ACTION_DOWN) {
            int rawTouchMajorType = MSGestureUtils.getInstance().classifyTouchMajorWithLog(
                    touchMajor, "MSGestureCompositeTrace.ACTION_DOWN", event);
            // The hold may replace a raw pen tip type with the previous stroke's type; erasure and
            // suppressed types pass through unchanged.
            int touchMajorType = resolveLocalPenTipHoldType(rawTouchMajorType, event);
            // Resetting here drops any stroke that was left open without an UP or CANCEL.
            currentGesture = null;
            suppressCurrentTouch = false;
            currentEffectivePenTipType = getPenTipTypeOrNone(touchMajorType);
            String route = "NONE";
            // 2 = erasure, 3 = suppressed, 0 = small pen, otherwise big pen
            if (touchMajorType == 2) {
                this.erasureGesture.setEnable(true);
                currentGesture = this.erasureGesture;
                route = "ERASURE";
            } else if (touchMajorType == 3) {
                suppressCurrentTouch = true;
                route = "SUPPRESSED";
            } else if (touchMajorType == 0) {
                currentGesture = smallPenGesture;
                route = "SMALL_PEN";
            } else if (bigPenGesture != null) {
                currentGesture = bigPenGesture;
                route = "BIG_PEN";
            }
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d",
                    "touchMajorRoute action=DOWN route=" + route
                            + " type=" + MSGestureUtils.touchMajorTypeToString(rawTouchMajorType)
                            + " finalType=" + MSGestureUtils.touchMajorTypeToString(touchMajorType)
                            + " touchMajor=" + touchMajor
                            + " gesture=" + (currentGesture == null ? "null" : currentGesture.getClass().getSimpleName()));

            // A suppressed DOWN is consumed so the rest of its stroke still arrives here and is
            // swallowed as well.
            if (suppressCurrentTouch) {
                return true;
            }
            syncGestureContext(currentGesture);
            // With no target, such as a small pen type while smallPenGesture is unset, false
            // declines the stroke and no pen type is recorded.
            if (currentGesture == null) {
                clearCurrentPenTipType();
                return false;
            }
            // A laser trace can serve either pen type, so it is told whether the coming trace uses
            // the small pen profile (type 0).
            if (currentGesture instanceof MSGestureLaserTrace) {
                ((MSGestureLaserTrace) currentGesture).setNextTraceUseSmallPenProfile(touchMajorType == 0);
            }
            return currentGesture.dispatchEvent(event);
        }

        if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
            // The end of a suppressed stroke also ends any hold, so the next pen stroke is routed
            // by its raw type.
            if (suppressCurrentTouch) {
                suppressCurrentTouch = false;
                clearPenTipHoldState();
                return true;
            }
            if (currentGesture != null) {
                syncGestureContext(currentGesture);
                boolean consumed = currentGesture.dispatchEvent(event);
                // Only a normal UP records the pen type and time for the hold; CANCEL forgets
                // them.
                if (masked == MotionEvent.ACTION_UP) {
                    recordCurrentPenTipUp(event);
                } else {
                    clearPenTipHoldState();
                }
                currentGesture = null;
                return consumed;
            }
            return false;
        }

        // A second pointer ends any hold, while the current stroke keeps its target.
        if (masked == MotionEvent.ACTION_POINTER_DOWN) {
            clearPenTipHoldState();
        }

        if (suppressCurrentTouch) {
            return true;
        }
        if (currentGesture != null) {
            syncGestureContext(currentGesture);
            return currentGesture.dispatchEvent(event);
        }
        return false;
    }

    /**
     * Example with a 200 ms hold: a type 0 stroke lifts at event time 1000. A DOWN classed as 1 at
     * 1150 has elapsed 150, so 0 is returned; the same DOWN at 1250 has elapsed 250 and keeps 1.
     */
    private int resolveLocalPenTipHoldType(int rawTouchMajorType, MotionEvent event) {
        if (isErasureOrSuppressedType(rawTouchMajorType)) {
            clearPenTipHoldState();
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d",
                    "localPenTipHold enabled=" + localPenTipHoldEnabled
                            + " holdMs=" + localPenTipHoldMs
                            + " rawType=" + MSGestureUtils.touchMajorTypeToString(rawTouchMajorType)
                            + " finalType=" + MSGestureUtils.touchMajorTypeToString(rawTouchMajorType)
                            + " holdApplied=false"
                            + " reason=SKIP_ERASURE_OR_SUPPRESSED");
            return rawTouchMajorType;
        }

        // If the hold is only disabled, the record is kept; it is cleared when the type is not a
        // pen tip or a pen child is not a plain writing gesture.
        if (!localPenTipHoldEnabled || !isPenTipType(rawTouchMajorType) || !canApplyLocalPenTipHoldToCurrentGestures()) {
            if (!isPenTipType(rawTouchMajorType) || !canApplyLocalPenTipHoldToCurrentGestures()) {
                clearPenTipHoldState();
            }
            return rawTouchMajorType;
        }

        long eventTime = event == null ? -1L : event.getEventTime();
        // A missing UP time or event time gives Long.MAX_VALUE, so no hold applies; a DOWN timed
        // before the last UP gives a negative value, which is rejected too.
        long elapsedSinceLastUp = lastPenTipUpTime < 0L || eventTime < 0L
                ? Long.MAX_VALUE
                : eventTime - lastPenTipUpTime;
        // Requiring a different recorded type means the hold only acts when it would change the
        // route.
        boolean holdApplied = lastEffectivePenTipType != PEN_TIP_TYPE_NONE
                && lastEffectivePenTipType != rawTouchMajorType
                && elapsedSinceLastUp >= 0L
                && elapsedSinceLastUp <= localPenTipHoldMs;
        int finalType = holdApplied ? lastEffectivePenTipType : rawTouchMajorType;

        MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d",
                "localPenTipHold enabled=" + localPenTipHoldEnabled
                        + " holdMs=" + localPenTipHoldMs
                        + " rawType=" + MSGestureUtils.touchMajorTypeToString(rawTouchMajorType)
                        + " finalType=" + MSGestureUtils.touchMajorTypeToString(finalType)
                        + " lastType=" + (lastEffectivePenTipType == PEN_TIP_TYPE_NONE
                        ? "NONE"
                        : MSGestureUtils.touchMajorTypeToString(lastEffectivePenTipType))
                        + " elapsedSinceLastUp=" + elapsedSinceLastUp
                        + " holdApplied=" + holdApplied);
        return finalType;
    }

    private boolean isPenTipType(int touchMajorType) {
        return touchMajorType == 0 || touchMajorType == 1;
    }

    private boolean isErasureOrSuppressedType(int touchMajorType) {
        return touchMajorType == 2 || touchMajorType == 3;
    }

    /**
     * The hold applies only when both pen children are draw traces or multi-touch gestures; a null
     * child or any other kind, such as a laser trace, keeps raw types.
     */
    private boolean canApplyLocalPenTipHoldToCurrentGestures() {
        return isPlainWriteGesture(smallPenGesture) && isPlainWriteGesture(bigPenGesture);
    }

    private boolean isPlainWriteGesture(MSGesture gesture) {
        return gesture instanceof MSGestureDrawTrace || gesture instanceof MSGestureMultiTouch;
    }

    private int getPenTipTypeOrNone(int touchMajorType) {
        return isPenTipType(touchMajorType) ? touchMajorType : PEN_TIP_TYPE_NONE;
    }

    private void recordCurrentPenTipUp(MotionEvent event) {
        // A stroke without a pen tip type records nothing here.
        if (currentEffectivePenTipType == PEN_TIP_TYPE_NONE) {
            return;
        }
        lastEffectivePenTipType = currentEffectivePenTipType;
        // A null event stores -1, which later makes the elapsed time Long.MAX_VALUE.
        lastPenTipUpTime = event == null ? -1L : event.getEventTime();
        clearCurrentPenTipType();
    }

    private void clearCurrentPenTipType() {
        currentEffectivePenTipType = PEN_TIP_TYPE_NONE;
    }

    private void clearPenTipHoldState() {
        lastEffectivePenTipType = PEN_TIP_TYPE_NONE;
        lastPenTipUpTime = -1L;
        clearCurrentPenTipType();
    }

    @Override
    public void attachPage(MSPage page) {
        super.attachPage(page);
        if (bigPenGesture != null) {
            syncGestureContext(bigPenGesture);
        }
        if (smallPenGesture != null) {
            syncGestureContext(smallPenGesture);
        }
        syncGestureContext(erasureGesture);
    }

    @Override
    public void cancel() {
        super.cancel();
        clearPenTipHoldState();
    }

    /**
     * Attaches this composite's page if the child has a different one, then, if user info is set,
     * pushes it down the child's whole gesture tree.
     */
    private void syncGestureContext(MSGesture gesture) {
        if (gesture == null) {
            return;
        }
        // A null page here leaves the child's own page in place.
        if (page != null && gesture.page != page) {
            gesture.attachPage(page);
        }
        MSUserInfo userInfo = getUserInfo();
        if (userInfo == null) {
            return;
        }
        applyUserInfoToGestureTree(gesture, userInfo);
    }

    private void applyUserInfoToGestureTree(MSGesture gesture, MSUserInfo userInfo) {
        if (gesture == null || userInfo == null) {
            return;
        }
        // Every gesture in the tree gets a separate clone() of the same source.
        gesture.setUserInfo(userInfo.clone());
        for (int i = 0; i < gesture.getChildGestureSize(); i++) {
            applyUserInfoToGestureTree(gesture.getChildGesture(i), userInfo);
        }
    }

    @Override
    public void start() {
        // Only the hold state is reset; the target child is picked per stroke at ACTION_DOWN.
        clearPenTipHoldState();
    }

    @Override
    public void stop() {
        super.stop();
        clearPenTipHoldState();
        // Dropping the target means further events of a stroke in progress are not consumed until
        // the next DOWN.
        if (currentGesture != null) {
            currentGesture = null;
        }
        suppressCurrentTouch = false;
        // The pen children are stopped, while the erasure gesture is only disabled until the next
        // erasure DOWN enables it again.
        if (smallPenGesture != null) {
            smallPenGesture.stop();
        }
        if (bigPenGesture != null) {
            bigPenGesture.stop();
        }
        if (erasureGesture != null) {
            erasureGesture.setEnable(false);
        }
    }
}
