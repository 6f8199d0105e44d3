/*
 * Draws a straight line constrained to the ruler edge that was touched. Each touch point is
 * projected onto that edge and measured as a signed distance from the projected down point along
 * the edge direction. Until movement reaches the touch slop there is no direction; after that the
 * sign is locked, so dragging back past the start shrinks the line to zero rather than flipping
 * it. A whiteboard line session is requested once, when the length first reaches the minimum, and
 * is fed every new end point. On UP it is ended if still long enough and cancelled otherwise,
 * while the ruler shows the current length in cm, or -1 for none.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.bridge.MSConstrainedLineSession;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentTouchData;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentWhiteboardBridge;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.ruler.MSRulerEdgeGraphic;
import com.gartanix.mswbframework.instrument.ruler.MSRulerMath;

/**
 * 沿尺边约束画线手势。
 *
 * <p>触点投影到尺边上；移动量超过 touchSlop 后锁定方向，线段沿该方向生长。
 * 长度达到最小画线长度时开始白板线段会话，ACTION_UP 时结束或取消该会话。
 */
public class MSDrawAlongRulerGesture extends MSInstrumentGesture {
    private final MSInstrumentWhiteboardBridge whiteboardBridge;

    /**
     * ruler, edge, startPoint and axis are set in onStart and stay fixed for the whole gesture.
     */
    private MSRulerEdgeGraphic ruler;
    private MSInstrumentHitZone edge;
    private PointF startPoint;
    /**
     * 尺边方向
     */
    private PointF axis;
    /**
     * 方向确认
     */
    private float directionSign;
    /**
     * 沿在尺边移动到的顶点距离起点的【有符号】距离，单位：px。
     */
    private float signedLength;
    /**
     * touchSlopPx is compared with the absolute signed distance to lock a direction, and
     * minimumDrawLengthPx with the locked length to open or keep a session.
     */
    private final float touchSlopPx;
    private final float minimumDrawLengthPx;
    /**
     * 按下时的触摸数据，用于开始线段会话。
     */
    private MSInstrumentTouchData downTouchData;
    /**
     * 白板线段会话
     */
    private MSConstrainedLineSession lineSession;
    /**
     * 线段尝试标志
     */
    private boolean lineSessionAttempted;
    /**
     * 重绘函数
     */
    private final Runnable invalidateCallback;

    /**
     * 构造函数，初始化设置
     */
    public MSDrawAlongRulerGesture(MSInstrumentWhiteboardBridge whiteboardBridge,
                                   Runnable invalidateCallback,
                                   float touchSlop,
                                   float minimumDrawLengthPx) {
        this.whiteboardBridge = whiteboardBridge;
        this.invalidateCallback = invalidateCallback;
        this.touchSlopPx = touchSlop;
        this.minimumDrawLengthPx = minimumDrawLengthPx;
    }

    /**
     * 手势开始回调
     *
     * @param event 手势事件
     */
    @Override
    protected void onStart(MotionEvent event) {
        ruler = (MSRulerEdgeGraphic) initialHit.getInstrument();
        edge = initialHit.getZone();
        // Projecting the down point makes the line begin on the edge even when the finger lands
        // beside it.
        startPoint = ruler.projectToEdge(new PointF(event.getX(), event.getY()), edge);
        axis = ruler.getEdgeDirectionOverlay(edge);
        directionSign = 0;
        signedLength = 0;
        // 记录按下时的触摸数据，用于之后开始线段会话
        downTouchData = MSInstrumentTouchData.from(event);
        // Resetting the flag lets each gesture open at most one session.
        lineSessionAttempted = false;
        // -1 is the value used throughout for no current line.
        ruler.setCurrentLineLengthCm(-1f, edge);
        changed();
    }

    /**
     * 手势事件处理回调方法
     *
     * @param event 手势事件
     * @return 是否处理了事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                update(new PointF(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                // 按锁定方向求最终约束终点
                PointF endPoint = update(new PointF(event.getX(), event.getY()));
                // For example, with a 20 px minimum, dragging to 50 px and back to 10 px before
                // lifting cancels the session instead of ending it.
                if (lineSession != null && signedLength >= minimumDrawLengthPx) {
                    lineSession.end(endPoint);
                } else if (lineSession != null) {
                    lineSession.cancel();
                }
                // The session was already ended or cancelled above, so only the references and the
                // length display are reset here.
                clearPreview();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    /**
     * 手势更新画线
     *
     * @param touchRawCoord 原始触摸坐标点
     * @return 约束后的线段终点
     */
    private PointF update(PointF touchRawCoord) {
        // 1. 把触摸点投影到尺边上
        PointF rect = ruler.projectToEdge(touchRawCoord, edge);
        // 2. 得到沿尺边方向的有符号距离
        float rawSigned = MSRulerMath.signedProjection(
                startPoint.x, startPoint.y, rect.x, rect.y, axis.x, axis.y);
        // 3. 还没有方向时，移动超过 touchSlop 后锁定方向
        if (directionSign == 0f && Math.abs(rawSigned) >= touchSlopPx) {
            // Reaching the slop exactly is enough; with slop 8, a raw distance of -8 locks the
            // sign to -1.
            directionSign = rawSigned >= 0f ? 1f : -1f;
        }
        // 4. 判断最终线段长度
        signedLength = directionSign == 0f ? 0f : directionSign * rawSigned;
        PointF endPoint;
        // While no direction is locked this axis is zero, but it is only used when the length is
        // positive, which requires a locked sign.
        PointF constrainedAxis = new PointF(axis.x * directionSign, axis.y * directionSign);
        // 5. 判断线的有效长度
        if (signedLength > 0f) {
            // 6. 得到线的终点坐标
            endPoint = new PointF(
                    startPoint.x + constrainedAxis.x * signedLength,
                    startPoint.y + constrainedAxis.y * signedLength
            );
            // beginLine may return null; because the flag is already set it is not retried, and
            // the length display still updates without a line.
            if (!lineSessionAttempted && signedLength >= minimumDrawLengthPx) {
                lineSessionAttempted = true;
                // 7. 长度达到最小值时开始白板线段会话
                lineSession = whiteboardBridge.beginLine(startPoint, downTouchData);
            }
            // 8. 更新线段坐标
            if (lineSession != null) {
                lineSession.update(endPoint);
            }
            // 9. 在尺子上显示当前线段长度（cm）
            ruler.setCurrentLineLengthCm(signedLength / ruler.getPixelsPerCm());
        } else {
            // A non-positive length pins the end point to the start, and an existing session is
            // collapsed there rather than cancelled, so it can grow again when the finger returns.
            endPoint = new PointF(startPoint.x, startPoint.y);
            if (lineSession != null) {
                lineSession.update(endPoint);
            }
            ruler.setCurrentLineLengthCm(-1f);
        }
        changed();
        return endPoint;
    }

    /**
     * 清理画线预览
     */
    private void clearPreview() {
        ruler.setCurrentLineLengthCm(-1f);
        lineSession = null;
        downTouchData = null;
        lineSessionAttempted = false;
        changed();
    }

    /**
     * 重绘函数封装
     */
    private void changed() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }

    /**
     * 取消进行中的线段会话，并清除尺上的长度显示
     */
    @Override
    public void cancel() {
        if (lineSession != null) {
            lineSession.cancel();
        }
        // cancel() may run before onStart has set the ruler, hence the null check.
        if (ruler != null) {
            ruler.setCurrentLineLengthCm(-1f);
        }
        lineSession = null;
        downTouchData = null;
        lineSessionAttempted = false;
        changed();
    }
}
