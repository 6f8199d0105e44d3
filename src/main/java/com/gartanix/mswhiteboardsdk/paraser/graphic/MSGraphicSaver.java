/*
 * Turns an MSGraphic into a flat key/value record. save writes the record as one text line to the
 * saver context's output stream. save4Remote only returns the map, and it adds the name label
 * point as a fraction of the current drawer size plus the graphic's origin drawer size. Both
 * methods fill the shared fields first and then let the subclass add its own through
 * saveChildToString.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic;

import com.alibaba.fastjson.JSON;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MSGraphicSaver {
    protected MSSaverContext saverContext;
    public MSGraphicSaver(MSSaverContext saverContext1) {
        saverContext = saverContext1;
    }

    public Map<String, Object> save(MSGraphic graphic) {
        Map<String, Object> gMap = new HashMap<>();
        gMap.put(MSGraphicKeys.KEY_ID, graphic.getId());
        if (graphic.getTransformMatrix() != null) {
            gMap.put(MSGraphicKeys.KEY_TRANSFORM, ParserUtils.matrixToFloatArray(graphic.getTransformMatrix()));
        }
        gMap.put(MSGraphicKeys.KEY_TYPE, graphic.getType());
        int available = 0;
        if (graphic.isAvailable()) {
            available = 1;
        }
        gMap.put(MSGraphicKeys.KEY_AVALIBLE, available);
        gMap.put(MSGraphicKeys.KEY_PROPS, graphic.getProps());
        // The subclass writes into gMap; save returns whatever map the subclass hands back, while
        // the written line always uses gMap.
        Map<String, Object> map = saveChildToString(gMap, graphic);

        String aes = JSON.toJSONString(gMap);
        // One line per graphic: the literal g:, the type, a colon, then the JSON, ending with a
        // newline.
        String result = "g:" + graphic.getType() + ":" + aes + "\n";
        try {
            // getBytes encodes with the platform default charset.
            saverContext.getOutputStream().write(result.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // A write failure is rethrown unchecked, so save never returns normally after a failed
            // write.
            throw new RuntimeException(e);
        }
        return map;
    }

    public abstract Map<String, Object> saveChildToString(Map<String, Object> map, MSGraphic graphic);

    public Map<String, Object> save4Remote(MSGraphic graphic) {
        Map<String, Object> gMap = new HashMap<>();
        gMap.put(MSGraphicKeys.KEY_ID, graphic.getId());
        if (graphic.getTransformMatrix() != null) {
            gMap.put(MSGraphicKeys.KEY_TRANSFORM, ParserUtils.matrixToFloatArray(graphic.getTransformMatrix()));
        }
        gMap.put(MSGraphicKeys.KEY_TYPE, graphic.getType());
        int available = 0;
        if (graphic.isAvailable()) {
            available = 1;
        }
        gMap.put(MSGraphicKeys.KEY_AVALIBLE, available);
        gMap.put(MSGraphicKeys.KEY_PROPS, graphic.getProps());

        // save the namelabel start point
        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();
        // Dividing by the drawer size stores a fraction, which load4Remote multiplies back; for
        // example, x = 200 on an 800-wide drawer is stored as 0.25.
        gMap.put(MSGraphicKeys.KEY_NAMELABELPOINTF_X, graphic.getNameLabelStartPointF().x/w);
        gMap.put(MSGraphicKeys.KEY_NAMELABELPOINTF_Y, graphic.getNameLabelStartPointF().y/h);

        // save current drawer size
        gMap.put(MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_W, graphic.getOriginDrawerSize().getWidth());
        gMap.put(MSGraphicKeys.KEY_ORIGINDRAWER_SIZE_H, graphic.getOriginDrawerSize().getHeight());

        // Unlike in save, the subclass result replaces gMap and is the value returned.
        gMap = saveChildToString(gMap, graphic);

        return gMap;
    }

}
