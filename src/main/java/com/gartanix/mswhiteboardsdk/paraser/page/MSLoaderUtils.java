/*
 * Reads a saved canvas width and height from the nested canvas-size map and falls back to the
 * current drawer dimensions when either is absent.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSLoaderUtils {
    private static final String LOGTAG = "MSLoaderUtils";

    public static Size loadWBCanvasSizeData(Map<String, Object> canvas_size_data) {
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        Map<String, Object> canvas_size = Utils.getNestedMap(canvas_size_data, MSSaverKeys.CANVAS_SIZE);
        // Reads the same "ws_w" and "ws_h" keys that MSSaverUtils.saveWBCanvasSize writes.
        int preW = Utils.getValue(canvas_size, "ws_w", Integer.class, dw);
        int preH = Utils.getValue(canvas_size, "ws_h", Integer.class, dh);
        return new Size(preW, preH);
    }


}
