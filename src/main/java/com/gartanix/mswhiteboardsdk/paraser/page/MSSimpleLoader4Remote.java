/*
 * Rebuilds and updates whiteboard pages from server messages. A status snapshot with keys "ts",
 * "cp" and "pd" lists the pages, their order, their backgrounds and the current page. A history
 * list holds timestamped entries, each with an action map "a", an optional graphic map "g", a "ts"
 * and the target page id "a_cp_id". loadDataFromServer throws away the held MSPageManager and
 * builds a new one from a snapshot plus the full history, while loadIncrementDataFromServer merges
 * a snapshot into a caller's manager with loadDataForWBStatus and then replays each entry through
 * loadDataForAsync. Pages, action loaders and graphic loaders all come from this same object,
 * reached through msPageManagerLoader, and wbStatusUpdatedTime is shared by both snapshot paths so
 * stale snapshots are not rebuilt.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.action.MSActionRedo4Remote;
import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.action.MSActionUndo4Remote;
import com.gartanix.mswbframework.bg.AbsBgDrawable;
import com.gartanix.mswbframework.bg.DotDrawable;
import com.gartanix.mswbframework.graphic.MSAutoUpdateColorInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository;
import com.gartanix.mswhiteboardsdk.extension.MSPageExtKt;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.pagemanager.MSPageManagerLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Inherits loaderContext and the pageBgLoader lookup from MSSimplePageLoader, and also serves as
 * the page loader of its own MSPageManagerLoader.
 */
public class MSSimpleLoader4Remote extends MSSimplePageLoader {

    private static final String TAG = "MSSimpleLoader4Remote";
    /**
     * Its page loader is set to this object in the constructor, so every getPageLoader() call
     * below comes back here to load pages and to find action and graphic loaders.
     */
    MSPageManagerLoader msPageManagerLoader;
    /**
     * Manager built and filled by loadDataFromServer; the other load methods work on the manager
     * passed to them instead.
     */
    public MSPageManager msPageManager;
    /**
     * Timestamp of the last snapshot that was applied. It starts at -1 so that the first snapshot
     * passes the check even when it has no "ts", which is read as 0.
     */
    private long wbStatusUpdatedTime = -1L;


    /**
     * Handed to the background extension so that bitmap backgrounds can be fetched by their
     * download URL.
     */
    private WhiteboardRepository whiteboardRepository = new WhiteboardRepository();
    /**
     * The manager loader is created only after super has set loaderContext, and is then linked
     * back to this loader. The held manager starts empty.
     */
    public MSSimpleLoader4Remote(MSLoaderContext msLoaderContext) {
        super(msLoaderContext);
        this.msPageManagerLoader = new MSPageManagerLoader(loaderContext);
        this.msPageManagerLoader.setPageLoader(this);
        msPageManager = new MSPageManager();
    }

