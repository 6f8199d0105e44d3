/*
 * Static cache for the eraser and rotate icons. Each icon is decoded from a resource, stretched to
 * the requested size, and its size is kept in public fields. The 11-slot array is created lazily
 * by the first set call, and only slots 0 and 1 are filled. getBitmap returns null before any set
 * call, for an index outside 0 to 10, or for an empty slot.
 */
package com.gartanix.mswbframework.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BitmapConstants {
    private static final String TAG = "BitmapCache";

    private static Bitmap[] bitamps = null;
    public static final int INDEX_ERASER_PICTURE = 0;
    public static final int INDEX_ROTATE_PICTURE = 1;

    public static float eraserW = 0f;
    public static float eraserH = 0f;

    public static float rotateW = 0f;
    public static float rotateH = 0f;

    public static Bitmap getBitmap(int index) {
        Bitmap bitmap = null;
        // The upper bound 11 matches the array length from initialBitmaps, so both must change
        // together.
        if (null != bitamps && index >= 0 && index < 11) {
            bitmap = bitamps[index];
        }
        return bitmap;
    }

    public static void setEraserBitmap(Context context, int resId, float width, float height) {
        initialBitmaps();
        // The size fields are assigned before decoding, so they change even when decoding fails
        // and the slot keeps its earlier bitmap.
        eraserW = width;
        eraserH = height;
        Bitmap bitmap = readBitmapFromResource(context.getResources(), resId, eraserW, height);
        if (null != bitmap) {
            bitamps[INDEX_ERASER_PICTURE] = bitmap;
        }
    }

    public static void setRotateBitmap(Context context, int resId, float width, float height) {
        initialBitmaps();
        rotateW = width;
        rotateH = height;
        Bitmap bitmap = readBitmapFromResource(context.getResources(), resId, width, height);
        if (null != bitmap) {
            bitamps[INDEX_ROTATE_PICTURE] = bitmap;
        }
    }


    /**
     * Must run before any slot is written; both setters call it first.
     */
    private static void initialBitmaps() {
        if (null == bitamps) {
            bitamps = new Bitmap[11];
        }
    }

    private static Bitmap readBitmapFromResource(Resources res, int decodeId, float width, float height) {
        Bitmap r = BitmapFactory.decodeResource(res, decodeId);
        // 资源无法解码为位图时（如矢量图）返回null
        if (r == null) {
            return null;
        }
        // Each axis is scaled on its own, so the aspect ratio is not kept. Example: a 48×48 source
        // asked for 96×24 gets scaleW 2 and scaleH 0.5, producing a filtered 96×24 bitmap.
        float scaleW = width / r.getWidth();
        float scaleH = height / r.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleW, scaleH);
        return Bitmap.createBitmap(r, 0, 0, r.getWidth(), r.getHeight(), matrix, true);
    }


}
