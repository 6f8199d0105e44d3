/*
 * Builds a triangle graphic from a remote data map, reading each field only when its key is
 * present. Stroke size and points are given both as stored values and as screen values, which are
 * scaled by the current drawer width and height. The JSON reader path and the local map path
 * produce nothing here. Only loadChildToGraphic4Remote creates a filled triangle.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.triangle;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

public class MSGraphicTriangleLoader extends MSGraphicLoader {
    public MSGraphicTriangleLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicTriangle();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String nKey, MSGraphic graphic) {
        return false;
    }


    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> data) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> data) {
        MSGraphicTriangle msGraphicTriangle = new MSGraphicTriangle();
        // The drawer size is read once and used for both the stroke width and the point
        // conversion, so both scale against the same canvas.
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        if (data.containsKey(MSGraphicTriangleKeys.KEY_SIZE)) {
            Object sizeObject = data.get(MSGraphicTriangleKeys.KEY_SIZE);
            // A size value that is not a Number falls back to 2, and that fallback is still stored
            // and scaled.
            float sizeValue = 2;
            if (sizeObject instanceof Number) {
                sizeValue = ((Number) sizeObject).floatValue();
            }
            // The raw size is kept as the origin so the saver can write it back unchanged. The
            // scaled value below is only for drawing.
            msGraphicTriangle.setStrokeSizeOrigin(sizeValue);
            float size = LineConstants.INSTANCE.getDimenValue(sizeValue, dw, dh);
            msGraphicTriangle.setStrokeSize(size);
        }
        if (data.containsKey(MSGraphicTriangleKeys.KEY_COLOR)) {
            // The value is read through its string form, so a key that is present must not map to
            // null.
            msGraphicTriangle.setStrokeColor(ParserUtils.hex2Color(data.get(MSGraphicTriangleKeys.KEY_COLOR).toString()));
        }

        if (data.containsKey(MSGraphicTriangleKeys.KEY_POINTS)) {
            Object obj = data.get(MSGraphicTriangleKeys.KEY_POINTS);
            if (obj instanceof List) {
                List<?> points = (List<?>) obj;
                // Converts the stored list into screen points using the drawer size. With fewer
                // than three points, the error is logged and the triangle keeps its default
                // points. Any points after the third are ignored.
                PointF[] ratioPoints = ParserUtils.ratioListToPointArray(points,dw, dh);
                if (ratioPoints.length >= 3) {
                    msGraphicTriangle.setTrianglePoint(ratioPoints[0],ratioPoints[1], ratioPoints[2]);}
                else{
                    Log.e("解析","解析三角形三个点出错");
                }
                // The same list is also kept unscaled as ratio points, so the triangle holds both
                // forms.
                PointF[] orignPoints = ParserUtils.ratioListToRatioPointArray(points);
                if (orignPoints.length >= 3) {
                    msGraphicTriangle.setTriangleOriginPoint(orignPoints[0], orignPoints[1], orignPoints[2]);
                }
                else{
                    Log.e("解析","解析3边形3个原始数据点出错");
                }
            }
        }

        if(data.containsKey(MSGraphicTriangleKeys.KEY_TYPE)) {
            // The value must be boxed as an Integer. Any other numeric type fails this cast.
            msGraphicTriangle.setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) data.get(MSGraphicTriangleKeys.KEY_TYPE)));
        }
        return msGraphicTriangle;
    }
}
