/*
 * Writes a pen stroke into a map under the trace keys: hex colour, the unscaled stroke size, the
 * pen's type code, and the source point list converted together with the current drawer width and
 * height. Non-trace graphics get null; otherwise the same map is returned filled.
 */
package com.gartanix.mswhiteboardsdk.paraser.graphic.trace;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;

import java.util.Map;

/**
 * 白板笔迹保存
 */
public class MSGraphicTraceSaver extends MSGraphicSaver {

    public MSGraphicTraceSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> paramMap, MSGraphic msGraphic) {
        if (!(msGraphic instanceof MSGraphicTrace)) {
            return null;
        }
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        MSGraphicTrace msGraphicTrace = (MSGraphicTrace) msGraphic;
        paramMap.put(MSGraphicTraceKeys.KEY_PENCOLOR, ParserUtils.color2Hex(msGraphicTrace.getPenColor()));
        // Stores the raw size that the remote loader keeps with setStrokeSizeOrigin, not the
        // scaled pen width.
        paramMap.put(MSGraphicTraceKeys.KEY_PENSIZE, msGraphicTrace.getStrokeSizeOrigin());
        // The loaders pass an int to setPen, so the pen's type code is written here rather than
        // the pen object.
        paramMap.put(MSGraphicTraceKeys.KEY_PENTYPE, msGraphicTrace.getPen().getType());
        paramMap.put(MSGraphicTraceKeys.KEY_PENPOINT, ParserUtils.penPoint2FloatArray(msGraphicTrace.getSourcePointList(), drawerWidth, drawerHeight));
        return paramMap;
    }

}
