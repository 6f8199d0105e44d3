/*
 * Stateless geometry helpers for the whiteboard: segment and rectangle overlap, point-in-circle,
 * distances, angles and perpendicular projection. The matrix helpers convert an android Matrix to
 * and from a six-float array in the order scaleX, skewY, skewX, scaleY, transX, transY. The
 * page-size overloads store translation as a fraction of page width and height. keepDecimal
 * truncates these values and pen coordinates, so round trips lose precision below the kept digits.
 */
package com.gartanix.mswbframework.utils;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;
import java.util.List;

public class MathUtils {
    public static boolean isLineCross(PointF aP1, PointF aP2, PointF bP1, PointF bP2) {
        return intersect3(aP1, aP2, bP1, bP2);
    }

    /**
     * Cross product of (p1 - p0) and (p2 - p0); its sign tells which side of the line through p0
     * and p1 the point p2 lies on, and zero means collinear.
     */
    private static float mult(PointF p1, PointF p2, PointF p0) {
        return ((p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y));
    }

    private static boolean intersect3(PointF aP1, PointF aP2, PointF bP1, PointF bP2) {
        float a1X = Math.min(aP1.x, aP2.x);
        float a2X = Math.max(aP1.x, aP2.x);
        float a1Y = Math.min(aP1.y, aP2.y);
        float a2Y = Math.max(aP1.y, aP2.y);

        float b1X = Math.min(bP1.x, bP2.x);
        float b2X = Math.max(bP1.x, bP2.x);
        float b1Y = Math.min(bP1.y, bP2.y);
        float b2Y = Math.max(bP1.y, bP2.y);

        // A quick reject when the bounding boxes are apart; boxes that only touch still go on to
        // the side tests.
        if (a2X < b1X || a2Y < b1Y || a1X > b2X || a1Y > b2Y) {
            return false;
        } else {
            // A negative product means both endpoints of b lie strictly on the same side of line
            // a, so there is no crossing. A zero product, where an endpoint lies on the line,
            // counts as touching and is allowed.
            if (mult(bP1, aP2, aP1) * mult(aP2, bP2, aP1) < 0) {
                return false;
            }
            // The same test with the roles swapped. Example: for a from (0,0) to (2,2) and b from
            // (0,2) to (2,0), both products are 16, so the segments cross.
            if (mult(aP1, bP2, bP1) * mult(bP2, aP2, bP1) < 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Squared distances are compared to avoid a square root, and a point on the circle counts as
     * inside.
     */
    public static boolean isPointInCircle(PointF point, float centerX, float centerY, float radius) {
        float x0 = point.x;
        float y0 = point.y;
        return (centerX - x0) * (centerX - x0) + (centerY - y0) * (centerY - y0) <= (radius * radius);
    }

    /**
     * Converts pen points to page-relative coordinates by dividing by w and h, keeping 4 decimals.
     * Pressure is appended as a third element only when it is non-null and positive, so each array
     * has length 2 or 3.
     */
    public static List<float[]> penPoint2FloatArray(List<PenPoint> points, int w, int h) {
        List<float[]> res = new ArrayList<>();
        for (PenPoint pp : points) {
            float[] p;
            if (pp.pressure != null && pp.pressure > 0) {
                p = new float[3];
                p[2] = pp.pressure;
            } else {
                p = new float[2];
            }
            p[0] = MathUtils.keepDecimal(pp.point.x / w, 4);
            p[1] = MathUtils.keepDecimal(pp.point.y / h, 4);
            res.add(p);
        }
        return res;
    }

    /**
     * Truncates toward zero rather than rounding. Example: 1.23456 with decimal 2 gives 123.456,
     * cast to 123, returning 1.23; -1.239 gives -1.23. The cast clamps to the int range, so with
     * decimal 6 any value above about 2147 in magnitude saturates.
     */
    public static float keepDecimal(float f, int decimal) {
        int rate = 1;
        for (int i = 0; i < decimal; i++) {
            rate *= 10;
        }
        return (int) (f * rate) * 1f / rate;
    }

    /**
     * Matrix values are stored row-major as scaleX, skewX, transX, skewY, scaleY, transY, and are
     * reordered into the six-element layout. Scale and skew keep 2 decimals, and translation is
     * divided by page size and keeps 6. Example: transX 540 on a 1080-wide page stores 0.5.
     */
    public static float[] matrixToFloatArray(Matrix matrix, int currPageW, int currPageH) {
        float[] values = new float[9];
        matrix.getValues(values);
        float r[] = new float[6];
        r[0] = keepDecimal(values[0], 2);
        r[1] = keepDecimal(values[3], 2);
        r[2] = keepDecimal(values[1], 2);
        r[3] = keepDecimal(values[4], 2);
        r[4] = keepDecimal(values[2] / currPageW, 6);
        r[5] = keepDecimal(values[5] / currPageH, 6);
        return r;
    }

    /**
     * Translation stays in absolute units at 2 decimals. A null matrix returns a nine-element
     * array of zeros rather than the six-element layout.
     */
    public static float[] matrixToFloatArray(Matrix matrix) {
        float[] values = new float[9];
        if (matrix == null) {
            return values;
        }
        matrix.getValues(values);
        float r[] = new float[6];
        r[0] = keepDecimal(values[0], 2);
        r[1] = keepDecimal(values[3], 2);
        r[2] = keepDecimal(values[1], 2);
        r[3] = keepDecimal(values[4], 2);
        r[4] = keepDecimal(values[2], 2);
        r[5] = keepDecimal(values[5], 2);
        return r;
    }

    /**
     * Inverse of the six-element layout: entries 1 and 2 go back to the skewY and skewX slots.
     * Translation is used as stored, with no page scaling.
     */
    public static Matrix floatArray2Matrix(float[] matrixArray) {
        if (matrixArray.length < 6) {
            throw new IllegalArgumentException("Matrix array must have at least 6 elements");
        }

        float a = matrixArray[0];
        float d = matrixArray[3];
        float tx = matrixArray[4];
        float ty = matrixArray[5];
        float b = matrixArray[2];  // Note: swapped for skew/shear
        float c = matrixArray[1];  // Note: swapped for skew/shear

        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                a, b, tx,
                c, d, ty,
                0, 0, 1
        });

        return matrix;
    }

    /**
     * Counterpart of the page-normalized matrixToFloatArray: 0.5 on a 1080-wide page becomes
     * transX 540. There is no length check, so an array shorter than six throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Matrix floatArray2Matrix(float[] arr, int currPageW, int currPageH) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                arr[0], arr[2], arr[4] * currPageW,
                arr[1], arr[3], arr[5] * currPageH, 0, 0, 1});
        return matrix;
    }

    /**
     * Only translation is divided by the canvas size, and scale, skew and perspective are copied
     * as they are. A zero dimension returns an identity matrix instead of dividing by zero.
     */
    public static Matrix absoluteToRelativeMatrix(Matrix absoluteMatrix, float cWidth, float cHeight) {
        if (cWidth == 0 || cHeight == 0) {
            return new Matrix();
        }
        float[] v = new float[9];
        absoluteMatrix.getValues(v);
        v[Matrix.MTRANS_X] /= cWidth;
        v[Matrix.MTRANS_Y] /= cHeight;
        Matrix m = new Matrix();
        m.setValues(v);
        return m;
    }

    /**
     * Exact inverse of absoluteToRelativeMatrix for a nonzero size, with the same identity
     * fallback.
     */
    public static Matrix relativeToAbsoluteMatrix(Matrix relativeMatrix, float cWidth, float cHeight) {
        if (cWidth == 0 || cHeight == 0) {
            return new Matrix();
        }
        float[] v = new float[9];
        relativeMatrix.getValues(v);
        v[Matrix.MTRANS_X] *= cWidth;
        v[Matrix.MTRANS_Y] *= cHeight;
        Matrix m = new Matrix();
        m.setValues(v);
        return m;
    }

    /**
     * Changes the passed rect in place and returns the same object; a negative extend shrinks it.
     */
    public static RectF externRect(RectF rect, float extend) {
        rect.left -= extend;
        rect.right += extend;
        rect.top -= extend;
        rect.bottom += extend;
        return rect;
    }

    /**
     * Inclusive on all edges, so rects that share only an edge count as crossing. This assumes
     * left is at most right and top is at most bottom.
     */
    public static boolean isRectCross(RectF a, RectF b) {
        if (a.left <= b.right && a.right >= b.left &&
                a.top <= b.bottom && a.bottom >= b.top) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 得到两点间的距离
     *
     * @param p1
     * @param p2
     * @return
     */
    private static float distance4PointF(PointF p1, PointF p2) {
        float disX = p2.x - p1.x;
        float disY = p2.y - p1.y;
        return (float) Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * 提供三个点坐标，求旋转角度.角度0-360
     *
     * @param point1 第一个点.
     * @param point2 第二个点（初始点）.
     * @param point3 中心点.
     * @return
     */
    public static double getRotateAngle(PointF point1, PointF point2, PointF point3) {
        // Measures the angle at point3 from the ray toward point1 to the ray toward point2, where
        // a and c are the rays' lengths and b is the opposite side. If point1 or point2 coincides
        // with point3, cos becomes 0/0 and the result is NaN.
        double angle = 0;
        double a = distance4PointF(point3, point1);
        double b = distance4PointF(point1, point2);
        double c = distance4PointF(point3, point2);
        // Law of cosines for the angle at point3. The clamp guards acos against rounding above 1
        // or below -1.
        double cos = (a * a + c * c - b * b) / (2.0 * a * c);
        if (cos >= 1.0) {
            cos = 1.0;
        }
        if (cos < -1.0) {
            cos = -1.0;
        }
        angle = radianToDegree(Math.acos(cos));
        PointF center2Point1 = new PointF(point1.x - point3.x, point1.y
                - point3.y);
        PointF center2Point2 = new PointF(point2.x - point3.x, point2.y
                - point3.y);
        // The cross-product sign chooses the side, giving a range of (0, 360]. Example: with
        // point3 at (0,0) and point1 at (1,0), point2 at (0,1) gives 90 and point2 at (0,-1) gives
        // 270. Equal directions give 360, not 0.
        double cross = center2Point1.x * center2Point2.y
                - center2Point1.y * center2Point2.x;
        if (cross <= 0) {
            angle = 360 - angle;
        }

        return angle;
    }

    public static double radianToDegree(double radian) {
        return 180.0 * radian / Math.PI;
    }

    /**
     * A horizontal line returns 0 without throwing, and only an equal x throws.
     */
    public static double getSlope(double fromX, double fromY, double toX,
                                  double toY) throws Exception {
        if (fromX == toX) {
            throw new Exception("Slope is not existence,and div by zero!");
        }
        return (toY - fromY) / (toX - fromX);

    }


    /**
     * Returns the foot of the perpendicular from point1 onto the line through pathPoint1 and
     * pathPoint2. A vertical line throws in getSlope, leaving slope 0, so both axis-aligned cases
     * are then told apart by comparing coordinates. Example: the line through (0,0) and (1,1) with
     * point1 at (2,0) gives (1,1).
     */
    public static PointF getProjectivePoint(PointF pathPoint1, PointF pathPoint2,
                                            PointF point1) {
        double slope = 0;
        try {
            slope = getSlope(pathPoint1.x, pathPoint1.y, pathPoint2.x,
                    pathPoint2.y);
        } catch (Exception e) {
            // 竖直线无斜率，按slope为0处理
        }
        PointF projectivePoint = new PointF();
        if (slope == 0) {
            if (pathPoint1.x == pathPoint2.x) {
                projectivePoint.x = pathPoint2.x;
                projectivePoint.y = point1.y;
            } else if (pathPoint1.y == pathPoint2.y) {
                projectivePoint.x = point1.x;
                projectivePoint.y = pathPoint2.y;
            }
        } else {
            projectivePoint.x = (float) ((pathPoint1.x * slope + point1.x
                    / slope + point1.y - pathPoint1.y) / (1 / slope + slope));
            projectivePoint.y = (float) ((-1 / slope)
                    * (projectivePoint.x - point1.x) + point1.y);
        }

        return projectivePoint;
    }

    /**
     * The roles are reversed from the other overload: the line passes through point1 with the
     * given slope, and pathPoint1 is the point projected. Slope 0 is treated as horizontal, so the
     * result is (pathPoint1.x, point1.y).
     */
    public static PointF getProjectivePoint(PointF point1, double slope,
                                            PointF pathPoint1) {
        PointF projectivePoint = new PointF();
        if (slope == 0) {
            projectivePoint.x = pathPoint1.x;
            projectivePoint.y = point1.y;
        } else {
            projectivePoint.x = (float) ((point1.x * slope + pathPoint1.x
                    / slope + pathPoint1.y - point1.y) / (1 / slope + slope));
            projectivePoint.y = (float) ((-1 / slope)
                    * (projectivePoint.x - pathPoint1.x) + pathPoint1.y);
        }
        return projectivePoint;
    }

    public static float getDistance(PointF p1, PointF p2) {
        if (p1 == null || p2 == null)
            return 0;
        return (float) Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Treats the matrix as scale, then rotation, then translation. It reads the angle from
     * atan2(skewY, scaleX), sx from the first column's length, and sy from the determinant divided
     * by sx. It then builds the inverse by undoing translation, rotation and scale in that order.
     * Example: scale 2 with transX 10 maps 10 to 30, and the reverse maps 30 back to 10.
     */
    public static Matrix getReverseMatrix(Matrix mMatrix) {
        Matrix reverse = new Matrix();
        float[] values = new float[9];
        mMatrix.getValues(values);
        double rad = Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]);
        double sx = Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2.0)
                + Math.pow(values[Matrix.MSKEW_Y], 2.0));
        double sy = (values[Matrix.MSCALE_X] * values[Matrix.MSCALE_Y] - values[Matrix.MSKEW_X]
                * values[Matrix.MSKEW_Y])
                / sx;
        double degree = 180.0 * rad / Math.PI;
        reverse.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
        reverse.postRotate(-(float) degree);
        reverse.postScale((float) (1 / sx), (float) (1 / sy));
        return reverse;
    }

