/*
 * Rebuilds a capsule rectangle from a map of remote data, the inverse of
 * MSGraphicCapsuleRectSaver. Only loadChildToGraphic4Remote produces a shape. It reads stroke
 * width, color, transparency type and a point list, each only when its key is present. Stroke
 * width and points are resolved against the drawer size from GlobalDataManager, so the result
 * depends on the current canvas. Both normalized and display values are kept on the shape.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.capsulerect;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

/**
 * 胶囊矩形读取解析类
 */
public class MSGraphicCapsuleRectLoader extends MSGraphicLoader {
    public MSGraphicCapsuleRectLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    /**
     * Returns an empty capsule rectangle without reading anything from the reader.
     */
    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        //获取胶囊矩形形状
        return new MSGraphicCapsuleRect();
    }

    /**
     * Returns false for every key, so no JSON property is handled by this subclass.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String key, MSGraphic graphic) {
        return false;
    }

    /**
     * Always returns null, so this loader yields a capsule rectangle only through
     * loadChildToGraphic4Remote.
     */
    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> map) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> map) {
        MSGraphicCapsuleRect msGraphicCapsuleRect = new MSGraphicCapsuleRect();
        // The drawer size is read once and used both for the stroke width and for the display
        // point coordinates.
        int drawWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawHeight = GlobalDataManager.getInstance().getDrawerHeight();
        //胶囊矩形的线宽
        if (map.containsKey(MSGraphicCapsuleRectKeys.KEY_SIZE)) {
            // The default of 2 applies only when the key exists but its value is not a Number. If
            // the key is absent, no stroke size is set at all.
            float lineSize = 2; //缺省线宽
            Object jsonObj = map.get(MSGraphicCapsuleRectKeys.KEY_SIZE);
            if (jsonObj instanceof Number)
                lineSize = ((Number) jsonObj).floatValue();
            //原始线宽（归一化）
            msGraphicCapsuleRect.setStrokeSizeOrigin(lineSize);
            //真实显示线宽（根据当前窗口确定）
            float displayLineSize = LineConstants.INSTANCE.getDimenValue(lineSize, drawWidth, drawHeight);
            msGraphicCapsuleRect.setStrokeSize(displayLineSize);
        }
        //线颜色
        if (map.containsKey(MSGraphicCapsuleRectKeys.KEY_COLOR)) {
            // The color value is converted through its string form, so it must be non-null when
            // the key is present.
            msGraphicCapsuleRect.setStrokeColor(ParserUtils.hex2Color(map.get(MSGraphicCapsuleRectKeys.KEY_COLOR).toString()));
        }
        //类型信息
        if (map.containsKey(MSGraphicCapsuleRectKeys.KEY_TYPE)) {
            // The stored type must be an Integer for this cast to succeed. Another Number type
            // such as Long throws here.
            msGraphicCapsuleRect.setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) map.get(MSGraphicCapsuleRectKeys.KEY_TYPE)));
        }
        //点坐标
        if (map.containsKey(MSGraphicCapsuleRectKeys.KEY_POINTS)) {
            Object jsonObj = map.get(MSGraphicCapsuleRectKeys.KEY_POINTS);
            if (jsonObj instanceof List) {
                List<?> pList = (List<?>) jsonObj;
                //创建结果点数组
                PointF[] result = ParserUtils.ratioListToPointArray(pList, drawWidth, drawHeight);
                // Only the first four points are used, and any extra entries are ignored. With
                // fewer than four, the display corners stay unset and only an error is logged,
                // while the normalized pass below still runs.
                if (result.length >= 4) {
                    //如果成功读取到四个点的坐标数据，则设置当前多边形的四个点坐标
                    msGraphicCapsuleRect.setCapsuleRectByFourPoints(result[0], result[1], result[2], result[3]);
                } else {
                    //如果没有成功读取到四个点的坐标数据
                    Log.e("解析", "解析胶囊矩形的点数据出错");
                }
                //点原始归一化数据
                PointF[] resultOrigin = ParserUtils.ratioListToRatioPointArray(pList);
                // The normalized points come from the same list and are checked on their own, so
                // one pass can succeed while the other fails.
                if (resultOrigin.length >= 4) {
                    //如果成功读取到四个点的坐标数据，则设置当前多边形的四个点原始坐标
                    msGraphicCapsuleRect.setCapsuleRectByFourOriginPoints(resultOrigin[0], resultOrigin[1], resultOrigin[2], resultOrigin[3]);
                } else {
                    //如果没有成功读取到四个点的坐标数据
                    Log.e("解析", "解析四边形四个原始数据点出错");
                }
            }
        }
        return msGraphicCapsuleRect;
    }
}
