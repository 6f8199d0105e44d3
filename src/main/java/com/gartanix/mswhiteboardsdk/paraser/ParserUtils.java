/*
 * Static conversions between Android geometry objects and the plain float arrays used in saved
 * data. Points and pen points become [x, y] or [x, y, pressure], either absolute or divided by
 * width and height into ratios, and the reverse methods rebuild PointF and PenPoint objects.
 * Matrices are packed into six values, [scaleX, skewY, skewX, scaleY, transX, transY], and
 * unpacked again; some variants scale the translation by width and height. Colors convert between
 * hex strings and ARGB ints, with opaque white as the fallback.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;

import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class ParserUtils {

    /**
     * Each coordinate goes through MathUtils.keepDecimal with 4 digits, and values stay absolute.
     */
    public static List<float[]> point2FloatArray(List<PointF> points) {
        List<float[]> res = new ArrayList<>();
        for (PointF pointF : points) {
            res.add(new float[]{MathUtils.keepDecimal(pointF.x, 4), MathUtils.keepDecimal(pointF.y, 4)});
        }
        return res;
    }

    /**
     * Same output as point2FloatArray, but takes an array.
     */
    public static List<float[]> pointArrayToList(PointF[] points) {
        List<float[]> res = new ArrayList<>();
        for (PointF point : points) {
            res.add(new float[]{MathUtils.keepDecimal(point.x, 4), MathUtils.keepDecimal(point.y, 4)});
        }
        return res;
    }

    /**
     * Reverse of matrixToFloatArray(matrix, width, height): the stored translation fractions are
     * multiplied back to pixels, so tx 0.25 with width 800 becomes 200. No length check is done,
     * so an array shorter than 6 throws ArrayIndexOutOfBoundsException.
     */
    public static Matrix floatArray2Matrix(float[] floatArray, int width, int height) {
        Matrix matrix = new Matrix();
        float[] values = new float[] {floatArray[0], floatArray[2], floatArray[4] * width,
                floatArray[1], floatArray[3], floatArray[5] * height,
                0, 0, 1};
        matrix.setValues(values);
        return matrix;
    }

    public static Matrix floatArray2Matrix(float[] floatArray) {
        // Only the first six values are used; extra values are ignored.
        if (floatArray.length < 6) {
            throw new IllegalArgumentException("Matrix array must have at least 6 elements");
        }
        float scaleX = floatArray[0];
        float scaleY = floatArray[3];
        float translateX = floatArray[4];
        float translateY = floatArray[5];
        float skewX = floatArray[2];
        float skewY = floatArray[1];
        Matrix matrix = new Matrix();
        float[] values = new float[]{scaleX, skewX, translateX,
                skewY, scaleY, translateY,
                0,  0,  1};
        matrix.setValues(values);
        return matrix;
    }

    public static List<float[]> penPoint2FloatArray(List<PenPoint> penPoints) {
        List<float[]> res = new ArrayList<>();
        for (PenPoint penPoint : penPoints) {
            float[] floats;
            // Pressure is stored only when it is non-null and positive, so an array of length 3
            // marks that pressure is present. Zero or negative pressure is read back as no
            // pressure.
            if (penPoint.pressure != null && penPoint.pressure > 0){
                floats = new float[3];
                floats[2] = penPoint.pressure;
            }else{
                floats = new float[2];
            }
            // Absolute coordinates use 2 digits here, against 4 in the point variants.
            floats[0] = MathUtils.keepDecimal(penPoint.point.x, 2);
            floats[1] = MathUtils.keepDecimal(penPoint.point.y, 2);
            res.add(floats);
        }
        return res;
    }

    public static List<PenPoint> floatsArray2PenPoint(List<float[]> floatsArray) {
        List<PenPoint> res = new ArrayList<>();
        for (float[] floats : floatsArray) {
            PenPoint penPoint = new PenPoint();
            penPoint.point = new PointF(floats[0], floats[1]);
            // Only an array of exactly length 3 sets pressure. An array shorter than 2 throws
            // ArrayIndexOutOfBoundsException.
            if (floats.length == 3) {
                penPoint.pressure = floats[2];
            }
            res.add(penPoint);
        }
        return res;
    }

    /**
     * Any pressure value in the array is dropped.
     */
    public static List<PointF> floatsArray2Point(List<float[]> floatsArray) {
        List<PointF> res = new ArrayList<>();
        for (float[] floats : floatsArray) {
            res.add(new PointF(floats[0], floats[1]));
        }
        return res;
    }

    /**
     * Coordinates become fractions of the size, so x 400 with width 800 becomes 0.5. Pressure
     * stays unscaled. A zero width or height gives infinite or NaN values through float division.
     */
    public static List<float[]> penPoint2FloatArray(List<PenPoint> penPoints, int width, int height) {
        List<float[]> res = new ArrayList<>();
        for (PenPoint penPoint : penPoints) {
            float[] floats;
            if (penPoint.pressure != null && penPoint.pressure > 0){
                floats = new float[3];
                floats[2] = penPoint.pressure;
            }else{
                floats = new float[2];
            }
            floats[0] = MathUtils.keepDecimal(penPoint.point.x / width, 4);
            floats[1] = MathUtils.keepDecimal(penPoint.point.y / height, 4);
            res.add(floats);
        }
        return res;
    }

    /**
     * Ratio form of point2FloatArray, used with ratioListToPointArray to restore pixel values.
     */
    public static List<float[]> point2FloatArray(List<PointF> points, float width, float height) {
        List<float[]> res = new ArrayList<>();
        for (PointF point : points) {
            // Calculate the relative position by dividing the coordinates with the width and height
            float relativeX = MathUtils.keepDecimal(point.x / width, 4);
            float relativeY = MathUtils.keepDecimal(point.y / height, 4);
            res.add(new float[]{relativeX, relativeY});
        }
        return res;
    }

    public static List<float[]> pointArrayToList(PointF[] points, float width, float height) {
        List<float[]> res = new ArrayList<>();
        for (PointF point : points) {
            // Calculate the relative position by dividing the coordinates with the width and height
            float relativeX = MathUtils.keepDecimal(point.x / width, 4);
            float relativeY = MathUtils.keepDecimal(point.y / height, 4);
            res.add(new float[]{relativeX, relativeY});
        }
        return res;
    }

    /**
     * Scale and skew keep 2 digits. Translation is divided by width and height and keeps 6 digits,
     * so tx 200 with width 800 is stored as 0.25.
     */
    public static float[] matrixToFloatArray(Matrix matrix, int width, int height) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{
            MathUtils.keepDecimal(values[0], 2), MathUtils.keepDecimal(values[3], 2),
            MathUtils.keepDecimal(values[1], 2), MathUtils.keepDecimal(values[4], 2),
            MathUtils.keepDecimal(values[2] / width, 6), MathUtils.keepDecimal(values[5] / height, 6)
        };
    }

    /**
     * All six values keep 12 digits, and the translation stays in absolute units.
     */
    public static float[] matrixToFloatArray(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{
            MathUtils.keepDecimal(values[0], 12), MathUtils.keepDecimal(values[3], 12),
            MathUtils.keepDecimal(values[1], 12), MathUtils.keepDecimal(values[4], 12),
            MathUtils.keepDecimal(values[2], 12), MathUtils.keepDecimal(values[5], 12)
        };
    }


    public static int hex2Color(String hexColor) {
        // A null or unparseable color falls back to opaque white, 0xFFFFFFFF.
        if(hexColor == null) return 0xFFFFFFFF;
        try {
            return Color.parseColor(hexColor);
        } catch (IllegalArgumentException e) {
            Log.e("hex2Color", " -> "+e.getLocalizedMessage());
            return 0xFFFFFFFF;
        }
    }

    /**
     * 把比例坐标转成实际坐标（乘以图片宽高）
     */
    public static PointF[] ratioListToPointArray(List<?> points, float imgWidth, float imgHeight) {
        if (points == null || points.isEmpty()) {
            return new PointF[0];
        }

        List<PointF> pointList = new ArrayList<>();

        // Each point may be a float[], a double[] or a List whose first two items are Numbers;
        // only the first two values are used. Any other shape is skipped without logging. For
        // example, [0.5, 0.25] with a 800x600 image becomes (400, 150).
        for (Object pointObj : points) {
            float ratioX = 0, ratioY = 0;
            boolean valid = false;

            if (pointObj instanceof float[]) {
                float[] pt = (float[]) pointObj;
                if (pt.length >= 2) {
                    ratioX = pt[0];
                    ratioY = pt[1];
                    valid = true;
                }
            } else if (pointObj instanceof double[]) {
                double[] pt = (double[]) pointObj;
                if (pt.length >= 2) {
                    ratioX = (float) pt[0];
                    ratioY = (float) pt[1];
                    valid = true;
                }
            } else if (pointObj instanceof List) {
                List<?> pt = (List<?>) pointObj;
                if (pt.size() >= 2 && pt.get(0) instanceof Number && pt.get(1) instanceof Number) {
                    ratioX = ((Number) pt.get(0)).floatValue();
                    ratioY = ((Number) pt.get(1)).floatValue();
                    valid = true;
                }
            }

            if (valid) {
                float x = ratioX * imgWidth;
                float y = ratioY * imgHeight;
                pointList.add(new PointF(x, y));
            }
        }

        return pointList.toArray(new PointF[0]);
    }

    public static String color2Hex(int value) {
        return color2HexWithAlpha(value);
    }

    public static String color2HexWithAlpha(int value) {
        // Always writes 8 uppercase hex digits with alpha, so opaque red 0xFFFF0000 becomes
        // "#FFFF0000". That form parses back through hex2Color.
        return String.format("#%08X", value);
    }

    /**
     * 将比例列表转换为PointF数组，但不乘以图片宽高（保持相对坐标）
     */
    public static PointF[] ratioListToRatioPointArray(List<?> points) {
        if (points == null || points.isEmpty()) {
            return new PointF[0];
        }

        List<PointF> pointList = new ArrayList<>();

        // Same point parsing as ratioListToPointArray, but entries with an unrecognized shape are
        // logged.
        for (Object pointObj : points) {
            float ratioX = 0, ratioY = 0;
            boolean valid = false;

            if (pointObj instanceof float[]) {
                float[] pt = (float[]) pointObj;
                if (pt.length >= 2) {
                    ratioX = pt[0];
                    ratioY = pt[1];
                    valid = true;
                }
            } else if (pointObj instanceof double[]) {
                double[] pt = (double[]) pointObj;
                if (pt.length >= 2) {
                    ratioX = (float) pt[0];
                    ratioY = (float) pt[1];
                    valid = true;
                }
            } else if (pointObj instanceof List) {
                List<?> pt = (List<?>) pointObj;
                if (pt.size() >= 2 && pt.get(0) instanceof Number && pt.get(1) instanceof Number) {
                    ratioX = ((Number) pt.get(0)).floatValue();
                    ratioY = ((Number) pt.get(1)).floatValue();
                    valid = true;
                }
            }

            if (valid) {
                // 不乘以宽高，保持为相对坐标
                pointList.add(new PointF(ratioX, ratioY));
            } else {
                // The invalid entry is dropped, so the result can be shorter than the input list.
                Log.w("PointConvert", "Invalid point format: " + pointObj);
            }
        }

        return pointList.toArray(new PointF[0]);
    }
}
