/*
 * Builds plain maps for saving. saveAction makes a remote record holding an action, its graphic, a
 * timestamp and the owning page id. saveWBCanvasSize records the current drawer size. saveWBStatus
 * records the active page index and a summary of each page with its background. Action and graphic
 * data are produced only when a saver is registered for their type in the maps passed in. Some
 * mizi grid background types are saved under the tianzige type.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.bg.TianzigeDrawable;
import com.gartanix.mswbframework.bg.WBBgType;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;
import com.gartanix.mswhiteboardsdk.paraser.action.actionmanager.MSActionManagerSaver;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicSaver;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgSaver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSSaverUtils {

    private static final String TAG = "MSSaverUtils";

    /**
     * The record always holds "ts" and "a_cp_id". It adds "a" only for an OK action with a
     * registered saver, and "g" only for a usable graphic with a registered saver.
     */
    public static Map<String, Object> saveAction(MSAction action, long timestamp, MSActionManagerSaver actionManagerSaver, HashMap<Integer, MSGraphicSaver> graphicSaverMap) {
        Map<String, Object> msAction = new HashMap<>();
        if (action != null && action.isOKAction()) {
            if (actionManagerSaver.getActionSaverMap().containsKey(action.getType())) {
                MSActionSaver actionSaver = actionManagerSaver.getActionSaverMap().get(action.getType());
                Map<String, Object> a_data = actionSaver.save4Remote(action);
                msAction.put("a", a_data);
            }
        }

        // The action must not be null, because it is called directly here and in the lines below.
        MSGraphic graphic = action.getGraphic4Remote();
        // A missing graphic is only logged, and the record is still returned without "g".
        if (graphic == null){
            Log.e(TAG, "action - >"+action.getId()+" 里获取的graphic是空");
        } else if (graphic != null && graphic.isGrapicOK() && !graphic.isReleased()) {
            if (graphicSaverMap.containsKey(graphic.getType())) {
                MSGraphicSaver graphicSaver = graphicSaverMap.get(graphic.getType());
                Map<String, Object> g_data = graphicSaver.save4Remote(graphic);
                msAction.put("g", g_data);
            }
        }
        msAction.put("ts", timestamp);
        // Stores the id of the page the action belongs to, so the action's page must be set.
        msAction.put("a_cp_id", action.getPage().getId());
        return msAction;
    }

    /**
     * Records the current drawer size under "ws_w" and "ws_h". MSLoaderUtils reads these back and
     * falls back to the drawer size when they are missing.
     */
    public static Map<String, Object> saveWBCanvasSize(){
        Map<String, Object> map = new HashMap<>();
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        map.put("ws_w", dw);
        map.put("ws_h", dh);
        Log.i(TAG,"saveWBCanvasSize 本地白板保存 查看宽高 -> w -> "+dw +" h -> "+dh);
        return map;
    }

    public static Map<String, Object> saveWBStatus(MSPageManager pageManager, Map<Integer,MSPageBgSaver> pageBgSaverMap){
        Map<String, Object> map = new HashMap<>();
        // Stores the active page index under "cp". The entries in "pd" follow the page manager's
        // list order, so the index refers into that list.
        map.put("cp", pageManager.getActivePageIndex());

        List<MSPage> pageList = pageManager.getPages();
        List<HashMap<String, Object>> pd = new ArrayList<>();
        for (int i = 0 ; i < pageList.size() ; i++){
            MSPage msPage = pageList.get(i);
            HashMap<String , Object> data = new HashMap<>();
            data.put(MSPageKeys.KEY_ID, msPage.getId());
            data.put(MSPageKeys.MAX_BITMEM, msPage.getMaxBitmapMemSize());
            data.put(MSPageKeys.CUR_BITMEM, msPage.getCurrentBitmapMemSize());

            MSPageBgDrawable bgDrawable = msPage.getBackground();
            if (bgDrawable != null) {
                int type = bgDrawable.getType();
                // Both mizi grid types are saved as the tianzige type with a new TianzigeDrawable.
                // The status therefore never records those two types, and the page's own drawable
                // is not passed to the saver.
                if(type == WBBgType.MIZI_BOX_GRID_TYPE || type == WBBgType.MIZI_GRID_TYPE){
                    type = WBBgType.TIANZHI_TYPE;
                    bgDrawable  = new TianzigeDrawable();
                }

                MSPageBgSaver bgSaver = pageBgSaverMap.get(type);
                // When no saver exists for the possibly remapped type, both background keys are
                // omitted for that page.
                if (bgSaver != null) {
                    data.put(MSPageKeys.KEY_BGTYPE, type);
                    Map bgData = bgSaver.save(bgDrawable);
                    Log.i(TAG, "打印一下 -> "+bgData);
                    // If the saver returns null, the entry keeps the background type without any
                    // background data.
                    if(bgData != null)
                        data.put(MSPageKeys.KEY_BG, bgData);
                }
            }
            pd.add(data);
        }
        map.put("pd", pd);
        // The timestamp is taken when the status is built, not when the pages last changed.
        long ts = Utils.getCurrentTS();
        map.put("ts", ts);
        return map;
    }
}
