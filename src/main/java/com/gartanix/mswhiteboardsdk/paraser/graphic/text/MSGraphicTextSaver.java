/*
 * Writes a text graphic into a map as the inverse of the remote text loader. It stores the text
 * and hex colour, divides font size and position by the current drawer size, and then writes the
 * graphic's type under "pt". Non-text graphics get null; otherwise the same map passed in is
 * returned filled.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.text;

import android.util.Log;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

/**
 * 白板图形文字保存
 */
public class MSGraphicTextSaver extends MSGraphicSaver {

    public MSGraphicTextSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> paramMap, MSGraphic msGraphic) {
        if (!(msGraphic instanceof MSGraphicText)) {
            return null;
        }
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        MSGraphicText msGraphicText = (MSGraphicText) msGraphic;
        paramMap.put(MSGraphicTextKeys.KEY_TEXT, msGraphicText.getText());
        paramMap.put(MSGraphicTextKeys.KEY_COLOR, ParserUtils.color2Hex(msGraphicText.getTextColor()));
        // Pixel size is divided by drawer height; for example, 50 at height 1000 stores 0.05. A
        // zero height gives Infinity or NaN, since float division does not throw.
        float fontSize = msGraphicText.getTextSize() / drawerHeight;
        paramMap.put(MSGraphicTextKeys.KEY_FONTSIZE, fontSize);
        float xPosition = msGraphicText.getTextPosition().x;
        // Adds 2 pixels to y before normalising; for example, y 98 at height 1000 stores 0.1.
        float yPosition = msGraphicText.getTextPosition().y + 2;
        Log.i("MSGraphicTextSaver", " " +
                " -> " + xPosition + " y -> " + yPosition);
        float ratio_x = 0;
        float ratio_y = 0;
        // A zero coordinate is stored as 0 without dividing.
        if (xPosition != 0) {
            ratio_x = xPosition / drawerWidth;
        }
        if (yPosition != 0) {
            ratio_y = yPosition / drawerHeight;
        }
        paramMap.put(MSGraphicTextKeys.KEY_POSITION_X, ratio_x);
        paramMap.put(MSGraphicTextKeys.KEY_POSITION_Y, ratio_y);
        Log.i("MSGraphicTextSaver", " ratio_x -> " + ratio_x + " ratio_y -> " + ratio_y + " paramMap -> " + paramMap);


        paramMap.put(MSGraphicTextKeys.KEY_TYPE, msGraphicText.getType());

        return paramMap;
    }


}
