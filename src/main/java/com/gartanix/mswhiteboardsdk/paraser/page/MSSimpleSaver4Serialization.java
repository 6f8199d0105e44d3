/*
 * Serializes every page of a page manager into one map and writes it through FileManager to a file
 * whose Uri is returned. The synchronous serialize copies each page's existing actions into the
 * map. The callback form instead renders each page to a thumbnail without background and uploads
 * it through WhiteboardRepository, recording one picture-drawing action per successful upload. In
 * the callback form, uploadNextPage handles one page per call and calls itself again from the
 * upload callback, so pages are processed one after another and the file is written on the main
 * thread once the iterator is exhausted. Both forms write the same header entries and use the
 * saver maps inherited from MSSimplePageSaver.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.net.Uri;
import android.util.Log;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository;
import com.gartanix.mswhiteboardsdk.paraser.MSNetSaverContext;
import com.gartanix.mswhiteboardsdk.utils.FileManager;
import com.gartanix.mswhiteboardsdk.utils.IdUtils;
import com.gartanix.mswhiteboardsdk.utils.MainThread;
import com.gartanix.mswhiteboardsdk.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class MSSimpleSaver4Serialization extends MSSimplePageSaver {
    private static final String TAG = "MSSimpleSaver4Serialization";
    /**
     * Kept as the MSNetSaverContext subtype so getContext() is available for id generation, the
     * cache directory and file writing.
     */
    MSNetSaverContext netSaverContext;

    public MSSimpleSaver4Serialization(MSNetSaverContext saverContext) {
        super(saverContext);
        this.netSaverContext = saverContext;
    }

    /**
     * Returns at once and delivers the file Uri to uriCallback later; on a null manager it only
     * logs and never invokes the callback.
     */
    public void serialize(MSPageManager msPageManager, Function1<Uri, Unit> uriCallback) {
        if (msPageManager == null) {
            Log.e(TAG, "传入的 MSPageManager 为空 无法序列化 返回！");
            return;
        }

        HashMap<String, Object> saveMap = new HashMap<>();
        // This id is stored under file_number and later read back from the map as the output file
        // name.
        String uuid = IdUtils.INSTANCE.generateUniqueId(netSaverContext.getContext());
        saveMap.put("file_number", uuid);
        long ts = TimeUtils.Companion.getEpochMilliTS();
        saveMap.put("save_time", ts);

        Map<String, Object> canvasSize = MSSaverUtils.saveWBCanvasSize();
        if (canvasSize != null) {
            saveMap.put("canvas_size", canvasSize);
        }

        Map<String, Object> wbStatus = MSSaverUtils.saveWBStatus(msPageManager, pageBgSaverMap);
        if (wbStatus != null) {
            saveMap.put("whiteboard_status", wbStatus);
        }

        // Fixed render size used for every thumbnail and also set as each picture graphic's max
        // size; it does not follow canvas_size.
        int width = 1920, height = 1080;

        // Thumbnails go to a wb_snapshot folder in the app cache; mkdirs runs only when the folder
        // is missing and its result is not checked.
        File tempDir = new File(netSaverContext.getContext().getCacheDir(), "wb_snapshot");
        if (!tempDir.exists()) tempDir.mkdirs();

        List<Map<String, Object>> actionList = new ArrayList<>();

        // One repository and one iterator are shared by the whole recursive chain, and only
        // uploadNextPage advances the iterator.
        WhiteboardRepository repository = new WhiteboardRepository();
        Iterator<MSPage> iterator = msPageManager.getPages().iterator();

        // Starts the chain; with no pages it goes straight to writing a file whose actions list is
        // empty.
        uploadNextPage(iterator, width, height, tempDir, repository, actionList,
                saveMap, uriCallback);
    }

    /**
     * When the iterator is empty, writes the file on the main thread and passes the Uri to
     * uriCallback; otherwise takes the next page, thumbnails and uploads it off the main thread,
     * then recurses from the upload callback. Because the next call comes only from that callback,
     * pages never overlap, and a callback that never fires stops the save.
     */
    private void uploadNextPage(Iterator<MSPage> iterator, int width, int height,
                                File tempDir, WhiteboardRepository repository,
                                List<Map<String, Object>> actionList,
                                HashMap<String, Object> saveMap,
                                Function1<Uri, Unit> uriCallback) {

        if (!iterator.hasNext()) {
            MainThread.INSTANCE.runOnMainThread(() -> {
                // actions is added only here, after every page has been handled, so the map holds
                // the complete list.
                saveMap.put("actions", actionList);
                Uri uri = FileManager.INSTANCE.writeHashMapToFile(netSaverContext.getContext(), (String) saveMap.get("file_number"), saveMap, "wb");
                uriCallback.invoke(uri);
                return null;
            });
            return;
        }

        // The page is taken before the async hop, so the iterator is read on the calling thread
        // and the page work runs elsewhere.
        MSPage page = iterator.next();
        MainThread.INSTANCE.runOnAsync(() -> {
            generateAndUploadThumbnail(page, width, height, tempDir, repository,
                    (url, error) -> {
                        if (url != null) {
                            // Each uploaded page becomes a picture-drawing action on that page,
                            // attributed to a fixed Owner user whose ids are -1.
                            MSUserInfo msUserInfo = new MSUserInfo("-1", MSRoleType.Owner, false, "-1");
                            MSActionDrawPic msActionDrawPic = (MSActionDrawPic) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWPIC, msUserInfo);
                            MSGraphicPic msGraphicPic = (MSGraphicPic) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_PIC);
                            msGraphicPic.setMaxSize(width, height);
                            msGraphicPic.setUrl(url);
                            msGraphicPic.setPicCategory(MSPicCategory.COMPATIBLE);
                            msActionDrawPic.setGraphicPic(msGraphicPic);
                            long ts = TimeUtils.Companion.getEpochMilliTS();
                            // Each action gets its own timestamp when its upload completes, unlike
                            // the synchronous serialize, which reuses save_time for every action.
                            Map<String, Object> actionsMap = MSSaverUtils.saveAction(msActionDrawPic, ts, actionManagerSaver, graphicSaverMap);
                            actionList.add(actionsMap);
                        } else {
                            // A failed page is only logged and adds no action to the list.
                            Log.e(TAG, "页面上传失败: " + error);
                        }
                        // Recursion runs on success and failure alike, so the chain continues
                        // until the iterator is exhausted.
                        uploadNextPage(iterator, width, height, tempDir, repository,
                                actionList, saveMap, uriCallback);
                        return Unit.INSTANCE;
                    });
            return Unit.INSTANCE;                      // ← 必须返回，异步块结束
        });
    }

    /**
     * Renders the page without background at width by height into tempDir, checks that a path was
     * produced and the file exists, then uploads it. The callback receives the url and null on
     * success, or null and a message on failure; each early return calls it once.
     */
    public void generateAndUploadThumbnail(
            MSPage page, int width, int height, File tempDir,
            WhiteboardRepository repository,
            Function2<String, String, Unit> callback) {

        boolean success = page.getPageThumbnail()
                .generateThumbnailNoBg(width, height, tempDir.getAbsolutePath());

        if (!success) {
            callback.invoke(null, "生成缩略图失败");
            return;
        }

        String imagePath = page.getPageThumbnail().getNoBgUrl();
        if (imagePath == null) {
            callback.invoke(null, "生成图片路径为空");
            return;
        }

        File outFile = new File(imagePath);
        if (!outFile.exists()) {
            callback.invoke(null, "生成图片文件不存在");
            return;
        }
        repository.uploadWhiteboardPic(
                outFile, "whiteboard", "YOUR_UPLOAD_SECRET",
                (result, error) -> {
                    if (result != null) {
                        // The uploaded picture's URL is passed on; on failure the repository's
                        // error is forwarded unchanged.
                        callback.invoke(result.getUrl(), null);
                    } else {
                        callback.invoke(null, error);
                    }
                    return Unit.INSTANCE;
                });
    }

    /**
     * 读取所有页面，将数据生成一个hashMap写入到文件，返回文件Uri
     */

    public Uri serialize(MSPageManager msPageManager) {
        // The synchronous form reports a null manager by returning null instead of a Uri.
        if (msPageManager == null) {
            Log.e(TAG, "传入的 MSPageManager 为空 无法序列化 返回！");
            return null;
        }

        HashMap<String, Object> saveMap = new HashMap<String, Object>();

        //生成一个uuid
        String uuid = IdUtils.INSTANCE.generateUniqueId(netSaverContext.getContext());
        saveMap.put("file_number", uuid);
        // The same ts serves as save_time and as the timestamp passed for every action below.
        long ts = TimeUtils.Companion.getEpochMilliTS();
        saveMap.put("save_time", ts);

        Map<String, Object> canvasSize = MSSaverUtils.saveWBCanvasSize();
        if (canvasSize != null) {
            saveMap.put("canvas_size", canvasSize);
        }

        //获取白板当前状态
        Map<String, Object> wbStatus = MSSaverUtils.saveWBStatus(msPageManager, pageBgSaverMap);
        if (wbStatus != null) {
            saveMap.put("whiteboard_status", wbStatus);
        }

        // Actions are flattened into one list, ordered by page and then by action order within
        // each page.
        List<Map<String, Object>> actionList = new ArrayList<>();
        //获取所有页面
        for (MSPage msPage : msPageManager.getPages()) {
            //获取页面里的所有action
            for (MSAction msAction : msPage.getActionManager().getActions()) {
                Map<String, Object> actionsMap = MSSaverUtils.saveAction(msAction, ts, actionManagerSaver, graphicSaverMap);
                actionList.add(actionsMap);
            }
        }
        saveMap.put("actions", actionList);
        // The uuid is used as the file name as well as stored under file_number.
        return FileManager.INSTANCE.writeHashMapToFile(netSaverContext.getContext(), uuid, saveMap, "wb");
    }
}
