/*
 * Recognises shapes from whiteboard ink through a native library. The constructor loads the model
 * at the path OcrModelUpdateManager gives for "shared". addStrokeGraphics turns the available
 * trace strokes into flat point arrays, hands them with the canvas height to the native shape
 * detector, and reports any shapes found to the listener. The inited flag gates each recognition
 * call. unInitOCR releases the native side and drops the listener, and reInitOCR releases and
 * loads again. Failures and empty results are only logged and never reach the listener.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.example.ocrapp.OCRNative;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.shape.ShapeInfo;

import java.util.ArrayList;
import java.util.List;

public class HandDrawShapeRecognizer implements IHandWriteRecognizer {
    private Context context;
    private IHandWriteRecognizer.OnRecognizeListener listener;
    private OCRNative ocrNative;
    private String TAG = "HandDrawShapeRecognizer";
    /**
     * Volatile so that a release or re-init made on one thread is seen by a recognition call on
     * another.
     */
    private volatile boolean inited = false;

    public HandDrawShapeRecognizer(Context context) {
        this.context = context;
        this.ocrNative = new OCRNative();
        initOCR();
    }
    private void initOCR(){
        if ("localMode".equals("localMode")) {
            String modelPath = OcrModelUpdateManager.getModelPath("shared");
            // A missing or empty path leaves inited false, so recognition calls return at once
            // instead of reaching native code.
            if (modelPath == null || modelPath.isEmpty()) {
                inited = false;
                android.util.Log.w(TAG, "OCR 模型未就绪，图形识别禁用");
                return;
            }
            // The native init result becomes the ready flag directly, so a failed load also
            // disables recognition.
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
        if (!inited) {
            return;
        }
        if(graphicsList == null || graphicsList.isEmpty()){
            return;
        }
        // The union box is built only from available traces that have a bound. It travels in the
        // result and is not passed to detection.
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

        // If first is still true, no trace had a bound, so nothing is reported.
        if (first) return;

        // 2. 逐笔画收集点序列
        List<float[]> strokePointList = new ArrayList<>();
        for (MSGraphic g : graphicsList) {
            if (!(g instanceof MSGraphicTrace) || !g.isAvailable()) continue;
            MSGraphicTrace trace = (MSGraphicTrace) g;
            List<PenPoint> pts = trace.getSourcePointList();
            // Strokes with fewer than two points are dropped. Each kept stroke becomes
            // x0,y0,x1,y1,…, so a three-point stroke gives a six-float array.
            if (pts == null || pts.size() < 2) continue;
            float[] pts2d = new float[pts.size()*2];
            for(int i=0; i<pts.size(); i++){
                PointF p = pts.get(i).point;
                pts2d[i*2]   = p.x;
                pts2d[i*2+1] = p.y;
            }
            strokePointList.add(pts2d);
        }
        if (strokePointList.isEmpty()) return;

        float[][] strokesArray = strokePointList.toArray(new float[0][]);

        ShapeInfo[] shapeInfos = null;
        try {
            int height = GlobalDataManager.getInstance().getDrawerHeight();
            android.util.Log.i(TAG,"canvas height="+height+", strokes="+strokesArray.length);
            // Catching Throwable also covers Errors, such as a failed native link, which catching
            // Exception would miss.
            shapeInfos = OCRNative.detectShapeFromStrokes(strokesArray,height);
        } catch (Throwable t) {
            android.util.Log.e("ShapeDetect", "detectShapeFromStrokes failed", t);
            return;
        }
        // 4. 输出并通知 listener
        if (shapeInfos == null || shapeInfos.length == 0) {
            android.util.Log.i("ShapeDetect", "no shapes");
            return;
        }

        // 1. 构造 RecognizeResult
        RecognizeResult shapeResult = new RecognizeResult("", /*confidence*/ -1, /*time*/0, graphicsList, unionRect);
        shapeResult.shapes = shapeInfos;
        // Copied into a local so that an unInitOCR nulling the field between the check and the
        // call cannot cause a null dereference.
        IHandWriteRecognizer.OnRecognizeListener currentListener = this.listener;
        if (currentListener != null) {
            currentListener.onRecognizeResult(shapeResult);
        }

    }

    @Override
    public void setRecognizeListener(OnRecognizeListener listener) {
        this.listener = listener;
    }
}
