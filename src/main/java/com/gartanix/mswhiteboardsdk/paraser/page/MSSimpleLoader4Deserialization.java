/*
 * Turns one deserialized whiteboard page map into the BoardMessage list used to replay it.
 * makeMessageList reads the canvas size, the "whiteboard_status" sub-map and the "actions" list
 * from the map, and Gson-encodes each as JSON content. makeMessage wraps each content string with
 * the sender's identity, session and owner fields from the same WBUserInfo.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;
import android.util.Size;

import com.google.gson.Gson;
import com.gartanix.mars.proto.BoardMessageOuterClass;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswhiteboardsdk.paraser.MSNetLoaderContext;
import com.gartanix.mswhiteboardsdk.utils.ContentMapUtils;
import com.gartanix.mswhiteboardsdk.utils.TimeUtils;
import com.gartanix.mswhiteboardsdk.utils.Utils;
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

/**
 * @description: JSON反序列化
 */
public class MSSimpleLoader4Deserialization extends MSSimplePageLoader {
    private static final String TAG = "MSSimpleLoader4Deserialization";
    /**
     * Holds the same context object that is handed to the superclass constructor.
     */
    MSNetLoaderContext netSaverContext;

    public MSSimpleLoader4Deserialization(MSNetLoaderContext msNetLoaderContext) {
        super(msNetLoaderContext);
        this.netSaverContext = msNetLoaderContext;
    }

    /**
     * Returns null, not an empty list, when infoModel or map is null or map is empty. Otherwise
     * the list is ordered as one updateCanvasSize, then one updateWbStatus, then one
     * syncActionData per entry of "actions" in list order. For example, a page with 3 actions
     * gives 5 messages.
     */
    public List<BoardMessageOuterClass.BoardMessage> makeMessageList(WBUserInfo infoModel, HashMap map) {
        /// 基础校验
        if (infoModel == null) {
            Log.e(TAG, "infoModel 为空");
            return null;
        }
        if (map == null) {
            Log.e(TAG, "map对象为null无法解析");
            return null;
        }

        if (map.isEmpty()) {
            Log.e(TAG, "map为空无法解析");
            return null;
        }

        // 创建 Gson 实例 ,用于JSON转换
        Gson gson = new Gson();
        ArrayList<BoardMessageOuterClass.BoardMessage> boardMessageArrayList = new ArrayList<>();

        //发送画布大小
        Size canvasSize = MSLoaderUtils.loadWBCanvasSizeData(map);
        int screenW = Utils.INSTANCE.getScreenWidth();
        int screenH = Utils.INSTANCE.getScreenHeight();
        // The saved canvas width and height are passed with the current screen size, and the
        // returned pair is read as first = width, second = height before being sent as ws_w and
        // ws_h.
        Pair<Integer, Integer> resultPair = Utils.INSTANCE.fitScale(canvasSize.getWidth(),canvasSize.getHeight(),screenW,screenH);
        int targetWidth = resultPair.getFirst();
        int targetHeight = resultPair.getSecond();
        Map<String, Object> sizeMap = new HashMap<>();
        sizeMap.put("ws_w",targetWidth);
        sizeMap.put("ws_h",targetHeight);
        Log.i(TAG, "打印一下   canvasSize -> " +canvasSize +" \n  screenW -> "+screenW+  " screenH -> "+screenH+
           " targetWidth -> "+targetWidth +" targetHeight -> "+targetHeight  + " resultPair -> "+resultPair.toString() + " sizeMap -> " +sizeMap);
        String sizeContent = gson.toJson(sizeMap);
        BoardMessageOuterClass.BoardMessage sizeMessage = makeMessage(infoModel, "updateCanvasSize", sizeContent);
        boardMessageArrayList.add(sizeMessage);

        // 发送画布基础数据
        Map<String, Object> wbStatusMap = ContentMapUtils.INSTANCE.getNestedMap(map, "whiteboard_status");
        // The status sub-map is sent exactly as Gson serializes it, with no field changes.
        String statusContent = gson.toJson(wbStatusMap);
        BoardMessageOuterClass.BoardMessage statusMessage = makeMessage(infoModel, "updateWbStatus", statusContent);
        boardMessageArrayList.add(statusMessage);

        // 发送具体的 action 对象数据
        List<HashMap<String, Object>> actionLists = (List<HashMap<String, Object>>) ContentMapUtils.INSTANCE.getMapList(map, "actions");
        // 生成当前用户信息，写入每个 action
        MSUserInfo currentUserInfo = new MSUserInfo(infoModel.getMzNumber(), Utils.INSTANCE.convertRoleType(infoModel.getRoleType()), false, infoModel.getNickName());
        // Before serialization, each action's "a_u_info" entry is set to the current user's map,
        // replacing any earlier value. Every replayed action is therefore attributed to the local
        // user.
        for (HashMap<String, Object> actionMap : actionLists) {
            actionMap.put("a_u_info", currentUserInfo.toMap());
            String actionContent = gson.toJson(actionMap);
            BoardMessageOuterClass.BoardMessage actionMsg = makeMessage(infoModel, "syncActionData", actionContent);
            boardMessageArrayList.add(actionMsg);
        }
        return boardMessageArrayList;
    }

    /**
     * 创建BoardMessage
     */
    private BoardMessageOuterClass.BoardMessage makeMessage(WBUserInfo infoModel, String action, String content) {
        // A fresh timestamp is read for each message, so messages built in one call can carry
        // different timestamps.
        long currentTimestamp = TimeUtils.Companion.getEpochMilliTS();
        return BoardMessageOuterClass.BoardMessage.newBuilder()
                .setAction(action)
                .setNickName(infoModel.getNickName())
                .setNumber(infoModel.getMzNumber())
                .setSessionId(infoModel.getSessionId())
                .setOwnerNumber(infoModel.getOwnerMzNumber())
                .setContent(content)
                .setTimestamp(currentTimestamp)
                .build();
    }
}
