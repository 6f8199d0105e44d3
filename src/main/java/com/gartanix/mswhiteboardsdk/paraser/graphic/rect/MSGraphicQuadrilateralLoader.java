/*
 * Builds quadrilateral graphics from a decoded key-value map, reading stroke size, color,
 * transparency type and four corner points, with size and corners scaled by the drawer dimensions
 * from GlobalDataManager. Only loadChildToGraphic4Remote parses; the plain map entry point returns
 * null and the JSONReader path just creates an empty quadrilateral. Missing keys or too few points
 * never abort the load: the method logs what it could not read and still returns the
 * quadrilateral.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.rect;

import android.graphics.PointF;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.view.LineConstants;

import java.util.List;
import java.util.Map;

/**
 * 四边形解析
 */

public class MSGraphicQuadrilateralLoader extends MSGraphicLoader {

    public MSGraphicQuadrilateralLoader(MSLoaderContext loaderContext) {
        super(loaderContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicQuadrilateral();
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String curToken, MSGraphic curGraphic) {
        // Claims no token on the streaming path.
        return false;
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> jsonObject) {
        // Returns null for every map; only loadChildToGraphic4Remote builds a quadrilateral from
        // one.
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> jsonObject) {
        MSGraphicQuadrilateral msGraphicQuadrilateral = new MSGraphicQuadrilateral();

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        if (jsonObject.containsKey(MSGraphicQuadrilateralKeys.KEY_SIZE)) {
            Object sizeObj = jsonObject.get(MSGraphicQuadrilateralKeys.KEY_SIZE);
            // A present but non-numeric size falls back to 2.0 before being stored as the origin
            // and scaled.
            float curSize = 2.0F;
            if (sizeObj instanceof Number) {
                curSize = ((Number) sizeObj).floatValue();
            }

            msGraphicQuadrilateral.setStrokeSizeOrigin(curSize);
            float size = LineConstants.INSTANCE.getDimenValue(curSize, drawerWidth, drawerHeight);
            msGraphicQuadrilateral.setStrokeSize(size);
        }

        if (jsonObject.containsKey(MSGraphicQuadrilateralKeys.KEY_COLOR)) {
            msGraphicQuadrilateral.setStrokeColor(ParserUtils.hex2Color(jsonObject.get(MSGraphicQuadrilateralKeys.KEY_COLOR).toString()));
        }

        if (jsonObject.containsKey(MSGraphicQuadrilateralKeys.KEY_TYPE)) {
            // The stored int, written by the saver with getValue(), is mapped back to the enum
            // through MSShapeTransparentType.fromInt.
            int transType = (Integer) jsonObject.get(MSGraphicQuadrilateralKeys.KEY_TYPE);
            MSShapeTransparentType msShapeTransparentType = MSShapeTransparentType.fromInt(transType);
            msGraphicQuadrilateral.setMsShapeTransparentType(msShapeTransparentType);
        }

        if (jsonObject.containsKey(MSGraphicQuadrilateralKeys.KEY_POINTS)) {
            Object obj = jsonObject.get(MSGraphicQuadrilateralKeys.KEY_POINTS);
            if (obj instanceof List) {
                List<?> pointList = (List<?>) obj;
                PointF pointArray[] = ParserUtils.ratioListToPointArray(pointList, drawerWidth, drawerHeight);
                PointF originPointArray[] = ParserUtils.ratioListToRatioPointArray(pointList);
                // Only the first four points are used as corners; with a three-point list both
                // checks fail, both errors are logged and the corners stay unset.
                if (pointArray.length >= 4) {
                    msGraphicQuadrilateral.setQuadrilateralPoint(pointArray[0], pointArray[1], pointArray[2], pointArray[3]);
                } else {
                    Log.e("解析", "解析四边形四个点出错");
                }

                // Origin corners are checked separately, so scaled and origin corners can each be
                // set independently of the other.
                if (originPointArray.length >= 4) {
                    msGraphicQuadrilateral.setQuadrilateralOriginPoint(originPointArray[0], originPointArray[1], originPointArray[2], originPointArray[3]);
                } else {
                    Log.e("解析", "解析四边形四个原始数据点出错");
                }
            }
        }
        return msGraphicQuadrilateral;
    }

}
