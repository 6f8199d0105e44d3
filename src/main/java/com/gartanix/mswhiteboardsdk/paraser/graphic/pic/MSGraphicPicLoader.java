/*
 * Rebuilds a picture graphic from a JSON map: its category, maximum width and height, URL, memory
 * size, and positions stored as fractions of the drawer. Both map-based entry points run the same
 * code. The streaming reader path only creates an empty picture and returns false for every key.
 * An optional field keeps the picture's default when its key is absent, and falls back to a fixed
 * value when the key is present but holds the wrong type. Positions are multiplied by the current
 * drawer size, mirroring the division done when saving.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.pic;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;

import java.util.Map;

public class MSGraphicPicLoader extends MSGraphicLoader {
    public MSGraphicPicLoader(MSLoaderContext context) {
        super(context);
    }

    @Override
    protected boolean dealWithChildJsonReader(JSONReader reader, String key, MSGraphic msGraphic) {
        return false;
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader reader) {
        return new MSGraphicPic();
    }

    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> graphicJson) {
        return loadChildToGraphic4Remote(graphicJson);
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> graphicJson) {
        MSGraphicPic pic = new MSGraphicPic();
        pic.setCountTowardsRuntimeLimit(false);

        int containerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int containerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        if (graphicJson.containsKey(MSGraphicPicKeys.KEY_TYPE)) {
            // A type that is present but not numeric falls back to NORMAL.
            MSPicCategory category = MSPicCategory.NORMAL;

            Object object = graphicJson.get(MSGraphicPicKeys.KEY_TYPE);
            if (object instanceof Number) {
                int type = ((Number) object).intValue();
                category = MSPicCategory.fromInt(type);
            }
            pic.setPicCategory(category);
        }

        if (graphicJson.containsKey(MSGraphicPicKeys.KEY_WIDTH)) {
            Object object = graphicJson.get(MSGraphicPicKeys.KEY_WIDTH);
            // A non-numeric width falls back to the full drawer width. Width and height are stored
            // as raw integers, not as ratios like the positions.
            int width = containerWidth;
            if (object instanceof Number) {
                width = ((Number) object).intValue();
            }
            pic.setMaxWidth(width);
        }

        if (graphicJson.containsKey(MSGraphicPicKeys.KEY_HEIGHT)) {
            Object object = graphicJson.get(MSGraphicPicKeys.KEY_HEIGHT);
            int height = containerHeight;
            if (object instanceof Number) {
                height = ((Number) object).intValue();
            }
            pic.setMaxHeight(height);
        }

        if (graphicJson.containsKey(MSGraphicPicKeys.KEY_URL)) {
            Object object = graphicJson.get(MSGraphicPicKeys.KEY_URL);
            // A non-string URL becomes the empty string rather than null.
            String url = "";
            if (object instanceof String) {
                url = (String) object;
            }
            pic.setUrl(url);
        }

        if (graphicJson.containsKey(MSGraphicPicKeys.KEY_MEM_SIZE)) {
            Object object = graphicJson.get(MSGraphicPicKeys.KEY_MEM_SIZE);
            // A non-numeric memory size becomes 0.
            int memSize = 0;
            if (object instanceof Number) {
                memSize = ((Number) object).intValue();
            }
            pic.setMemSize(memSize);
        }

        // Missing or non-numeric position keys read as 0, which places the picture at coordinate
        // 0. For example, a p_pos_x of 0.25 on a 1080-wide drawer gives x = 270.
        float posX = number(graphicJson, MSGraphicPicKeys.KEY_POS_X) * containerWidth;
        float posY = number(graphicJson, MSGraphicPicKeys.KEY_POS_Y) * containerHeight;
        float originPosX = number(graphicJson, MSGraphicPicKeys.KEY_ORIGIN_POS_X) * containerWidth;
        float originPosY = number(graphicJson, MSGraphicPicKeys.KEY_ORIGIN_POS_Y) * containerHeight;
        pic.setPos_x(posX);
        pic.setPos_y(posY);
        pic.setOrigin_pos_x(originPosX);
        pic.setOrigin_pos_y(originPosY);
        // The transformed position starts out equal to the loaded current position.
        pic.setTransformed_pos_x(posX);
        pic.setTransformed_pos_y(posY);

        return pic;
    }

    /**
     * Returns the value as a float, or 0 when the key is missing or not a number.
     */
    private static float number(Map<String, Object> json, String key) {
        Object object = json.get(key);
        return object instanceof Number ? ((Number) object).floatValue() : 0;
    }
}
