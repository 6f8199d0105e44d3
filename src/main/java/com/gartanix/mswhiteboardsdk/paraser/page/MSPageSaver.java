/*
 * Writes a page to the saver context's output stream. First comes one header line: the page tag
 * followed by JSON holding the id, the memory sizes and, when a saver is registered for its type,
 * the background. Each usable graphic is then passed to the saver registered for its type, and the
 * page's action manager goes to the action manager saver last. setActionManagerSaver must be
 * called before save. The header map is returned to the caller.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.actionmanager.MSActionManagerSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgSaver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSPageSaver {
    private static String TAG = "MSPageSaver";
    protected MSSaverContext saverContext;
    protected HashMap<Integer, MSGraphicSaver> graphicSaverMap = new HashMap<>();
    protected MSActionManagerSaver actionManagerSaver;
    protected Map<Integer,MSPageBgSaver> pageBgSaverMap = new HashMap<>();
    public MSPageSaver(MSSaverContext saverContext){
        this.saverContext = saverContext;
    }

    public void addGraphicSaver(int type, MSGraphicSaver graphicSaver){
        graphicSaverMap.put(type, graphicSaver);
    }

    public MSActionManagerSaver getActionManagerSaver(){
        return actionManagerSaver;
    }

    public Map<String, Object> save(MSPage page) {
        Map<String, Object> data = new HashMap<>();
        data.put(MSPageKeys.KEY_ID, page.getId());
        data.put(MSPageKeys.MAX_BITMEM, page.getMaxBitmapMemSize());
        data.put(MSPageKeys.CUR_BITMEM, page.getCurrentBitmapMemSize());

        MSPageBgDrawable bgDrawable = page.getBackground();
        if (bgDrawable != null) {
            final int type = bgDrawable.getType();
            MSPageBgSaver bgSaver = pageBgSaverMap.get(type);
            // A background whose type has no saver is omitted, and so are both its type and data
            // keys.
            if (bgSaver != null) {
                data.put(MSPageKeys.KEY_BGTYPE, type);
                Map bgData = bgSaver.save(bgDrawable);
                data.put(MSPageKeys.KEY_BG, bgData);
            }
        }
        String json = JSON.toJSONString(data);
        // The tag marks the line as a page record, and the trailing newline separates it from the
        // records written after it. For example, an id "a1" gives a line beginning with
        // p{"id":"a1", and the remaining keys follow.
        String info = MSPageKeys.KEY_PAGETAG+json+"\n";
        try {
            saverContext.getOutputStream().write(info.getBytes());
        }catch (IOException e){
            e.printStackTrace();
            // The I/O failure is rethrown unchecked, so no graphics or actions are written after a
            // failed header.
            throw new RuntimeException(e);
        }

        List<MSGraphic> graphicList = page.getGraphicManager().getGraphics();
        Log.e(TAG, "got graphic size:::::::::::::"+graphicList.size());

        for (int index = 0; index < graphicList.size(); ++ index) {
            MSGraphic graphic = graphicList.get(index);
             // Null, not-OK and released graphics are skipped. Graphics whose type has no
             // registered saver are skipped silently.
             if (graphic != null && graphic.isGrapicOK() && !graphic.isReleased()) {
                 if (graphicSaverMap.containsKey(graphic.getType())) {
                     MSGraphicSaver graphicSaver = graphicSaverMap.get(graphic.getType());
                     graphicSaver.save(graphic);
                 }
            }
        }
        // Runs after all graphics are written, so the action data follows them in the stream.
        actionManagerSaver.save(page.getActionManager());
        // The returned map holds only the header fields, not the graphics or actions.
        return  data;
    }

    public void setActionManagerSaver(MSActionManagerSaver actionManagerSaver) {
        this.actionManagerSaver = actionManagerSaver;
    }

    public void setPageBgSaver(Map<Integer, MSPageBgSaver> pageBgSaverMap){
        this.pageBgSaverMap = pageBgSaverMap;
    }

}
