/*
 * Classifies a contact's touchMajor size as small pen, big pen, hand erasure or suppressed, using
 * thresholds and switches read fresh from PenThresSetting on each call. Raw thresholds are turned
 * into a strictly rising chain (small < big < palm), and boundaries are interpolated between
 * neighbouring thresholds. buildTouchMajorDecision checks these boundaries in a fixed order and
 * records every input along with a reason string; the logging overloads print that record and
 * isBigPenErasureCandidate matches against its reason. A separate set of int fields is loaded from
 * and written to SharedPreferences, but only handErasure3Threshold and maxthreshold are read back
 * by getters. Callers share one instance through getInstance.
 */
package com.gartanix.mswbframework.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.penthresholder.PenThresHolderData;
import com.gartanix.mswbframework.utils.penthresholder.PenThresSetting;

public class MSGestureUtils {
    private static final boolean ENABLE_TOUCH_MAJOR_DEBUG_LOG = true;
    private static final String TAG = "MSGestureUtils";
    /**
     * Codes returned by the classify methods and decoded by touchMajorTypeToString; SUPPRESSED
     * comes only from the big pen erasure branch when palm erasure is off.
     */
    public static final int TOUCH_MAJOR_TYPE_SMALL_PEN = 0;
    public static final int TOUCH_MAJOR_TYPE_BIG_PEN = 1;
    public static final int TOUCH_MAJOR_TYPE_HAND_ERASURE = 2;
    public static final int TOUCH_MAJOR_TYPE_SUPPRESSED = 3;
    /**
     * Places the write boundary this fraction of the way from the small pen threshold to the big
     * pen threshold: small 7, big 20 gives 7 + 13 * 0.85 = 18.05.
     */
    private static final float SMALL_BIG_BOUNDARY_WEIGHT = 0.85f;
    /**
     * Fallback weight for the palm erasure boundary when no threshold data is passed; otherwise
     * the configured weight is used.
     */
    private static final float BIG_PEN_ERASURE_BOUNDARY_WEIGHT = 0.85f;
    /**
     * Places the suppress boundary a quarter of the way from the big pen threshold to the palm
     * threshold: big 20, palm 30 gives 22.5.
     */
    private static final float BIG_PEN_ERASURE_SUPPRESS_BOUNDARY_WEIGHT = 0.25f;
    /**
     * Added when an upper threshold is not above the one below it, so the chain stays strictly
     * rising and interpolated boundaries cannot collapse onto each other.
     */
    private static final float MIN_THRESHOLD_GAP = 0.01f;
    /**
     * Lower clamp for the configured palm erasure weight; anything below becomes 0.5.
     */
    private static final float PALM_LEAN_MIN_WEIGHT = 0.5f;
    private boolean isOpenSmallAndBigPen = true;

    /**
     * Persisted by loadAll and the setters; classification never reads these fields, only
     * PenThresSetting.
     */
    private int smallPenThreshold = 0;
    private int handErasure1Threshold = 0;
    private int bigPenThreshold = 0;
    private int handErasure2Threshold = 0;
    private int handErasure3Threshold = 0;
    private int maxthreshold = 100;
    private static MSGestureUtils instance;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static MSGestureUtils getInstance(){
        if(instance == null){
            instance = new MSGestureUtils();
        }
        return instance;
    }

    /**
     * Reads the live setting at pen index 1 rather than the bigPenThreshold field kept by loadAll
     * and setBigPenThreshold.
     */
    public float getBigPenThreshold() {
        return PenThresSetting.get().getThresHolderData().getPenThreasHolder(1);
    }
    public float getHandErasure1Threshold() {
        return PenThresSetting.get().getThresHolderData().getRectErasureThreasHolder(0);
    }

    public float getHandErasure2Threshold() {
        return PenThresSetting.get().getThresHolderData().getRectErasureThreasHolder(1);
    }