    /**
     * Returns the unsigned angle between two vectors, from 0 to 180 degrees. A null or near-zero
     * vector returns 0, and the cosine is clamped so rounding cannot push acos outside its domain.
     */
    public static double getAngle(PointF v1, PointF v2) {
        if (v1 == null || v2 == null) {
            return 0;
        }
        double len1 = Math.sqrt(v1.x * v1.x + v1.y * v1.y);
        double len2 = Math.sqrt(v2.x * v2.x + v2.y * v2.y);
        if (len1 < 0.0001 || len2 < 0.0001) {
            return 0;
        }
        double dotpro = v1.x * v2.x + v1.y * v2.y;
        double cosAngle = dotpro / (len1 * len2);
        if (cosAngle > 1) {
            cosAngle = 1;
        }
        if (cosAngle < -1) {
            cosAngle = -1;
        }
        double angleRad = Math.acos(cosAngle);
        return Math.toDegrees(angleRad);
    }

    public static boolean isPointInOval(PointF checkPoint, RectF oval) {
        return false;
    }

    /**
     * 两点间的距离
     *
     * @param point1
     * @param point2
     * @return
     */
    public static float getPointLength(PointF point1, PointF point2) {
        // Same distance as getDistance but with no null check, so a null argument throws
        // NullPointerException.
        return new PointF(point1.x - point2.x, point1.y - point2.y).length();
    }

    public static boolean areRectsEqual(RectF r1, RectF r2) {
        boolean res = (r1 != null && r2 != null)
                && (r1.left == r2.left && r1.top == r2.top && r1.right == r2.right && r1.bottom == r2.bottom);
        // Two nulls compare equal, and one null with one non-null is unequal.
        if (r1 == null || r2 == null) res = r1 == r2;
        return res;
    }

    /**
     * Returns the index of the strictly smallest area, and any tie for smallest falls back to 0.
     * Example: (1,1,5) and (5,1,1) both return 0.
     */
    public static int checkMinIndex(float areaA, float areaB, float areaC) {
        int index = 0;
        if (areaA < areaB && areaA < areaC) {
            index = 0;
        } else if (areaB < areaA && areaB < areaC) {
            index = 1;
        } else if (areaC < areaA && areaC < areaB) {
            index = 2;
        }
        return index;
    }

}
