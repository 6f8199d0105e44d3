/*
 * Rebuilds a graphic transform action from a parsed map, applying each field only when its key is
 * present. The selected graphics are looked up by id, the transform type is decoded from an
 * integer code, and up to six matrix values become a relative matrix. Width and height set the
 * origin drawer size, and the absolute matrix is then derived from whatever was set.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.transformgraphic;

import android.graphics.Matrix;
import android.util.Size;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionTransformGraphicLoader extends MSActionLoader {

    public MSActionTransformGraphicLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected MSAction createAction(MSPage msPage) {
        return new MSActionTransformGraphic(msPage);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader jsonReader, String s, MSAction msAction, MSPage msPage) {
        return false;
    }

    @Override
    public MSAction loadChildToAction(Map<String, Object> map, MSPage msPage) {
        MSActionTransformGraphic action = new MSActionTransformGraphic(msPage);
        // User info is copied from the map first, before any transform field.
        action.setUserInfo(fetchUserInfoData(map));

        if(map.containsKey(MSActionTransformGraphicKeys.KEY_TRANSFORMGRAPHIC)){

            // The id list is cast unchecked, and ids with no graphic on the page are skipped, so
            // ids a, b, c with b unknown select a and c.
            ArrayList<String> gList = (ArrayList)map.get(MSActionTransformGraphicKeys.KEY_TRANSFORMGRAPHIC);

            ArrayList<MSGraphic> list = new ArrayList<>();
            for(String g_id : gList) {
                MSGraphic graphic = msPage.getGraphicManager().getGraphicById(g_id);
                if(graphic == null){
                    continue;
                }
                list.add(graphic);
            }
            action.setSelectedGraphics(list);

        }
        if(map.containsKey(MSActionTransformGraphicKeys.KEY_TRANSTYPE)){
            Object type = map.get(MSActionTransformGraphicKeys.KEY_TRANSTYPE);
            // A type value that is not an Integer, such as a Long, is ignored and setTransformType
            // is not called.
            if(type instanceof Integer) {
                int t = (int) type;
                action.setTransformType(MSActionTransformGraphic.TransformType.fromCode(t));
            }
        }

        if(map.containsKey(MSActionTransformGraphicKeys.KEY_TRANSFORMMATRIX)){
            Object transformMatrix = map.get(MSActionTransformGraphicKeys.KEY_TRANSFORMMATRIX);
            if(transformMatrix instanceof List){
                List t = (List)transformMatrix;
                float[] matrix = new float[6];
                // At most six values are read. A list of four leaves matrix[4] and matrix[5] at
                // zero, and extra entries are dropped.
                for(int i=0;i<t.size() && i < matrix.length; ++i){
                    Number number = (Number)t.get(i);
                    matrix[i] = number.floatValue();
                }

                Matrix m = ParserUtils.floatArray2Matrix(matrix);
                action.setRelativeTransformMatrix(m);
            }
        }

        // Both keys must be present, and -1 is passed to Utils.getValue as the fallback for each.
        if(map.containsKey(MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_W)
                && map.containsKey(MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_H)
        ){
            int w = Utils.getValue(map, MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_W, Integer.class, -1);
            int h = Utils.getValue(map, MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_H, Integer.class, -1);

            action.setOriginDrawerSize(new Size(w,h));
        }

        // Runs last so it sees the graphics, matrix and size taken from the map.
        action.makeAbsoluteTransformMatrix();

        return action;
    }

    @Override
    public MSAction loadChildToAction4Remote(Map<String, Object> map, MSPage msPage) {
        return loadChildToAction(map, msPage);
    }
}