    /**
     * Unlike the float threshold getters, returns the stored field filled by loadAll or
     * setHandErasure3Threshold.
     */
    public int getHandErasure3Threshold() {
        return handErasure3Threshold;
    }

    public int getMaxthreshold(){
        return maxthreshold;
    }

    public float getSmallPenThreshold() {
        return PenThresSetting.get().getThresHolderData().getPenThreasHolder(0);
    }

    /**
     * Reads the live switch, not the isOpenSmallAndBigPen field that setEnableSmallAndBigPen
     * stores.
     */
    public boolean isEnableSmallAndBigPen(){
        return PenThresSetting.get().getThresHolderData().isOpenBigSmallPen();
    }

    public int classifyTouchMajor(float touchMajor){
        return buildTouchMajorDecision(touchMajor, true).type;
    }

    /**
     * Passing false skips the big pen erasure branch, so a wide contact falls through to the palm
     * erasure, big pen and small pen checks.
     */
    public int classifyTouchMajor(float touchMajor, boolean allowBigPenErasure){
        return buildTouchMajorDecision(touchMajor, allowBigPenErasure).type;
    }

    public int classifyTouchMajorWithLog(float touchMajor, String source, MotionEvent event){
        return classifyTouchMajorWithLog(touchMajor, source, event, true);
    }

    /**
     * Builds the decision once and logs that same object, so the logged type always matches the
     * returned one.
     */
    public int classifyTouchMajorWithLog(float touchMajor, String source, MotionEvent event, boolean allowBigPenErasure){
        TouchMajorDecision decision = buildTouchMajorDecision(touchMajor, allowBigPenErasure);
        logTouchMajorDecision(source, touchMajor, event, decision);
        return decision.type;
    }

    public void logTouchMajorDecision(String source, float touchMajor, MotionEvent event){
        logTouchMajorDecision(source, touchMajor, event, true);
    }

    /**
     * Rebuilds the decision from current settings only to log it; nothing is returned.
     */
    public void logTouchMajorDecision(String source, float touchMajor, MotionEvent event, boolean allowBigPenErasure){
        TouchMajorDecision decision = buildTouchMajorDecision(touchMajor, allowBigPenErasure);
        logTouchMajorDecision(source, touchMajor, event, decision);
    }

    /**
     * Classifies with big pen erasure allowed, so when that mode is on, a contact at or above the
     * write boundary becomes erasure or suppressed and this returns false.
     */
    public boolean isBigPenTouchMajor(float touchMajor){
        return classifyTouchMajor(touchMajor) == TOUCH_MAJOR_TYPE_BIG_PEN;
    }
    public boolean isHandErasureTouchMajor(float touchMajor){
        return classifyTouchMajor(touchMajor) == TOUCH_MAJOR_TYPE_HAND_ERASURE;
    }

    /**
     * Ignores the big pen erasure and small/big switches: true whenever palm erasure slot 0 is
     * open and touchMajor reaches the palm boundary, e.g. 28.5 for big 20, palm 30, weight 0.85.
     */
    public boolean isPalmOnlyErasureTouchMajor(float touchMajor){
        PenThresHolderData data = PenThresSetting.get().getThresHolderData();
        if (data == null || !data.isErasureOpen(0)){
            return false;
        }
        return touchMajor >= getBigPenErasureBoundary(data);
    }

    /**
     * Depends on the exact reason literal set in buildTouchMajorDecision, so renaming it there
     * changes this result; suppressed contacts and palm-boundary erasures are not candidates.
     */
    public boolean isBigPenErasureCandidate(float touchMajor){
        PenThresHolderData data = PenThresSetting.get().getThresHolderData();
        if (data == null || !data.isBigPenErasureOpen()){
            return false;
        }
        TouchMajorDecision decision = buildTouchMajorDecision(touchMajor, true);
        return decision.type == TOUCH_MAJOR_TYPE_HAND_ERASURE
                && "BIG_PEN_ERASURE_TOUCH_MAJOR_IN_COARSE_RANGE".equals(decision.reason);
    }

