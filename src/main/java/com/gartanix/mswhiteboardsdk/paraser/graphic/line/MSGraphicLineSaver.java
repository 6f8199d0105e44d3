/*
 * Writes a straight line into the given map, turning its two screen points into fractions of the
 * current drawer size. The line loader's remote path multiplies those fractions by the drawer
 * size, so the line can be scaled back on any drawer. It also stores the color, the unscaled
 * stroke size and the line's type.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.line;

import android.graphics.PointF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.ArrayList;
import java.util.Map;

public class MSGraphicLineSaver extends MSGraphicSaver {

    public MSGraphicLineSaver(MSSaverContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic graphic) {
        // Any other graphic type yields null and leaves the map untouched.
        if (!(graphic instanceof MSGraphicLine)) {
            return null;
        }
        MSGraphicLine line = (MSGraphicLine) graphic;
        int ratioWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int ratioHeight = GlobalDataManager.getInstance().getDrawerHeight();
        map.put(MSGraphicLineKeys.KEY_COLOR, ParserUtils.color2Hex(line.getStrokeColor()));
        // The origin size is written rather than the drawn size, because that is the value the
        // remote loader rescales.
        map.put(MSGraphicLineKeys.KEY_SIZE, line.getStrokeSizeOrigin());
        ArrayList startPList = new ArrayList<Float>();
        PointF startP = line.getPoint(0);
        // Dividing by the drawer size gives a fraction: x = 540 on a 1080-wide drawer is saved as
        // 0.5.
        startPList.add(Float.valueOf(startP.x) / ratioWidth);
        startPList.add(Float.valueOf(startP.y) / ratioHeight);
        map.put(MSGraphicLineKeys.KEY_STARTP, startPList);

        ArrayList endPList = new ArrayList<Float>();
        // The end point is index 1 of the path, converted the same way as the start point.
        PointF endP = line.getPoint(1);
        endPList.add(Float.valueOf(endP.x) / ratioWidth);
        endPList.add(Float.valueOf(endP.y) / ratioHeight);
        map.put(MSGraphicLineKeys.KEY_ENDP, endPList);

        // The line's type is written as getType returns it, under the key that the streaming
        // loader reads and only logs.
        map.put(MSGraphicLineKeys.KEY_TYPE, line.getType());
        return map;
    }
}