    /**
     * data 字典
     *   - ts
     *   - cp
     *   - pd // [{} {}]
     *
     * @param data wb_status
     * @param fpagemanager 要更新的页面管理器
     */
    public void loadDataForWBStatus(Map<String, Object> data, MSPageManager fpagemanager) {
        // An absent or empty snapshot counts as a first load, and then the current page falls back
        // to 0.
        boolean firstLoad = data == null || data.isEmpty();
        long ts = Utils.getValue(data, "ts", Long.class, 0L);
        // Only strictly newer snapshots pass. Example: after a snapshot with ts 100 is applied,
        // one with ts 100 or 90 returns here and changes nothing, while one with ts 101 goes on.
        if (ts <= wbStatusUpdatedTime) {
            Log.i(TAG, "loadDataForWBStatus 中 ，新获取的指令时间戳小于或者等于了最新的时间戳，说明是之前的指令被拉回来了");
            return;
        }

        // The timestamp is recorded before any page is touched, so the same snapshot cannot be
        // applied a second time.
        wbStatusUpdatedTime = ts;
        ArrayList<Map<String, Object>> pd = Utils.getValue(data, "pd", ArrayList.class, null);
        List<MSPage> fpages = fpagemanager.getPages();
        // Only a non-empty page list changes pages. Without one, the existing pages are kept and
        // only an empty manager gets a generated page.
        if (pd != null && !pd.isEmpty()) {
            // Builds the server order of page ids and a lookup from each id to that page's data;
            // entries without an "id" are ignored. If two entries share an id, the later data wins
            // in the map, but the id appears twice in the order list.
            List<String> pageIdList = new ArrayList<>();
            Map<String, Map<String, Object>> pageId2Data = new HashMap<>();
            for (Map<String, Object> fp: pd) {
                String id = Utils.getValue(fp, "id", String.class, null);
                if (id != null) {
                    pageIdList.add(id);
                    pageId2Data.put(id, fp);
                }
            }

            // Drops each local page whose id is not in the server list.
            Iterator<MSPage> itr = fpages.iterator();
            while (itr.hasNext()) {
                MSPage fpage = itr.next();
                if (!pageIdList.contains(fpage.getId())) {
                    // 页面已经不存在，应该删除
                    int fi = fpages.indexOf(fpage);
                    if (fi >= 0 && fi < fpages.size()) {
                        fpages.remove(fi);
                    }
                }
            }

            // With no pages left, the active index is set to -1 so that it does not point at a
            // removed page.
            if (fpages.size() == 0) {
                fpagemanager.setActivePageIndex(-1);
            }

            // 更新页面顺序 && 加载新的页面
            int index = 0;
            for (String p: pageIdList) {
                MSPage fpage = fpagemanager.getPageById(p);
                if (fpage == null) {
                    // 新的页面，应该添加进去
                    fpage = msPageManagerLoader.getPageLoader().load(pageId2Data.get(p));
                    fpagemanager.addPageAt(fpage, index); // 这里设置为index，按照顺序添加进去
                    fpage.getActionManager().setDelegate(fpagemanager); // 设置这里的delegate
                } else {
                    Map<String, Object> fp = pageId2Data.get(p);
                    // The background is compared only when the entry has a background type "bgt",
                    // which selects the background loader. An unknown type or a failed load leaves
                    // the page's background unchanged.
                    if (fp.containsKey("id") && fp.containsKey("bgt")) {
                        int bgt = (int) fp.get("bgt");
                        MSPageBgLoader pageBgLoader = this.pageBgLoader.get(bgt);
                        if(pageBgLoader!=null) {
                            MSPageBgDrawable loadBg = pageBgLoader.load((Map) fp.get("bg"));
                            if (loadBg != null) {
                                // When the type differs, bitmap backgrounds go through
                                // setUrl4Background with the download URL and background colour,
                                // and its callback only logs. Other kinds replace the background
                                // directly.
                                if (fpage.getBackground().getType() != loadBg.getType()) {
                                    if (loadBg instanceof MSPagePathBitmapDrawable) {
                                        MSPagePathBitmapDrawable bmpBg = (MSPagePathBitmapDrawable) loadBg;
                                        MSPageExtKt.setUrl4Background(fpage, bmpBg.getDownloadUrlString(), whiteboardRepository, loaderContext.getContext(), bmpBg.getBgColor(), () -> {
                                            Log.i(TAG, "背景设置成功！执行了 Java 的回调 没有做任何事。");
                                            return null;
                                        });
                                    } else {
                                        fpage.setBackground(loadBg);
                                    }
                                } else {
                                    // When the type is the same, a bitmap background is set again
                                    // from the URL every time. Dot and line backgrounds are
                                    // replaced only when a colour differs, so an unchanged
                                    // snapshot keeps the existing drawable.
                                    if (fpage.getBackground() instanceof MSPagePathBitmapDrawable) {
                                        MSPagePathBitmapDrawable bmpBg = (MSPagePathBitmapDrawable) loadBg;
                                        MSPageExtKt.setUrl4Background(fpage, bmpBg.getDownloadUrlString(), whiteboardRepository, loaderContext.getContext(), bmpBg.getBgColor(), () -> {
                                            Log.i(TAG, "背景设置成功！执行了 Java 的回调 没有做任何事。");
                                            return null;
                                        });
                                    } else if (fpage.getBackground() instanceof DotDrawable) {
                                        DotDrawable fpb = (DotDrawable) (fpage.getBackground());
                                        DotDrawable lb = (DotDrawable) (loadBg);
                                        if (fpb.getBgColor() != lb.getBgColor()
                                                || fpb.getDotColor() != lb.getDotColor()) {
                                            fpage.setBackground(loadBg);
                                        }
                                    } else {
                                        // Any other background kind is treated as AbsBgDrawable
                                        // and compared by its background and line colours.
                                        AbsBgDrawable fpb = (AbsBgDrawable) fpage.getBackground();
                                        AbsBgDrawable lb = (AbsBgDrawable) loadBg;
                                        if (fpb.getBgColor() != lb.getBgColor()
                                                || fpb.getLineColor() != lb.getLineColor()) {
                                            fpage.setBackground(loadBg);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An existing page is moved to its server position by removing it and
                    // re-adding it at index; a page already in place is left alone.
                    int oldIndex = fpages.indexOf(fpage);
                    if(oldIndex != index){
                        fpages.remove(oldIndex);
                        fpagemanager.addPageAt(fpage,index);
                    }
                }

                index += 1;
            }

            // The current page comes from "cp" and defaults to 0 when the key is missing.
            int cp;
            if(!firstLoad) {
                cp = Utils.getValue(data, "cp", Integer.class, 0);
            }else {
                cp = 0;
            }

            fpagemanager.selectPage(cp);
        } else {
            // With no page list, only an empty manager gets a generated page, so the board is not
            // left with nothing to show.
            if (fpages.isEmpty()) {
                MSPage page = fpagemanager.generatePage();
                fpagemanager.addPage(page);
            }
        }
    }


    /**
     * 加载白板页面尺寸
     * @param data 白板消息
     * @return width 和 height Size
     */
    public Size loadWBCanvasSizeData(Map<String, Object> data) {
        // Width and height come from "ws_w" and "ws_h", and each falls back separately to the
        // drawer size held by GlobalDataManager. Example: with a 1920x1080 drawer and a message
        // holding only ws_w 1280, the result is 1280x1080.
        int in_width = GlobalDataManager.getInstance().getDrawerWidth();
        int in_height = GlobalDataManager.getInstance().getDrawerHeight();
        int width = Utils.getValue(data, "ws_w", Integer.class, in_width);
        int height = Utils.getValue(data, "ws_h", Integer.class, in_height);
        return new Size(width, height);
    }

    /**
     * The canvas size type is read from "type" and is 0 when absent.
     */
    public int loadWBCanvasSizeType(Map<String, Object> data) {
        return Utils.getValue(data, "type", Integer.class, 0);
    }


    /**
     * Applies one entry to the page named by "a_cp_id" in the given manager. With isSync false, as
     * in the increment replay, undo and redo also update their target action and nothing runs
     * through async. With isSync true, actions that pass the checks below are executed with
     * async(null).
     */
    public void loadDataForAsync(Map<String, Object> timestamp_action, MSPageManager fpagemanager, Boolean isSync) {
        Map<String, Object> actionMap = Utils.getValue(timestamp_action, "a", Map.class, null);
        Map<String, Object> graphicMap = Utils.getValue(timestamp_action, "g", Map.class, null);

        if (actionMap == null) {
            Log.e(TAG, "loadDataForAsync 没有actionMap");
            return;
        }
        // Loaders are chosen by the "type" of each map, -1 when missing. Without an action loader
        // the whole entry is ignored, while a missing graphic loader only means no graphic is
        // added.
        Integer atype = Utils.getValue(actionMap, "type", Integer.class, -1);
        MSActionLoader actionLoader = msPageManagerLoader.getPageLoader().getActionManagerLoader().getActionLoader(atype);
        Integer type = Utils.getValue(graphicMap, "type", Integer.class, -1);
        MSGraphicLoader graphicLoader = msPageManagerLoader.getPageLoader().getGraphicLoader(type);

        if (actionLoader != null) {
            long ts = Utils.getValue(timestamp_action, "ts", Long.class, -1L);
            MSGraphic fgraphic = null;
            // An entry without a page id, or one naming a page this manager does not have, is
            // dropped before anything is added.
            String pageId = (String) timestamp_action.get("a_cp_id");
            if (pageId == null || pageId.isEmpty()) {
                Log.e(TAG, "loadDataForAsync 这里解析action获取不到pageid");
                return;
            }

            MSPage fpage = fpagemanager.getPageById(pageId);
            if (fpage == null) {
                Log.e(TAG, "loadDataForAsync 历史数据中，没有查找到这个pageid -> " + pageId);
                return;
            }
            // The graphic is added to the page before the action is loaded from the same entry.
            // Graphics that qualify for the auto colour set then get their colour updated for this
            // page.
            if (graphicLoader != null) {
                fgraphic = graphicLoader.load4Remote(graphicMap);
                if (fgraphic == null) {
                    Log.e(TAG, "loadDataForAsync fgraphic 创建失败了");
                } else {
                    fpage.getGraphicManager().addGraphic(fgraphic);
                    if (fpage.getGraphicManager().canBeAdd2AutoUpdateColorSet(fgraphic)) {
                        MSAutoUpdateColorInterface shouldUpdateGraphic = (MSAutoUpdateColorInterface) fgraphic;
                        fpage.getGraphicManager().updateAutoColorGraphic(shouldUpdateGraphic, fpage);
                    }
                }
            }

            MSAction faction;
            faction = actionLoader.load4Remote(fpage, actionMap);
            if (faction == null) {
                Log.e(TAG, "loadDataForAsync faction没有创建成功");
                return;
            }
            // Remote actions are marked as not cached and take the entry's timestamp (-1 if
            // missing). Their user info is shared with the graphic that came in the same entry.
            faction.getUserInfo().setCacheMsg(false);
            faction.setTimestamp(ts);
            if (fgraphic != null) fgraphic.setUserInfo(faction.getUserInfo());

            // Decides whether the action is run through async at the end. Undo and redo leave it
            // true, so with isSync they are also run through async, even though they are never
            // added to the action list.
            boolean execute = true;
            // Undo and redo name their target by id, and an entry without a target id is dropped.
            // With isSync false, the target also gets updateUndo or updateRedo, and a target id
            // that is not found ends the call there.
            if (faction.getType() == MSActionType.ACTION_UNDO) {
                MSActionUndo4Remote u4r = (MSActionUndo4Remote) faction;
                if (u4r.getUndoActionId() == null) {
                    Log.e(TAG, "undo action id为空!!! -> " + u4r.getId());
                    return;
                }
                fpage.getActionManager().undoAction(u4r.getUndoActionId());
                if (!isSync) {
                    MSAction fundoAction = fpage.getActionManager().getActionById(u4r.getUndoActionId());
                    if (fundoAction == null) {
                        return;
                    }
                    fundoAction.updateUndo();
                }
            } else if (faction.getType() == MSActionType.ACTION_REDO) {
                MSActionRedo4Remote r4r = (MSActionRedo4Remote) faction;
                if (r4r.getRedoActionId() == null) {
                    Log.e(TAG, "redo action id为空!!! -> " + r4r.getId());
                    return;
                }
                fpage.getActionManager().redoAction(r4r.getRedoActionId());
                if (!isSync) {
                    MSAction fredoAction = fpage.getActionManager().getActionById(r4r.getRedoActionId());
                    if (fredoAction == null) {
                        return;
                    }
                    fredoAction.updateRedo();
                }
            } else if (faction.getType() == MSActionType.ACTION_RECTERASURE) {
                MSActionRectErasure rectErasure = (MSActionRectErasure) faction;
                if (!rectErasure.getCreateGraphics().isEmpty() || !rectErasure.getDeleteGraphics().isEmpty()) {
                    execute = fpage.getActionManager().addActionIfAbsent(faction);
                } else {
                    execute = false;
                }
            } else {
                // The action is executed only when addActionIfAbsent reports it as added.
                execute = fpage.getActionManager().addActionIfAbsent(faction);
            }

            if (isSync && execute) {
                faction.async(null);
            }
        }
    }

    /**
     * 加载增量消息（断线重连后），
     * @param data wb_status
     * @param timestamp_actions List<[{}, {}]>
     */
    public void loadIncrementDataFromServer(Map<String, Object> data,
                                            List<Map<String, Object>> timestamp_actions,
                                            MSPageManager fpagemanager) {
        // The snapshot is applied to the caller's manager first, so pages named by the entries
        // exist before the entries are replayed in list order. All loading here works on
        // fpagemanager.
        Log.i(TAG, "处理增量历史消息（断线重连后）");
        if (this.msPageManager == null) {
            Log.e(TAG, "loadDataFromServer 时 fpagemanager为空，重新创建一下");
            this.msPageManager = new MSPageManager();
        }
        // This step is skipped when the snapshot's ts is not newer than the last one applied; the
        // entries are then replayed onto the existing pages.
        loadDataForWBStatus(data, fpagemanager);

        // Entries are replayed with isSync false, so actions are recorded and undo or redo targets
        // are updated, but nothing is executed through async.
        for (Map<String, Object> timestamp_action : timestamp_actions) {
            loadDataForAsync(timestamp_action, fpagemanager, false);
        }
    }

    /**
     * 加载历史白板数据到内存中（原始数据）
     * @param data wb_status
     * @param timestamp_actions List<[{}, {}]>
     */
    public void loadDataFromServer(Map<String, Object> data,
                                   List<Map<String, Object>> timestamp_actions) {
        // Full rebuild: any previous manager is released and replaced before loading starts, so
        // pages from an earlier load are not mixed in.
        Log.i(TAG, "loadDataFromServer 打印一下历史 status -> " + data);
        if (msPageManager != null) {
            // 先清空所有旧的数据
            msPageManager.release();
        } else {
            Log.e(TAG, "loadDataFromServer 时 fpagemanager为空，重新创建一下");
        }
        msPageManager = new MSPageManager();

        // An empty or absent snapshot marks a new board. One page is generated, the current page
        // is 0, and every entry is placed on page 0 whatever its page id.
        boolean isNewWB = data == null || data.isEmpty();

        long ts = Utils.getValue(data, "ts", Long.class, 0L);
        // Pages are built only from a snapshot not older than the last applied one. Otherwise the new
        // manager gets no pages here, and actions whose page is not found are skipped.
        if (ts >= wbStatusUpdatedTime) {
            // wb_status中，先补齐页面信息，后续的数据来了后，可以创建页面从而添加元素
            ArrayList<Map<String, Object>> pd = Utils.getValue(data, "pd", ArrayList.class, null);
            // Pages are created in the order of the snapshot's list, each with the new manager as
            // its action manager's delegate.
            if (pd != null && !pd.isEmpty()) {
                for (Map<String, Object> fp: pd) {
                    MSPage fpage = msPageManagerLoader.getPageLoader().load(fp);
                    fpage.getActionManager().setDelegate(msPageManager);
                    msPageManager.addPage(fpage);
                }
            } else {
                MSPage fpage = msPageManager.generatePage();
                msPageManager.addPage(fpage);
            }
            wbStatusUpdatedTime = ts;
        } else {
            Log.i(TAG, "loadDataFromServer 中 ，新获取的指令时间戳小于或者等于了最新的时间戳，说明是之前的指令被拉回来了");
        }

        // The current page comes from "cp", or is 0 when missing or on a new board. It is selected
        // before any entry is replayed.
        int cp;
        if (!isNewWB) {
            cp = Utils.getValue(data, "cp", Integer.class, 0);
        } else {
            cp = 0;
        }

        msPageManager.selectPage(cp);

        // action中，依次解析元素数据、action对应的具体对象，并添加到对应的page中取
        for (Map<String, Object> timestamp_action: timestamp_actions) {
            Map<String, Object> actionMap = Utils.getValue(timestamp_action, "a", Map.class, null);
            Map<String, Object> graphicMap = Utils.getValue(timestamp_action, "g", Map.class, null);

            if (actionMap == null) {
                Log.e(TAG, "loadDataFromServer 没有actionMap");
                continue;
            }
            Integer atype = Utils.getValue(actionMap, "type", Integer.class, -1);
            MSActionLoader actionLoader = msPageManagerLoader.getPageLoader().getActionManagerLoader().getActionLoader(atype);
            Integer type = Utils.getValue(graphicMap, "type", Integer.class, -1);
            MSGraphicLoader graphicLoader = msPageManagerLoader.getPageLoader().getGraphicLoader(type);
            if (actionLoader != null) {
                long ts_ = Utils.getValue(timestamp_action, "ts", Long.class, -1L);
                MSGraphic fgraphic = null;
                String pageId = (String) timestamp_action.get("a_cp_id");
                if (pageId == null || pageId.isEmpty()) {
                    Log.e(TAG, "loadDataFromServer 这里解析action获取不到pageid");
                    continue;
                }

                // On a new board every entry goes to the first page; otherwise the page is looked
                // up by "a_cp_id", and the entry is skipped if that page is missing.
                MSPage fpage;
                if(isNewWB) {
                    fpage = msPageManager.getPage(0);
                }else{
                    fpage = msPageManager.getPageById(pageId);
                }
                if (fpage == null) {
                    Log.e(TAG, "loadDataFromServer 历史数据中，没有查找到这个pageid -> " + pageId);
                    continue;
                }
                if (graphicLoader != null) {
                    fgraphic = graphicLoader.load4Remote(graphicMap);
                    if (fgraphic == null) {
                        Log.e(TAG, "loadDataFromServer fgraphic 创建失败了");
                    } else {
                        fpage.getGraphicManager().addGraphic(fgraphic);
                        if (fpage.getGraphicManager().canBeAdd2AutoUpdateColorSet(fgraphic)) {
                            MSAutoUpdateColorInterface shouldUpdateGraphic = (MSAutoUpdateColorInterface) fgraphic;
                            fpage.getGraphicManager().updateAutoColorGraphic(shouldUpdateGraphic, fpage);
                        }
                    }
                }

                MSAction faction = actionLoader.load4Remote(fpage, actionMap);
                if (faction == null) {
                    Log.e(TAG, "这个action 加载失败");
                    continue;
                }
                faction.setTimestamp(ts_);
                if (faction == null) {
                    Log.e(TAG, "loadDataFromServer faction没有创建成功");
                    continue;
                } else {
                    if (fgraphic != null) fgraphic.setUserInfo(faction.getUserInfo());
                }

                // Undo and redo are applied to their target right away and the target is updated,
                // without the undo or redo itself being recorded. A missing target is only logged.
                if (faction.getType() == MSActionType.ACTION_UNDO) {
                    MSActionUndo4Remote u4r = (MSActionUndo4Remote) faction;
                    if (u4r.getUndoActionId() == null) {
                        Log.e(TAG, "undo action id为空!!! -> " + u4r.getId());
                        continue;
                    }
                    fpage.getActionManager().undoAction(u4r.getUndoActionId());
                    MSAction fundoAction = fpage.getActionManager().getActionById(u4r.getUndoActionId());
                    if (fundoAction != null) {
                        fundoAction.updateUndo();
                    } else {
                        Log.e(TAG, "undo action 为空!!! -> " + u4r.getId());
                    }
                } else if (faction.getType() == MSActionType.ACTION_REDO) {
                    MSActionRedo4Remote r4r = (MSActionRedo4Remote) faction;
                    if (r4r.getRedoActionId() == null) {
                        Log.e(TAG, "redo action id为空!!! -> " + r4r.getId());
                        continue;
                    }
                    fpage.getActionManager().redoAction(r4r.getRedoActionId());
                    MSAction fredoAction = fpage.getActionManager().getActionById(r4r.getRedoActionId());
                    if (fredoAction != null) {
                        fredoAction.updateRedo();
                    } else {
                        Log.e(TAG, "redo action 为空!!! -> " + r4r.getId());
                    }
                } else {
                    // Delete and modify actions get updateEnd, and transforms get transform4Async,
                    // before being recorded. Every non-undo/redo action is then added with
                    // addAction rather than addActionIfAbsent, and none is run through async.
                    if (faction.getType() == MSActionType.ACTION_DELETE
                            || faction.getType() == MSActionType.ACTION_MODIFYGRAPHIC) {
                        faction.updateEnd();
                    }
                    if (faction.getType() == MSActionType.ACTION_TRANSFORMGRAPHIC) {
                        MSActionTransformGraphic transform = (MSActionTransformGraphic) faction;
                        transform.transform4Async();
                    }
                    fpage.getActionManager().addAction(faction);
                }
            }
        }
    }
}