    public boolean canDrawWithInstrument(float touchMajor){
        return canDrawWithInstrument(touchMajor, PenThresSetting.get().getThresHolderData());
    }

    /**
     * Missing data allows drawing. Drawing is blocked at or above the palm boundary whether or not
     * palm erasure is open, and, with big pen erasure on, from the write boundary up; with small
     * 7, big 20, palm 30, weight 0.85, a value of 19 is blocked only under big pen erasure, while
     * 28.5 is always blocked.
     */
    boolean canDrawWithInstrument(float touchMajor, PenThresHolderData data){
        if (data == null){
            return true;
        }
        float bigPenErasureBoundary = getBigPenErasureBoundary(data);
        if (touchMajor >= bigPenErasureBoundary){
            return false;
        }
        // The negated less-than also blocks a NaN touchMajor, since NaN fails every comparison.
        if (data.isBigPenErasureOpen() && !(touchMajor < getSmallBigPenBoundary(data))){
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when no threshold data is available.
     */
    public float getSmallBigPenBoundary(){
        PenThresHolderData data = PenThresSetting.get().getThresHolderData();
        if (data == null){
            return 0f;
        }
        return getSmallBigPenBoundary(data);
    }

    public float getBigPenErasureBoundary(){
        PenThresHolderData data = PenThresSetting.get().getThresHolderData();
        if (data == null){
            return 0f;
        }
        return getBigPenErasureBoundary(data);
    }

    /**
     * Interpolates 85% of the way from the sanitized small pen threshold to the sanitized big pen
     * threshold.
     */
    private float getSmallBigPenBoundary(PenThresHolderData data){
        float small = getSanitizedSmallPenThreshold(data);
        float big = getSanitizedBigPenThreshold(data);
        return weightedBoundary(small, big, SMALL_BIG_BOUNDARY_WEIGHT);
    }

    /**
     * Interpolates from the sanitized big pen threshold toward the sanitized palm threshold by the
     * clamped configured weight.
     */
    private float getBigPenErasureBoundary(PenThresHolderData data){
        float write = getSanitizedBigPenThreshold(data);
        float coarse = getSanitizedErasureThreshold(data);
        return weightedBoundary(write, coarse, resolveBigPenErasureBoundaryWeight(data));
    }

    private float getBigPenErasureSuppressBoundary(PenThresHolderData data){
        float write = getSanitizedBigPenThreshold(data);
        float coarse = getSanitizedErasureThreshold(data);
        return weightedBoundary(write, coarse, BIG_PEN_ERASURE_SUPPRESS_BOUNDARY_WEIGHT);
    }

    /**
     * Negative raw values become 0, so the chain never starts below zero.
     */
    private float getSanitizedSmallPenThreshold(PenThresHolderData data){
        float small = data.getPenThreasHolder(0);
        return sanitizeLowerThreshold(small);
    }

    /**
     * Recomputes the small threshold so the big one can be forced above it: raw big 5 with small 7
     * becomes 7.01.
     */
    private float getSanitizedBigPenThreshold(PenThresHolderData data){
        float small = getSanitizedSmallPenThreshold(data);
        float big = data.getPenThreasHolder(1);
        return sanitizeUpperThreshold(big, small);
    }

    /**
     * Forces the palm threshold above the sanitized big one; each call recomputes the whole chain
     * from the small threshold up.
     */
    private float getSanitizedErasureThreshold(PenThresHolderData data){
        float write = getSanitizedBigPenThreshold(data);
        float coarse = data.getRectErasureThreasHolder(0);
        return sanitizeUpperThreshold(coarse, write);
    }

    private float sanitizeLowerThreshold(float threshold){
        return Math.max(0f, threshold);
    }

    /**
     * Equality also triggers the gap, so a returned upper threshold is always strictly above
     * lowerThreshold.
     */
    private float sanitizeUpperThreshold(float threshold, float lowerThreshold){
        if (threshold <= lowerThreshold){
            return lowerThreshold + MIN_THRESHOLD_GAP;
        }
        return threshold;
    }

    /**
     * Clamps the configured weight into [0.5, 1]: 0.3 becomes 0.5 and 1.2 becomes 1.
     */
    private float resolveBigPenErasureBoundaryWeight(PenThresHolderData data){
        if (data == null){
            return BIG_PEN_ERASURE_BOUNDARY_WEIGHT;
        }
        float weight = data.getBigPenErasureBoundaryWeight();
        if (weight < PALM_LEAN_MIN_WEIGHT){
            return PALM_LEAN_MIN_WEIGHT;
        }
        if (weight > 1f){
            return 1f;
        }
        return weight;
    }

    /**
     * Linear interpolation: weight 0 yields lowerThreshold and weight 1 yields upperThreshold.
     */
    private float weightedBoundary(float lowerThreshold, float upperThreshold, float upperWeight){
        return lowerThreshold + (upperThreshold - lowerThreshold) * upperWeight;
    }

    /**
     * Unknown codes map to SMALL_PEN, the same label used for the default classification.
     */
    public static String touchMajorTypeToString(int type){
        switch (type){
            case TOUCH_MAJOR_TYPE_BIG_PEN:
                return "BIG_PEN";
            case TOUCH_MAJOR_TYPE_HAND_ERASURE:
                return "HAND_ERASURE";
            case TOUCH_MAJOR_TYPE_SUPPRESSED:
                return "SUPPRESSED";
            case TOUCH_MAJOR_TYPE_SMALL_PEN:
            default:
                return "SMALL_PEN";
        }
    }

    /**
     * Uses one settings object for every field of the decision. Checks run in a fixed order and
     * the first match wins: big pen erasure, then palm erasure, then big pen, then small pen.
     */
    private TouchMajorDecision buildTouchMajorDecision(float touchMajor, boolean allowBigPenErasure){
        PenThresHolderData data = PenThresSetting.get().getThresHolderData();
        TouchMajorDecision decision = new TouchMajorDecision();
        decision.allowBigPenErasure = allowBigPenErasure;
        // Without settings every contact is a small pen, and all threshold and boundary fields
        // stay 0 in the log.
        if (data == null){
            decision.type = TOUCH_MAJOR_TYPE_SMALL_PEN;
            decision.reason = "NO_THRESHOLD_DATA";
            return decision;
        }

        decision.rawSmallPenThreshold = data.getPenThreasHolder(0);
        decision.rawBigPenThreshold = data.getPenThreasHolder(1);
        decision.rawPalmErasureThreshold = data.getRectErasureThreasHolder(0);
        decision.smallPenThreshold = getSanitizedSmallPenThreshold(data);
        decision.bigPenThreshold = getSanitizedBigPenThreshold(data);
        decision.palmErasureThreshold = getSanitizedErasureThreshold(data);
        decision.writeBigPenBoundary = getSmallBigPenBoundary(data);
        // Big pen erasure starts exactly at the big pen write boundary, so when it is enabled and
        // allowed it takes over the whole big pen range.
        decision.bigPenErasureBoundary = decision.writeBigPenBoundary;
        decision.bigPenErasureSuppressBoundary = getBigPenErasureSuppressBoundary(data);
        decision.palmErasureBoundary = getBigPenErasureBoundary(data);
        decision.smallBigPenOpen = data.isOpenBigSmallPen();
        decision.bigPenErasureOpen = data.isBigPenErasureOpen();
        decision.palmErasureOpen = data.isErasureOpen(0);

        // With small 7, big 20, palm 30, the boundary is 18.05 and the suppress boundary is 22.5:
        // touchMajor 19 becomes hand erasure, and 25 becomes suppressed when palm erasure is off
        // or hand erasure when it is on.
        if (allowBigPenErasure && decision.bigPenErasureOpen
                && touchMajor >= decision.bigPenErasureBoundary){
            if (!decision.palmErasureOpen && touchMajor >= decision.bigPenErasureSuppressBoundary){
                decision.type = TOUCH_MAJOR_TYPE_SUPPRESSED;
                decision.reason = "BIG_PEN_ERASURE_SUPPRESS_TOUCH_MAJOR_GE_SUPPRESS_BOUNDARY";
                return decision;
            }
            decision.type = TOUCH_MAJOR_TYPE_HAND_ERASURE;
            decision.reason = "BIG_PEN_ERASURE_TOUCH_MAJOR_IN_COARSE_RANGE";
            return decision;
        }

        // Reached only when the branch above did not match; with weight 0.85 the palm boundary is
        // 28.5.
        if (decision.palmErasureOpen && touchMajor >= decision.palmErasureBoundary){
            decision.type = TOUCH_MAJOR_TYPE_HAND_ERASURE;
            decision.reason = "PALM_ERASURE_TOUCH_MAJOR_GE_PALM_BOUNDARY";
            return decision;
        }

        // With the small/big switch off, even large contacts fall to small pen unless an erasure
        // branch matched.
        if (decision.smallBigPenOpen && touchMajor >= decision.writeBigPenBoundary){
            decision.type = TOUCH_MAJOR_TYPE_BIG_PEN;
            decision.reason = "WRITE_BIG_PEN_TOUCH_MAJOR_GE_WRITE_BOUNDARY";
            return decision;
        }

        decision.type = TOUCH_MAJOR_TYPE_SMALL_PEN;
        decision.reason = "WRITE_SMALL_PEN_TOUCH_MAJOR_LT_WRITE_BOUNDARY";
        return decision;
    }

    /**
     * Writes every decision field as one debug line; a null event is shown as action null, index
     * -1, count 0 and pointers [].
     */
    private void logTouchMajorDecision(String source, float touchMajor, MotionEvent event, TouchMajorDecision decision){
        MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "touchMajorDecision source=" + source
                + " action=" + getActionName(event)
                + " actionIndex=" + getActionIndex(event)
                + " pointerCount=" + getPointerCount(event)
                + " touchMajor=" + touchMajor
                + " pointers=" + formatPointerTouchMajors(event)
                + " type=" + touchMajorTypeToString(decision.type)
                + " reason=" + decision.reason
                + " allowBigPenErasure=" + decision.allowBigPenErasure
                + " openSmallBig=" + decision.smallBigPenOpen
                + " openBigPenErasure=" + decision.bigPenErasureOpen
                + " openPalmErasure=" + decision.palmErasureOpen
                + " rawSmall=" + decision.rawSmallPenThreshold
                + " rawBig=" + decision.rawBigPenThreshold
                + " rawPalm=" + decision.rawPalmErasureThreshold
                + " small=" + decision.smallPenThreshold
                + " big=" + decision.bigPenThreshold
                + " palm=" + decision.palmErasureThreshold
                + " writeBigBoundary=" + decision.writeBigPenBoundary
                + " bigPenErasureBoundary=" + decision.bigPenErasureBoundary
                + " bigPenErasureSuppressBoundary=" + decision.bigPenErasureSuppressBoundary
                + " palmErasureBoundary=" + decision.palmErasureBoundary);
    }

    /**
     * Masked actions not listed are logged as their numeric value.
     */
    private String getActionName(MotionEvent event){
        if (event == null){
            return "null";
        }
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                return "DOWN";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "POINTER_DOWN";
            case MotionEvent.ACTION_MOVE:
                return "MOVE";
            case MotionEvent.ACTION_UP:
                return "UP";
            case MotionEvent.ACTION_POINTER_UP:
                return "POINTER_UP";
            case MotionEvent.ACTION_CANCEL:
                return "CANCEL";
            default:
                return String.valueOf(event.getActionMasked());
        }
    }

