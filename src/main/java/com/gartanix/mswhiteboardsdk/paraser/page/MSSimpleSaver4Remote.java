/*
 * Packs whiteboard state into string-keyed maps for remote use, reusing the action, graphic and
 * background saver tables that MSSimplePageSaver fills. One method bundles a single action and its
 * graphic with a timestamp and page id, one reports the drawing surface size, and one lists every
 * page with its memory figures and background. Objects whose type has no registered saver are left
 * out instead of causing a failure.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.MSWhiteboard;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgSaver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSSimpleSaver4Remote extends MSSimplePageSaver {

    private static final String TAG = "MSSimpleSaver4Remote";

    public MSSimpleSaver4Remote(MSSaverContext saverContext) {
        super(saverContext);
    }


    // 远程操作时，保存action及其graphic
    public Map<String, Object> saveAction4Remote(MSAction msAction, long ts) {
        // Keys are added only when there is data: "a" needs a non-null, OK action whose type is
        // registered, and "g" is checked separately below, so a result can hold "g" without "a",
        // or neither, but both "ts" and "a_cp_id" are always added.
        Map<String, Object> resMap = new HashMap<String, Object>();
        if (msAction != null && msAction.isOKAction()) {
            if (actionManagerSaver.getActionSaverMap().containsKey(msAction.getType())) {
                MSActionSaver actionSaver = actionManagerSaver.getActionSaverMap().get(msAction.getType());
                Map<String, Object> actResMap = actionSaver.save4Remote(msAction);
                resMap.put("a", actResMap);
            }
        }

        MSGraphic msG = msAction.getGraphic4Remote();
        if(msG == null) {
            Log.e(TAG, "action - >" + msAction.getId()+ " 里获取的graphic是空");
        }
        // The graphic is saved only when it exists, is OK, is not released and its type has a
        // saver; a null graphic is logged but does not stop the method.
        if (msG != null && msG.isGrapicOK() && !msG.isReleased()) {
            if (graphicSaverMap.containsKey(msG.getType())) {
                Map<String, Object> gResMap = graphicSaverMap.get(msG.getType()).save4Remote(msG);
                resMap.put("g", gResMap);
            }
        }
        // ts is the caller's value rather than a clock reading, and "a_cp_id" ties the entry to
        // the id of the page the action belongs to.
        resMap.put("ts", ts);

        resMap.put("a_cp_id", msAction.getPage().getId());
        return resMap;
    }

    public Map<String, Object> saveWBCanvasSize4Remote(MSWhiteboard whiteboard) {
        if (whiteboard == null) {
            Log.e(TAG, "MSWhiteboard 为空!!!");
            return null;
        }
        Map<String, Object> resMap = new HashMap<String, Object>();
        // The size comes from the GlobalDataManager singleton, not from whiteboard, which is only
        // checked for null; a null whiteboard makes the method return null, so callers must handle
        // that.
        int width = GlobalDataManager.getInstance().getDrawerWidth();
        int height = GlobalDataManager.getInstance().getDrawerHeight();
        resMap.put("ws_w", width);
        resMap.put("ws_h", height);
        return resMap;
    }

    // 保存白板业务相关状态参数，如白板当前所在页码，每页的位图内存和背景等
    public Map<String, Object> saveWBStatus4Remote(MSWhiteboard whiteboard) {
        if (whiteboard == null) {
            Log.e(TAG, "MSWhiteboard 为空!!!");
            return null;
        }
        Map<String, Object> resMap = new HashMap<String, Object>();

        // "pd" lists pages in getPages() order, so entry i describes the page at index i, the same
        // index scheme as "cp".
        resMap.put("cp", whiteboard.getPageManager().getActivePageIndex());
        List<MSPage> pageList = whiteboard.getPageManager().getPages();
        ArrayList<HashMap<String, Object>> pageData = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < pageList.size(); i++) {
            MSPage page = pageList.get(i);
            HashMap<String, Object> pd = new HashMap<String, Object>();
            pd.put("id", page.getId());
            pd.put("bmmem", page.getMaxBitmapMemSize());
            pd.put("bcmem", page.getCurrentBitmapMemSize());
            MSPageBgDrawable pageBg = page.getBackground();
            // "bgt" and "bg" are written together or not at all: a page with no background, or
            // with an unregistered background type, keeps only "id", "bmmem" and "bcmem".
            if (pageBg != null) {
                int bgType = pageBg.getType();
                MSPageBgSaver pageBgSaver = pageBgSaverMap.get(bgType);
                if (pageBgSaver != null) {
                    Object bgObj = pageBgSaver.save(pageBg);
                    pd.put("bgt", bgType);
                    pd.put("bg", bgObj);
                }
            }

            pageData.add(pd);
        }
        resMap.put("pd", pageData);

        // Unlike saveAction4Remote, this timestamp is read when the map is built.
        long ts = Utils.getCurrentTS();
        resMap.put("ts", ts);
        return resMap;
    }
}
