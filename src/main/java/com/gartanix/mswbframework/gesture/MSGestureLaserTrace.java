/*
 * Turns one finger's touch stream into an MSLaserTrace and asks the page's drawer to repaint it
 * with MSWBDrawLaserTraceMsg messages: START on down, DRAWING on every move and every frame tick,
 * and END when the stroke finishes. The pen look is chosen once per stroke, at down, from the
 * small or big pen settings. A main-looper Handler reposts frameRunnable while
 * laserTrace.shouldAnimate() holds. UP, CANCEL and stop() all end the stroke through finishTrace,
 * which cancels the frame loop and sends END only once per stroke.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.gartanix.mswbframework.graphic.MSLaserTrace;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawLaserTraceMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

/**
 * 激光笔：第一根手指的轨迹画成一条渐隐的激光尾迹，不生成图形也不进入撤销栈。
 * While the finger is down a frame is posted every FRAME_INTERVAL_MS so the tail keeps fading.
 */
public class MSGestureLaserTrace extends MSGestureTrace {
    private static final long FRAME_INTERVAL_MS = 16L;

    private final MSLaserTrace laserTrace = new MSLaserTrace();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Id of the finger being traced, or -1 when no stroke is active; finishTrace uses -1 to tell a
     * live stroke from one already ended.
     */
    private int activePointerId = -1;
    /**
     * Set by the composite trace before a DOWN; used by that one stroke only.
     */
    private boolean nextTraceUseSmallPenProfile = false;

    /**
     * Runs on the main thread and stops reposting itself on the first tick where shouldAnimate()
     * returns false.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (laserTrace.shouldAnimate()) {
                requestDraw(MSWBDrawerMessageType.LASERTRACE_DRAWING);
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    public void setNextTraceUseSmallPenProfile(boolean useSmallPenProfile) {
        this.nextTraceUseSmallPenProfile = useSmallPenProfile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                // The flag is read and cleared here, so a value set before one DOWN never carries
                // into the next stroke.
                boolean small = nextTraceUseSmallPenProfile;
                nextTraceUseSmallPenProfile = false;
                laserTrace.setColor(small ? getSmallPenColor() : getBigPenColor());
                laserTrace.setAlpha(small ? getSmallPenAlpha() : getBigPenAlpha());
                laserTrace.setHeadDiameter(small ? getSmallPenSize() : getBigPenSize());
                laserTrace.start(toPenPoint(event, 0));
                requestDraw(MSWBDrawerMessageType.LASERTRACE_START);
                // Removing first keeps a single frame loop pending, even if an earlier one was
                // still queued.
                handler.removeCallbacks(frameRunnable);
                handler.postDelayed(frameRunnable, FRAME_INTERVAL_MS);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the finger that went down first is traced; once it lifts, findPointerIndex
                // returns -1 and later moves are ignored until UP or CANCEL.
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    return true;
                }
                // Samples batched since the last MOVE are appended first, oldest to newest, and
                // the current one last, so the trace stays in time order; batched samples get no
                // pressure set.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    PenPoint p = new PenPoint();
                    p.point = new PointF(event.getHistoricalX(index, h), event.getHistoricalY(index, h));
                    p.eventTime = event.getHistoricalEventTime(h);
                    laserTrace.append(p);
                }
                laserTrace.append(toPenPoint(event, index));
                requestDraw(MSWBDrawerMessageType.LASERTRACE_DRAWING);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishTrace();
                return true;
            default:
                return true;
        }
    }

    private PenPoint toPenPoint(MotionEvent event, int index) {
        PenPoint p = new PenPoint();
        p.point = new PointF(event.getX(index), event.getY(index));
        p.eventTime = event.getEventTime();
        p.pressure = event.getPressure(index);
        return p;
    }

    private void finishTrace() {
        handler.removeCallbacks(frameRunnable);
        if (activePointerId < 0) {
            return;
        }
        activePointerId = -1;
        laserTrace.finish();
        requestDraw(MSWBDrawerMessageType.LASERTRACE_END);
    }

    private void requestDraw(int messageType) {
        if (page != null && page.getDrawer() != null) {
            page.getDrawer().requestDraw(new MSWBDrawLaserTraceMsg(messageType, laserTrace, page));
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        super.stop();
        finishTrace();
    }
}
