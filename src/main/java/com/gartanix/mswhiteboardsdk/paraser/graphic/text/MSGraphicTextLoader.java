/*
 * Builds text graphics for the whiteboard parser, but only the remote-map path does real work: the
 * streaming hook consumes no keys and the plain map path yields null. loadChildToGraphic4Remote
 * reads text, colour, size and position, scales size and position from drawer fractions to pixels
 * using the drawer size held by GlobalDataManager, then derives the text bounds.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.text;

import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.utils.ContentMapUtils;

import java.util.Map;

public class MSGraphicTextLoader extends MSGraphicLoader {

    public MSGraphicTextLoader(MSLoaderContext msLoaderContext) {
        super(msLoaderContext);
    }

    @Override
    protected MSGraphic createNewGraphic(JSONReader jsonReader) {
        return new MSGraphicText();
    }

    /**
     * Returns false for every key, so this subclass consumes nothing from the stream.
     */
    @Override
    protected boolean dealWithChildJsonReader(JSONReader Worker, String key, MSGraphic graphic) {
        return false;
    }

    /**
     * Returns null for every map, so text graphics cannot be built through this path.
     */
    @Override
    public MSGraphic loadChildToGraphic(Map<String, Object> paramMap) {
        return null;
    }

    @Override
    public MSGraphic loadChildToGraphic4Remote(Map<String, Object> paramMap) {
        MSGraphicText msGraphicText = new MSGraphicText();
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Text and colour are applied only when their values are Strings; other types are skipped
        // and this method leaves those fields unset.
        if (paramMap.containsKey(MSGraphicTextKeys.KEY_TEXT)) {
            Object textObj = paramMap.get(MSGraphicTextKeys.KEY_TEXT);
            if (textObj instanceof String) {
                String text = (String) textObj;
                msGraphicText.setText(text);
            }
        }

        if (paramMap.containsKey(MSGraphicTextKeys.KEY_COLOR)) {
            Object textColorObj = paramMap.get(MSGraphicTextKeys.KEY_COLOR);
            if (textColorObj instanceof String) {
                String textColorStr = (String) textColorObj;
                int textColor = ParserUtils.hex2Color(textColorStr);
                msGraphicText.setTextColor(textColor);
            }

        }

        if (paramMap.containsKey(MSGraphicTextKeys.KEY_FONTSIZE)) {

            // Font size is stored as a fraction of drawer height; for example, 0.05 with height
            // 1000 gives 50 pixels. 50F is only the fallback handed to getFloat.
            float size = ContentMapUtils.INSTANCE.getFloat(paramMap, MSGraphicTextKeys.KEY_FONTSIZE, 50F);
            msGraphicText.setTextSize(size * drawerHeight);

        }

        // Missing coordinates stay 0, while present ones scale by drawer width and height; for
        // example, x 0.25 with width 800 gives 200.
        float x = 0;
        float y = 0;
        if (paramMap.containsKey(MSGraphicTextKeys.KEY_POSITION_X)) {
            x = ContentMapUtils.INSTANCE.getFloat(paramMap, MSGraphicTextKeys.KEY_POSITION_X, 0F) * drawerWidth;
        }
        if (paramMap.containsKey(MSGraphicTextKeys.KEY_POSITION_Y)) {
            y = ContentMapUtils.INSTANCE.getFloat(paramMap, MSGraphicTextKeys.KEY_POSITION_Y, 0F) * drawerHeight;
        }
        msGraphicText.setTextPosition(x, y);
        // Bounds and the origin rect are computed only after text, size and position have all been
        // set.
        msGraphicText.calculateTextBound();
        msGraphicText.makeOriginRect4Async();
        Log.i("loadChildToGraphic4Remote", "msGraphicText -> " + msGraphicText);
        return msGraphicText;
    }
}
