/*
 * Rotates a compass graphic by dragging one finger around the compass's rotation center. On down,
 * it creates an arc styled with the big pen settings, adds the arc to the page, and starts a
 * rotate-compass action bound to that arc and to the compass given by setBaseRuler. Each move of
 * the tracked finger computes the signed angle swept around the center since the previous sample.
 * That angle goes to the action as a rotation matrix. Lifting or cancelling that finger ends the
 * action. setBaseRuler must be called before a down, because both down and move use the compass;
 * stop clears it.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionRotateCompass;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.graphic.MSGraphicCompass;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;

/**
 * 旋转圆规手势。
 * <p>
 * 按下时创建圆弧图形并启动圆规旋转动作，移动时按手指绕圆规旋转中心转过的角度旋转圆规。
 * </p>
 */
public class MSGestureCompassRotate extends MSGestureTrace {
    /**
     * Holds the tracked finger's previous sample, not only the down position; it is replaced on
     * every move.
     */
    private PointF downPoint = new PointF();
    private MSGraphicCompass graphicBaseRuler;
    private MSActionRotateCompass transformGraphic;
    /**
     * Pointer id of the finger driving the rotation; -1 means no finger is tracked.
     */
    private int fingerDownId = -1;
    /**
     * Reused on every move; the same Matrix instance is put into params each time.
     */
    private Matrix matrix = new Matrix();

    private HashMap<String, Object> params = new HashMap<>();

    private float distance4PointF(PointF pt1, PointF pt2) {
        return (float) Math.sqrt((pt2.x - pt1.x) * (pt2.x - pt1.x) + (pt2.y - pt1.y) * (pt2.y - pt1.y));
    }

    public static double radianToDegree(double radian) {
        return radian * 180 / Math.PI;
    }

    /**
     * 计算旋转角
     */
    public double getRotateAngle(PointF fPoint, PointF sPoint, PointF rPoint) {
        // Applies the law of cosines to the triangle formed by the center, the previous point and
        // the current point, which gives the unsigned angle at the center.
        double f2rDis = distance4PointF(rPoint, fPoint);
        double f2sDis = distance4PointF(fPoint, sPoint);
        double s2rDis = distance4PointF(rPoint, sPoint);
        // Returns zero when either point coincides with the center, avoiding division by zero.
        if (f2rDis == 0 || s2rDis == 0) {
            return 0;
        }
        double cosFRS = (f2rDis * f2rDis + s2rDis * s2rDis - f2sDis * f2sDis) / (2 * f2rDis * s2rDis);
        // Float rounding can push the value just outside [-1, 1], where acos returns NaN.
        if (cosFRS >= 1.0) {
            cosFRS = 1.0;
        } else if (cosFRS <= -1.0) {
            cosFRS = -1.0;
        }
        float angleNum = (float) radianToDegree(Math.acos(cosFRS));
        PointF vectorRF = new PointF(fPoint.x - rPoint.x, fPoint.y - rPoint.y);
        PointF vectorSF = new PointF(sPoint.x - rPoint.x, sPoint.y - rPoint.y);
        // The cross product sign sets direction. Example: center (0,0), previous (1,0), current
        // (0,1) gives cos 0, so 90°. The cross product is 1, so the result is +90, the same sign
        // Matrix.setRotate uses for that turn in y-down screen coordinates.
        if (vectorRF.x * vectorSF.y - vectorRF.y * vectorSF.x < 0) {
            angleNum = -angleNum;
        }
        return angleNum;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Only the first finger's id is tracked; fingers added later are ignored.
                fingerDownId = event.getPointerId(event.getActionIndex());
                downPoint.x = event.getX();
                downPoint.y = event.getY();
                params.clear();
                params.put("point", downPoint);
                // 创建圆弧图形并启动圆规旋转动作
                MSGraphicArc arc = (MSGraphicArc) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_ARC);
                arc.setStrokeColor(getBigPenColor());
                arc.setStrokeSize(getBigPenSize());
                arc.setStrokeSize(getBigPenSizeOrigin());
                page.getGraphicManager().addGraphic(arc);
                transformGraphic = (MSActionRotateCompass) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_ROTATE_COMPASS);
                transformGraphic.setGraphicCompass(graphicBaseRuler);
                transformGraphic.setGraphicArc(arc);
                transformGraphic.start(params);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointSize = event.getPointerCount();
                for (int i = 0; i < pointSize; ++i) {
                    int id = event.getPointerId(i);
                    if (id == fingerDownId) {
                        PointF curPoint = new PointF(event.getX(i), event.getY(i));
                        // The center is read again on every move rather than cached at down.
                        PointF rotatePoint = graphicBaseRuler.getCompass2RotatedCenterPoint();
                        double angleTmp = getRotateAngle(downPoint, curPoint, rotatePoint);
                        matrix.setRotate((float) angleTmp, rotatePoint.x, rotatePoint.y);
                        params.clear();
                        params.put("point", downPoint);
                        params.put("matrix", matrix);
                        params.put("rotate", angleTmp);
                        transformGraphic.doing(params);
                        // Each move therefore rotates only by the delta since the last sample.
                        // Measuring from the original down point instead would reapply the earlier
                        // rotation and compound it.
                        downPoint = curPoint;
                    }
                }
                break;
            }
            // Extra fingers neither start nor change the rotation.
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int id = event.getPointerId(event.getActionIndex());
                // Only lifting the tracked finger ends the action. transformGraphic can still be
                // null if no down was received.
                if (id == fingerDownId) {
                    if (transformGraphic != null) {
                        transformGraphic.end(null);
                    }
                    fingerDownId = -1;
                }
                break;
            }
            default: {
                return true;
            }
        }
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // After stop, setBaseRuler must be called again before the next gesture.
        graphicBaseRuler = null;
    }

    public void setBaseRuler(MSGraphicCompass baseRuler) {
        this.graphicBaseRuler = baseRuler;
    }

}
