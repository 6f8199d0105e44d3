/*
 * Recognises handwritten text by rendering the given ink into a bitmap and passing it to a native
 * OCR engine. The constructor loads the shared model and sets inited, which addStrokeGraphics
 * checks first. That method takes the union box of available traces, pads it, draws each trace in
 * black onto a white bitmap of that size, and runs recognition. It then sends either a result or
 * the caught exception to the listener before recycling the bitmap. unInitOCR and reInitOCR
 * release the engine and clear inited. saveBitmapToFile writes a bitmap as a timestamped PNG into
 * the public pictures folder.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.example.ocrapp.OCRNative;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer;
import com.gartanix.mswbframework.ocr.RecognizeResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HandWriteTextRecognizer implements IHandWriteRecognizer {

    private Context context;
    private OnRecognizeListener listener;
    private OCRNative ocrNative; // 添加OCR实例
    private String TAG = "HandWriteTextRecognizer";
    /**
     * Volatile so that a change made by release or re-init on one thread is seen by a recognition
     * call on another.
     */
    private volatile boolean inited = false;

    public HandWriteTextRecognizer(Context context) {
        this.context = context;
        this.ocrNative = new OCRNative(); // 初始化OCR
        initOCR();
    }
    private void initOCR(){
        if ("localMode".equals("localMode")) {
            String modelPath = OcrModelUpdateManager.getModelPath("shared");
            if (modelPath == null || modelPath.isEmpty()) {
                inited = false;
                android.util.Log.w(TAG, "OCR 模型未就绪，文字识别禁用");
                return;
            }
            inited = ocrNative.initWithPath(modelPath);
            android.util.Log.i(TAG, "initOCR ->" + inited);
            if (!inited) {
                android.util.Log.e(TAG, "OCR 初始化失败");
            } else {
                android.util.Log.d(TAG, "OCR 初始化成功");
            }
        }
    }
    public void unInitOCR(){
        if ("localMode".equals("localMode")) {
            if(ocrNative!=null){
                android.util.Log.i(TAG,"ocr库释放掉");
                ocrNative.uinit();
            }
            inited = false;
        }
        if(listener!=null){
            listener = null;
        }
    }
    public boolean reInitOCR() {
        if ("localMode".equals("localMode")) {
            if (ocrNative != null) {
                ocrNative.uinit();
            }
            inited = false;
        }
        initOCR();
        return inited;
    }
    public boolean isReady() {
        return inited;
    }
    @Override
    public void addStrokeGraphics(List<MSGraphic> graphicsList) {
        // 未初始化时不调用原生识别
        if (!inited) {
            return;
        }
        if(graphicsList == null || graphicsList.isEmpty()){
            return;
        }

        // 计算所有笔迹的外接矩形
        RectF unionRect = new RectF();
        boolean first = true;

        for (MSGraphic g : graphicsList) {
            if (!(g instanceof MSGraphicTrace) || !g.isAvailable()) continue;

            MSGraphicTrace trace = (MSGraphicTrace) g;
            RectF bounds = trace.getBound();
            if (bounds == null) continue;

            if (first) {
                unionRect.set(bounds);
                first = false;
            } else {
                unionRect.union(bounds);
            }
        }

        if (first) return; // 无有效笔迹

        // Adds 20 on each side, with left and top clamped at 0. For example, a box from (5,30) to
        // (105,80) becomes (0,10) to (125,100), which gives a 125 by 90 bitmap.
        float padding = 20f;
        unionRect.left = Math.max(0f, unionRect.left - padding);
        unionRect.top = Math.max(0f, unionRect.top - padding);
        unionRect.right = unionRect.right + padding;
        unionRect.bottom = unionRect.bottom + padding;

        // 创建位图
        int width = (int) Math.ceil(unionRect.width());
        int height = (int) Math.ceil(unionRect.height());
        // createBitmap rejects a zero or negative size, so such a box ends the call with no
        // result.
        if (width <= 0 || height <= 0) return;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background with black ink gives the engine black-on-white input whatever the pen
        // colors were.
        canvas.drawColor(Color.WHITE);

        // 平移画布，使笔迹绘制到 (0,0)
        canvas.translate(-unionRect.left, -unionRect.top);

        // 创建黑色画笔（无论原笔迹颜色是什么，都用纯黑）
        Paint blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setStrokeCap(Paint.Cap.ROUND);
        blackPaint.setStrokeJoin(Paint.Join.ROUND);
        blackPaint.setAntiAlias(true);

        // 遍历所有笔迹，用黑色画笔快照绘制
        for (MSGraphic g : graphicsList) {
            if (!(g instanceof MSGraphicTrace) || !g.isAvailable()) continue;

            MSGraphicTrace trace = (MSGraphicTrace) g;
            // Traces without a bound were skipped when building the box but are still drawn here,
            // and any part outside the bitmap is clipped.
            trace.snapShotWithCustomPaint(canvas, blackPaint); // 使用自定义画笔
        }

        // 输出结果 调用OCR识别
        if (ocrNative!=null) {
            long startTime = System.currentTimeMillis();
            try {
                String ocrText = ocrNative.recognize(bitmap);
                Log.i(TAG,"识别到的文字是-> "+ocrText);
                // Confidence is fixed at 0 because recognize returns only a string, and the
                // elapsed time covers just the native call.
                float confidence = 0.0f;
                long endTime = System.currentTimeMillis();
                RecognizeResult result = new RecognizeResult(ocrText, confidence, endTime - startTime, graphicsList,unionRect);

                OnRecognizeListener currentListener = this.listener;
                if(currentListener!=null){
                    currentListener.onRecognizeResult(result);
                }
            } catch (Exception e) {
                // Failures go to onRecognizeError through the same local-copy pattern that guards
                // against a concurrent unInitOCR.
                android.util.Log.e(TAG,"ocr识别转换崩溃报错 -> "+e.getLocalizedMessage());
                OnRecognizeListener currentListener = this.listener;
                if(currentListener!=null){
                    currentListener.onRecognizeError(e);
                }
            }
        }
        // 释放资源
        bitmap.recycle();
    }
    @Override
    public void setRecognizeListener(OnRecognizeListener listener) {
        this.listener = listener;
    }


    /**
     * 保存Bitmap到外部存储
     */
    private void saveBitmapToFile(Bitmap bitmap,Context context) {
        if (bitmap == null || context == null) return;

        FileOutputStream fos = null;
        try {
            // 1. 创建存储目录（公共图片目录）
            File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File appDir = new File(picturesDir, "WhiteboardSnapshots");

            if (!appDir.exists()) {
                // The result of mkdirs is not checked. If the directory cannot be made, opening
                // the stream throws and the catch logs it.
                appDir.mkdirs();
            }

            // 2. 创建文件名（带时间戳）
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String fileName = "trace_" + timeStamp + ".png";
            File file = new File(appDir, fileName);

            // 3. 保存为PNG（无损）
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            Log.i("TraceSnapshot", "✅ Bitmap saved: " + file.getAbsolutePath());

            // 4. 通知系统扫描，便于在相册看到
            MediaScannerConnection.scanFile(context,new String[]{file.getAbsolutePath()},null,null);

        } catch (Exception e) {
            Log.e("TraceSnapshot", "❌ Failed to save bitmap", e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