    private int getActionIndex(MotionEvent event){
        return event == null ? -1 : event.getActionIndex();
    }

    private int getPointerCount(MotionEvent event){
        return event == null ? 0 : event.getPointerCount();
    }

    /**
     * Produces text such as [{index=0,id=3,major=12.0,tool=1}], one entry per pointer in index
     * order.
     */
    private String formatPointerTouchMajors(MotionEvent event){
        if (event == null || event.getPointerCount() <= 0){
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < event.getPointerCount(); i++){
            if (i > 0){
                builder.append(",");
            }
            builder.append("{index=").append(i)
                    .append(",id=").append(event.getPointerId(i))
                    .append(",major=").append(event.getTouchMajor(i))
                    .append(",tool=").append(event.getToolType(i))
                    .append("}");
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Holds the chosen type together with every input that led to it, so the log shows exactly
     * what the classification used; reason starts empty and is set on every return path.
     */
    private static class TouchMajorDecision {
        int type;
        String reason = "";
        boolean allowBigPenErasure;
        boolean smallBigPenOpen;
        boolean bigPenErasureOpen;
        boolean palmErasureOpen;
        float rawSmallPenThreshold;
        float rawBigPenThreshold;
        float rawPalmErasureThreshold;
        float smallPenThreshold;
        float bigPenThreshold;
        float palmErasureThreshold;
        float writeBigPenBoundary;
        float bigPenErasureBoundary;
        float bigPenErasureSuppressBoundary;
        float palmErasureBoundary;
    }

    /**
     * Reads the SharedPreferences file named after the package; defaults are 7, 20, 30, 40 and 50
     * for the thresholds, 100 for the maximum and true for the switch. Only the local fields
     * change.
     */
    public void loadAll(Context context){
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        isOpenSmallAndBigPen = instance.getBoolean("enableBigAndSmallPen", true);

        maxthreshold = instance.getInt("maxthreshold", 100);
        smallPenThreshold = instance.getInt("smallPenThreshold", 7);
        bigPenThreshold = instance.getInt("bigPenThreshold", 20);
        handErasure1Threshold = instance.getInt("handErasure1Threshold", 30);
        handErasure2Threshold = instance.getInt("handErasure2Threshold", 40);
        handErasure3Threshold = instance.getInt("handErasure3Threshold", 50);
    }

    /**
     * Like each setter below, updates one field and writes one key with commit, which writes
     * synchronously before returning.
     */
    public void setBigPenThreshold(int threshold, Context context){
        this.bigPenThreshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putInt("bigPenThreshold", bigPenThreshold);
        edit.commit();
    }

    /**
     * The stored key is enableBigAndSmallPen, the same key loadAll reads.
     */
    public void setEnableSmallAndBigPen(boolean isOpenSmallAndBigPen, Context context){
        this.isOpenSmallAndBigPen = isOpenSmallAndBigPen;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putBoolean("enableBigAndSmallPen", isOpenSmallAndBigPen);
        edit.commit();
    }

    public void setHandErasure1Threshold(int threshold, Context context){
        this.handErasure1Threshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putInt("handErasure1Threshold", handErasure1Threshold);
        edit.commit();
    }
    public void setHandErasure2Threshold(int threshold, Context context){
        this.handErasure2Threshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putInt("handErasure2Threshold", handErasure2Threshold);
        edit.commit();
    }
    public void setHandErasure3Threshold(int threshold, Context context){
        this.handErasure3Threshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putInt("handErasure3Threshold", handErasure3Threshold);
        edit.commit();
    }

    /**
     * Stores the value later returned by getMaxthreshold.
     */
    public void setMaxThreshold(int threshold, Context context){
        this.maxthreshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();
        edit.putInt("maxthreshold", maxthreshold);
        edit.commit();
    }

    public void setSmallPenThreshold(int threshold, Context context){
        this.smallPenThreshold = threshold;
        SharedPreferences instance = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = instance.edit();

        edit.putInt("smallPenThreshold", smallPenThreshold);
        edit.commit();
    }
}
