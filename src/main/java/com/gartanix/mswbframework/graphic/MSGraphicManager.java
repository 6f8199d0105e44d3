/*
 * Keeps every graphic of one page in ordered lists and lets callers add, remove, look up, reorder
 * and draw them. addGraphic sorts each graphic by layer: layer 3 (name labels), layer 2 (trace
 * graphics drawn by drawTraceGraphics), or the main ordered list, where top graphics stay at the
 * end and notes go to their own list. An id set rejects duplicates and is kept in step by
 * removeGraphic and clearAll. A background thread, NameLabelChecker, starts when a layer-3 graphic
 * is added, deletes drawn labels older than three seconds, and stops once the layer-3 list is
 * empty. Picture-load events from added pictures are routed back through this class to its
 * registered listeners.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionDelete;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.bg.AbsBgDrawable;
import com.gartanix.mswbframework.bg.DefaultBgColors;
import com.gartanix.mswbframework.bg.TransparentDrawable;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBitmapBgDrawable;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 管理一个页面上的所有图形（分层存储、排序、名字标签的过期清理等）
 */
public class MSGraphicManager implements PicLoadListener
{
    private static final String TAG = "MSGraphicManager";
    /**
     * The page whose background updateAutoColorGraphics reads; the same page is handed to the
     * name-label checker.
     */
    protected MSPage page;

    /**
     * Only creates the checker; no thread runs until addGraphic receives the first layer-3
     * graphic.
     */
    public MSGraphicManager(MSPage page) {
        this.page = page;
        nameLabelChecker = new NameLabelChecker(page);
    }

    // 置顶的图形列表
    protected CopyOnWriteArrayList<MSGraphic> alwaysOnTopGraphics = new CopyOnWriteArrayList<>();
    // 不可以进行矩形擦除的图形列表
    protected CopyOnWriteArrayList<MSGraphic> canNotBeRectErasure = new CopyOnWriteArrayList<>();
    // 所有图形列表
    protected CopyOnWriteArrayList<MSGraphic> graphics = new CopyOnWriteArrayList<>();
    // 所有的便签图形列表
    protected CopyOnWriteArrayList<MSGraphic> noteGraphics = new CopyOnWriteArrayList<>();
    // 加载完图片之后更新图像回调监听
    protected CopyOnWriteArrayList<PicLoadListener> picLoadListeners = new CopyOnWriteArrayList<>();
    // 第二层
    protected CopyOnWriteArrayList<MSGraphic> secondLayerGraphics = new CopyOnWriteArrayList<>();
    // 第三层
    protected CopyOnWriteArrayList<MSGraphic> nameLabelLayerGraphics = new CopyOnWriteArrayList<>();
    // 图形ID集合，用于快速判断图形是否存在（使用线程安全的Set）
    private final Set<String> graphIdSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Entries get here only through addOperationRunningGraphics and leave through
     * removeOperationRunningGraphics or clearAll; removeGraphic does not touch this list.
     */
    protected CopyOnWriteArrayList<MSGraphic> isOperationRunningGraphics = new CopyOnWriteArrayList<>();
    protected CopyOnWriteArrayList<MSGraphic> inProgressGraphics = new CopyOnWriteArrayList<>();

    /**
     * 记录名字label和颜色的一个mapping，key是mzNumber，value是颜色
     */
    protected Map<String, String> nameLabelColorCache = new HashMap<>();
    /**
     * 记录名字label更新时间
     */
    protected Map<String, Long> nameLabelUpdateTsMap = new HashMap<>();

    //自动改变画笔颜色图形集合(线程安全)
    private final Set<MSAutoUpdateColorInterface> autoUpdateGraphics = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // 定义常量颜色数组
    private final String[] COLORS = {
            "#077DFF",
            "#24B353",
            "#FF4F47"
    };
    // 初始化当前索引
    private int currentIndex = 0;

    // 正在绘制中的图形对象
    private MSGraphic isOperatingGraphic;

    /**
     * Gives each mzNumber one colour, handed out in turn from COLORS and cached. Example: users a,
     * b, c, d asking in that order get entries 0, 1, 2 and 0 again, and a later call for a returns
     * entry 0 from the cache without moving currentIndex. clearAll empties the cache but leaves
     * currentIndex where it was.
     */
    public String getNextColor(String mzNumber) {
        if (nameLabelColorCache.containsKey(mzNumber)) {
            return nameLabelColorCache.get(mzNumber);
        } else {
            String color = COLORS[currentIndex];
            currentIndex = (currentIndex + 1) % COLORS.length; // 循环访问数组
            nameLabelColorCache.put(mzNumber, color);
            return color;
        }
    }

    /**
     * Only graphics passing canBeAdd2AutoUpdateColorSet join the set that updateAutoColorGraphics
     * recolours when the background changes.
     */
    private void addGraphic2AutoUpdateColorSet(MSGraphic msGraphic) {
        if (canBeAdd2AutoUpdateColorSet(msGraphic)) {
            MSAutoUpdateColorInterface canAutoUpdateColorGraphic = ((MSAutoUpdateColorInterface) msGraphic);
            autoUpdateGraphics.add(canAutoUpdateColorGraphic);
        }
    }

    /**
     * A graphic qualifies only if it implements MSAutoUpdateColorInterface and its current colour
     * is -1 or Color.BLACK; any other colour counts as a deliberate choice and is never
     * recoloured.
     */
    public boolean canBeAdd2AutoUpdateColorSet(MSGraphic msGraphic) {
        if (!(msGraphic instanceof MSAutoUpdateColorInterface)) {
            return false;
        }
        MSAutoUpdateColorInterface canAutoUpdateColorGraphic = ((MSAutoUpdateColorInterface) msGraphic);
        if (canAutoUpdateColorGraphic.getGraphicColor() == -1 || canAutoUpdateColorGraphic.getGraphicColor() == Color.BLACK) {
            return true;
        }
        return false;
    }

    /**
     * 更新所有自动变色图形（背景颜色变化时引起图形变色）
     */
    public void updateAutoColorGraphics() {
        // The set is backed by a ConcurrentHashMap, so this loop does not throw if graphics are
        // added or removed while it runs.
        for (MSAutoUpdateColorInterface msAutoUpdateColorInterface : autoUpdateGraphics) {
            updateAutoColorGraphic(msAutoUpdateColorInterface, page);
        }
    }


    public void updateAutoColorGraphic(MSAutoUpdateColorInterface msAutoUpdateColorInterface, MSPage msPage) {
        // Leaves the colour unchanged when the page or its background is null, when the background
        // is a TransparentDrawable, or when the background is neither of the two handled drawable
        // types.
        if (msPage == null) {
            // 如果page对象为空，直接返回
            return;
        }

        // 检查背景是否为null
        if (msPage.getBackground() == null) {
            // 如果背景为空，直接返回
            return;
        }
        //因为有 AbsBgDrawable MSPageBitmapBgDrawable两个都是实现类。都需要做背景判理颜色过渡
        if (msPage.getBackground() instanceof AbsBgDrawable) {
            // The light test is an exact match: only a background colour equal to
            // DefaultBgColors.LightBgColor gives black strokes, and every other colour gives
            // white.
            AbsBgDrawable absBgDrawable = (AbsBgDrawable) msPage.getBackground();
            if (absBgDrawable == null) {
                // 如果背景为空，直接返回
                return;
            }

            // 如果背景是透明的，直接返回
            if (absBgDrawable instanceof TransparentDrawable) {
                // 如果背景是透明的，直接返回
                return;
            }

            // 判断背景色，选择相应的画笔颜色(实现了背景颜色的监听)
            boolean isLightMode = absBgDrawable.getBgColor() == DefaultBgColors.LightBgColor;

            // 更新画笔颜色（根据图形的颜色更新）-- 给接口设置画笔颜色
            msAutoUpdateColorInterface.setGraphicColor(isLightMode ? Color.BLACK : Color.WHITE);
        } else if (msPage.getBackground() instanceof MSPageBitmapBgDrawable) {
            // Document (bitmap) backgrounds use the same rule: an exact LightBgColor match gives
            // black, and anything else gives white.
            MSPageBitmapBgDrawable msPageBitmapBgDrawable = (MSPageBitmapBgDrawable) msPage.getBackground();
            if (msPageBitmapBgDrawable == null) {
                // 如果背景为空，直接返回
                return;
            }

            // 判断背景色，选择相应的画笔颜色(文档背景颜色的监听处理)
            boolean isLightMode = msPageBitmapBgDrawable.getBgColor() == DefaultBgColors.LightBgColor;

            // 更新画笔颜色（根据图形的颜色更新）-- 给接口设置画笔颜色
            msAutoUpdateColorInterface.setGraphicColor(isLightMode ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * 添加一个图形
     *
     * @param msGraphic
     * @return 添加后所有图形列表的大小
     */
    public int addGraphic(MSGraphic msGraphic) {
        // 如果添加的图形 等于 当前正在操作的图形，清除正在操作的图形
        if (this.isOperatingGraphic != null && (this.isOperatingGraphic == msGraphic || this.isOperatingGraphic.getId().equals(msGraphic.getId()))) {
            // Once the graphic being drawn is committed, matched by reference or by id, the
            // operating slot is cleared so drawOperatingGraphic stops drawing it separately.
            this.isOperatingGraphic = null;
        }

        // 1. 添加到 所有的图形 图形的id作唯一标识存储
        if (msGraphic.graphicId != null && graphIdSet.contains(msGraphic.graphicId)) {
            // Duplicates are found by graphicId only. A graphic with a null id skips this check
            // and the id set, and relies on the per-list contains checks below.
            MSWBLogger.w(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_skip_duplicate", "graph with ID " + msGraphic.graphicId + " already exists, skipping.", null);
            return graphics.size();
        }

        if (msGraphic.graphicId != null) {
            // The id is recorded before the layer branches, so every accepted graphic with an id
            // can be found in the set and dropped by removeGraphic.
            graphIdSet.add(msGraphic.graphicId);
        }

        // 2. 更新自动变色图形集合
        addGraphic2AutoUpdateColorSet(msGraphic);

        // 3. 如果是第三层的图形,则添加到第三层的集合
        if (msGraphic.getLayer() == 3) {
            // 添加到第三所有的图形列表
            if (!nameLabelLayerGraphics.contains(msGraphic)) {
                // Each new layer-3 graphic tries to start the expiry thread; startIfNecessary does
                // nothing if the thread is already running.
                nameLabelLayerGraphics.add(msGraphic);

                if (nameLabelChecker != null) {
                    nameLabelChecker.startIfNecessary();
                }
                MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_name_label",  "添加 layer == 3 addGraphic -> " + msGraphic + " 数组 -> " + nameLabelLayerGraphics);
            }

            // 添加到当前页面所有图形列表
            if (!graphics.contains(msGraphic)) {
                // Layer-3 graphics are also appended to the main list, so getGraphicById finds
                // them there.
                graphics.add(msGraphic);
            }

        } else if (msGraphic.getLayer() == 2) {
            // 4. 将图形添加到相应的集合
            // 二级集合
            if (!secondLayerGraphics.contains(msGraphic)) {
                // Layer-2 graphics live in both lists; drawTraceGraphics draws them from
                // secondLayerGraphics.
                secondLayerGraphics.add(msGraphic);
            }
            // 添加到当前页面所有图形列表
            if (!graphics.contains(msGraphic)) {
                graphics.add(msGraphic);
            }
        } else {
            // 5. 最普遍的处理图形的场景
            if (msGraphic.getType() != MSGraphicType.TYPE_NOTE) {
                // 当前元素是否已插入
                boolean isInsert = false;
                // msGraphic.isTopGraphic() 方法返回的是 true，那么说明当前新加入的这个图形需要放在所有图形集合的顶端（即末尾）
                if (msGraphic.isTopGraphic()) {
                    // A top graphic is appended at the very end, and isInsert is set so the
                    // placement loop below is skipped; this path has no contains check and no
                    // setIndex call.
                    isInsert = true;
                    MSWBLogger.d(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_top", "added graphic: " + msGraphic);
                    graphics.add(msGraphic);
                }
                // 插入到合适的位置。从集合中的最后一个开始遍历，找到第一个不需要置顶的元素。当找到这样的元素后，新加入的图形就会被插入到这个元素（总集合）之后。
                for (int i = graphics.size() - 1; i >= 0 && !isInsert; i--) {
                    // Scans from the end past the block of top graphics, so ordinary graphics
                    // always land just below that block.
                    if (graphics.get(i).isTopGraphic()) {
                        continue;
                    }
                    // Example: with [A, B, T] where only T is a top graphic, i=2 is skipped, i=1
                    // finds B, and G goes in at position 2, giving [A, B, G, T].
                    isInsert = true;
                    MSWBLogger.d(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_insert", "added graphic insert: " + msGraphic);
                    if (graphics.contains(msGraphic)) {
                        // 已经添加过了，不重复添加
                        MSWBLogger.w(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_skip_exists",  "已经添加过了,trace类型", null);
                    } else {
                        // 索引设为当前图形总数
                        msGraphic.setIndex(graphics.size());
                        // 插入到找到的元素之后
                        if (i + 1 <= graphics.size()) {
                            // The index was set to the list size before inserting, so it counts
                            // the graphics present, not the position used. In the example above, G
                            // gets index 3 while sitting at position 2.
                            graphics.add(i + 1, msGraphic);
                        } else {
                            MSWBLogger.w(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_index_out_of_bounds", "注意，已经越界了", null);
                            // Fallback when the computed slot is past the end; the graphic is
                            // appended instead.
                            graphics.add(msGraphic);
                        }
                    }
                }

                // 没有找到非置顶的元素，插入到头部
                if (!isInsert) {
                    // Reached when the list is empty or holds only top graphics. Example: in an
                    // empty list the graphic gets index 0 at position 0, and in [T1, T2] it gets
                    // index 2 at position 0.
                    MSWBLogger.d(MSWBLogType.WB_GRAPHIC, TAG, "graphic_add_to_head",  "added graphic head: " + msGraphic);
                    msGraphic.setIndex(graphics.size());
                    graphics.add(0, msGraphic);
                }
            } else {
                // Notes go only to noteGraphics, never to graphics. They are therefore not counted
                // in the returned size, not found by getGraphicById, and not reloaded or unloaded
                // here.
                noteGraphics.add(msGraphic);
            }
            // These two bookkeeping lists are updated only for graphics outside layers 2 and 3,
            // and that includes notes.
            if (!msGraphic.canBeRecterasure()) {
                canNotBeRectErasure.add(msGraphic);
            }
            if (msGraphic.isTopGraphic()) {
                alwaysOnTopGraphics.add(msGraphic);
            }
            if (msGraphic.getType() == MSGraphicType.TYPE_PIC) {
                // 监听图片加载 -》 addPicLoadListener
                ((MSGraphicPic) msGraphic).addPicLoadListener(this);
            }
        }
        // The main list size is returned on every path, including when a duplicate was skipped.
        return graphics.size();
    }

    /**
     * 把指定的图形临时移动到顶层。
     * 会记录图形原来的索引，将指定的图形从`graphics`列表中删除，然后将其添加到列表的末尾。如果指定的图形不存在于`graphics`列表中，则不进行任何操作。处理后的图形列表可以通过`getGraphics()`方法获取。
     *
     * @param msGraphics 需要移动到顶层的图形列表。
     */
    public void bringToFrontTemporary(List<MSGraphic> msGraphics) {
        if (msGraphics == null || msGraphics.isEmpty()) return;

        List<MSGraphic> ordered = new ArrayList<>();
        // Walks the main list rather than the argument, so moved graphics keep their existing
        // relative order. A graphic already recorded is skipped, so a second call cannot overwrite
        // its first saved position.
        for (MSGraphic g : graphics) {
            if (msGraphics.contains(g) && !tempTopGraphics.containsKey(g)) {
                // Positions are taken from the unmodified list. Example: in [A, B, C, D], moving B
                // and D records B→1 and D→3, and the result is [A, C, B, D].
                int originalIndex = graphics.indexOf(g);
                tempTopGraphics.put(g, originalIndex);
                ordered.add(g);
            }
        }

        // removeAll followed by addAll moves the whole group to the end in one pass.
        graphics.removeAll(ordered);
        graphics.addAll(ordered);
    }


    /**
     * 恢复之前被临时置顶的图形的顺序。
     * 遍历传入的图形列表，对于每一个图形，如果它在`tempTopGraphics`中，则将其添加到一个临时列表中。然后，对这个临时列表按照图形在`tempTopGraphics`中的索引值进行排序。
     * 然后，从`graphics`列表中移除这些图形，并将它们按照排序后的顺序插入到原来的位置。这样，就可以恢复之前被临时置顶的图形的顺序。
     *
     * @param msGraphics 需要恢复原来位置的图形列表。
     */
    public void restoreFromFront(List<MSGraphic> msGraphics) {
        // Undoes bringToFrontTemporary using the positions it recorded; graphics with no recorded
        // position are ignored.
        if (msGraphics == null || msGraphics.isEmpty()) return;

        List<Map.Entry<MSGraphic, Integer>> toRestore = new ArrayList<>();
        for (MSGraphic g : msGraphics) {
            Integer originalIndex = tempTopGraphics.get(g);
            if (originalIndex != null) {
                toRestore.add(new AbstractMap.SimpleEntry<>(g, originalIndex));
            }
        }

        // 按原索引从小到大恢复
        toRestore.sort(Comparator.comparingInt(Map.Entry::getValue));

        // Restores the smallest saved positions first, so each insert sees the earlier ones
        // already back in place. Example: from [A, C, B, D], B goes back to 1 giving [A, B, C, D],
        // then D is removed and reinserted at 3. The record is dropped even when the graphic has
        // since left the list.
        for (Map.Entry<MSGraphic, Integer> entry : toRestore) {
            MSGraphic g = entry.getKey();
            int originalIndex = entry.getValue();

            if (graphics.contains(g)) {
                graphics.remove(g);
                // Clamping keeps the insert in range when the list has shrunk since the position
                // was saved.
                int safeIndex = Math.min(originalIndex, graphics.size());
                graphics.add(safeIndex, g);
            }

            // 清除记录
            tempTopGraphics.remove(g);
        }
    }

    /**
     * 清除一组图形的重新排序标志。
     * 遍历传入的图形列表，对于每一个图形，如果“tempTopGraphics”中有相同id的图形，则将其从“tempTopGraphics”中移除。
     * 这样，就可以清除一组图形的重新排序标志，以便后续的操作。
     *
     * @param msGraphics 需要清除重新排序标志的图形列表。
     */
    public void clearRestoreFlags(List<MSGraphic> msGraphics) {
        // Drops saved positions by id rather than by reference, leaving the list order as it is.
        // Removing keys while iterating a ConcurrentHashMap key set does not throw
        // ConcurrentModificationException.
        if (msGraphics == null || msGraphics.isEmpty()) return;
        for (MSGraphic g : msGraphics) {
            for (MSGraphic tempG : tempTopGraphics.keySet()) {
                if (g.getId().equals(tempG.getId())) {
                    tempTopGraphics.remove(tempG);
                }
            }
        }
    }

    /**
     * 使用一个ConcurrentHashMap来临时存储被临时置顶的图形和它们的索引值。
     * 这个方法可以安全地在多线程环境中使用
     */
    private final Map<MSGraphic, Integer> tempTopGraphics = new ConcurrentHashMap<>();

    private int validGraphicCount = 0;

    /**
     * Counts available pictures in the main list, leaving out COMPATIBLE ones and any whose
     * shouldCountTowardsRuntimeLimit is false.
     */
    public int getAvailableRuntimeNormalPicCount() {
        int normalPicCount = 0;
        for (MSGraphic graphic : graphics) {
            if (graphic == null || !graphic.isAvailable()) continue;
            if (graphic.getType() == MSGraphicType.TYPE_PIC) {
                MSGraphicPic p = (MSGraphicPic) graphic;
                if (p.getPicCategory() == MSPicCategory.COMPATIBLE) continue;
                if (p.shouldCountTowardsRuntimeLimit()) {
                    normalPicCount++;
                }
            }
        }
        return normalPicCount;
    }

    public void bringToFront(List<MSGraphic> msGraphics) {
        if (msGraphics == null || msGraphics.isEmpty()) return;

        // Moves graphics to the end in ascending getIndex order, so the one with the largest index
        // ends on top. Example: indexes 5 and 2 are moved as 2, then 5, giving [..., g2, g5].
        List<MSGraphic> sorted = new ArrayList<>(msGraphics);
        sorted.sort(Comparator.comparingInt(MSGraphic::getIndex));

        for (MSGraphic g : sorted) {
            if (g != null && graphics.contains(g)) {
                graphics.remove(g);
                graphics.add(g); // 添加到末尾，即置顶
            }
        }
    }

    public void sendToBack(List<MSGraphic> msGraphics) {
        if (msGraphics == null || msGraphics.isEmpty()) return;

        // The mirror of bringToFront: graphics are moved in descending index order, each to
        // position 0, so the smallest index ends first. Example: indexes 5 and 2 give [g2, g5,
        // ...].
        List<MSGraphic> sorted = new ArrayList<>(msGraphics);
        sorted.sort((a, b) -> Integer.compare(b.getIndex(), a.getIndex())); // 倒序

        for (MSGraphic g : sorted) {
            if (g != null && graphics.contains(g)) {
                graphics.remove(g);
                graphics.add(0, g); // 添加到开头，即置底
            }
        }
    }

    public void restoreOrder(List<MSGraphic> msGraphics) {
        if (msGraphics == null || msGraphics.isEmpty()) return;

        // getIndex is treated as the target position, clamped to the list size. Unlike
        // bringToFront there is no contains check, so a graphic not in the list is inserted as
        // well.
        List<MSGraphic> sorted = new ArrayList<>(msGraphics);
        // 恢复到原始 index，先按 index 升序
        sorted.sort(Comparator.comparingInt(MSGraphic::getIndex));

        for (MSGraphic g : sorted) {
            if (g == null) continue;

            graphics.remove(g);

            // 防止越界
            int safeIndex = Math.min(g.getIndex(), graphics.size());
            graphics.add(safeIndex, g);
        }
    }

    // 添加正在操作中的图形
    public void addOperationRunningGraphics(MSGraphic msGraphic) {
        if (msGraphic == null) return;
        // Adds a graphic only when it is available and its isOperationRunning flag is already
        // true; the setter call keeps the flag set.
        if (msGraphic.isAvailable && msGraphic.isOperationRunning && !isOperationRunningGraphics.contains(msGraphic)) {
            msGraphic.setOperationRunning(true);
            isOperationRunningGraphics.add(msGraphic);
        }
    }

    public void removeOperationRunningGraphics(MSGraphic msGraphic) {
        if (msGraphic == null) return;
        // Removal happens only after the graphic's own flag has been cleared; while the flag is
        // still true, the call leaves the list unchanged.
        if (!msGraphic.isOperationRunning) {
            msGraphic.setOperationRunning(false);
            isOperationRunningGraphics.remove(msGraphic);
        }
    }

    /**
     * 添加图片加载回调监听
     *
     * @param picLoadListener
     */
    public void addPicLoadCallback(PicLoadListener picLoadListener) {
        // The contains check stops the same listener from being notified twice per event.
        if (!this.picLoadListeners.contains(picLoadListener)) {
            this.picLoadListeners.add(picLoadListener);
        }
    }

    /**
     * Empties every graphic list, the auto-colour set, the id set and the colour cache.
     * nameLabelUpdateTsMap, tempTopGraphics and currentIndex keep their values.
     */
    public void clearAll() {
        if (null != graphics) {
            graphics.clear();
        }
        if (null != secondLayerGraphics) {
            secondLayerGraphics.clear();
        }
        if (null != noteGraphics) {
            noteGraphics.clear();
        }
        if (null != nameLabelLayerGraphics) {
            nameLabelLayerGraphics.clear();
        }
        if (null != alwaysOnTopGraphics) {
            alwaysOnTopGraphics.clear();
        }
        if (null != canNotBeRectErasure) {
            canNotBeRectErasure.clear();
        }
        if (null != isOperationRunningGraphics) {
            isOperationRunningGraphics.clear();
        }
        if (null != autoUpdateGraphics) {
            autoUpdateGraphics.clear();
        }
        if (graphIdSet != null) {
            graphIdSet.clear();
        }
        if (null != graphics) {
            graphics.clear();
        }

        nameLabelColorCache.clear();
        // release stops the checker thread unconditionally, unlike stopImmediately, which waits
        // for the layer-3 list to be empty.
        nameLabelChecker.release();
    }

    public List<MSGraphic> getAlwaysOnTopGraphic()
    {
        return alwaysOnTopGraphics;
    }

    public List<MSGraphic> getCannotBeRectErasureGraphics()
    {
        return canNotBeRectErasure;
    }

    /**
     * Looks in the main list and then in the layer-2 list; layer-3 graphics are found through the
     * main list, and notes are never found.
     */
    public MSGraphic getGraphicById(String idString)
    {
        for (int i = 0; i < graphics.size(); i++)
        {
            MSGraphic msGraphic = graphics.get(i);
            if (msGraphic.getId().equals(idString))
                return msGraphic;
        }
        for (int i = 0; i < secondLayerGraphics.size(); i++)
        {
            MSGraphic msGraphic = secondLayerGraphics.get(i);
            if (msGraphic.getId().equals(idString))
                return msGraphic;
        }
        return null;
    }

    public MSGraphic getGraphicByIndex(int index)
    {
        // Returns null instead of throwing when the index is out of range.
        if (index < 0 || index >= graphics.size())
            return null;
        return graphics.get(index);
    }

    public List<MSGraphic> getGraphics()
    {
        // The live list is returned, so changes made by a caller change this manager's state;
        // iterating it works on a snapshot because it is a CopyOnWriteArrayList.
        return graphics;
    }

    public List<MSGraphic> getNoteGraphics()
    {
        return noteGraphics;
    }

    public List<MSGraphic> getSecondLayerGraphics()
    {
        return secondLayerGraphics;
    }
    public List<MSGraphic> getNameLabelLayerGraphics()
    {
        return nameLabelLayerGraphics;
    }
    public CopyOnWriteArrayList<MSGraphic> getIsOperationRunningGraphics()
    {
        return isOperationRunningGraphics;
    }

    /**
     * 图片加载失败，通知所有监听
     *
     * @param msGraphic 加载失败的图形对象
     * @param failResultString 失败信息
     */
    @Override
    public void onPicLoadFailed(MSGraphic msGraphic, String failResultString) {
        for (int i = 0; i < picLoadListeners.size(); i++) {
            picLoadListeners.get(i).onPicLoadFailed(msGraphic, failResultString);
        }
    }

    @Override
    public void onPicLoadRemoved(MSGraphic msGraphic) {
        for (int i = 0; i < picLoadListeners.size(); i++) {
            picLoadListeners.get(i).onPicLoadRemoved(msGraphic);
        }
    }

    @Override
    public void onPicLoadSuccess(MSGraphic msGraphic) {
        // The cast assumes a picture graphic; addGraphic registers this listener only on TYPE_PIC
        // graphics.
        MSGraphicPic msGraphicPic = ((MSGraphicPic) msGraphic);
        // With no listener registered, nobody else receives the event, so the picture is marked
        // ready here. When listeners exist, the flag is not set here and the event is only
        // forwarded.
        if (picLoadListeners.size() <= 0) {
            msGraphicPic.setBitmapReady(true);
        }

        for (int i = 0; i < picLoadListeners.size(); i++) {
            picLoadListeners.get(i).onPicLoadSuccess(msGraphic);
        }
    }

    /**
     * Reloads only graphics in the main list; notes are left alone.
     */
    public void reload() {
        for (int i = 0; i < graphics.size(); i++) {
            graphics.get(i).reload();
        }
    }

    /**
     * 同一用户3秒内只允许创建一次名字标签
     *
     * @param userInfo
     * @return
     */
    public boolean canBeCreateNameLabel(MSUserInfo userInfo) {
        boolean result = false;
        long currentTS = Utils.getCurrentTS();
        // Refuses a user whose last recorded attempt was within 3000 of the current timestamp.
        if (nameLabelUpdateTsMap.containsKey(userInfo.getMzNumber())) {
            Long recentTS = nameLabelUpdateTsMap.getOrDefault(userInfo.getMzNumber(), 0l);
            if (currentTS - recentTS <= 1000 * 3) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = true;
        }
        // 修改缓存记录，更新当前时间
        nameLabelUpdateTsMap.put(userInfo.getMzNumber(), currentTS);
        return result;
    }

    /**
     * Java runs this null initializer before the constructor body, so the checker assigned in the
     * constructor is the value that remains.
     */
    private NameLabelChecker nameLabelChecker = null;

    /**
     * 移除一个图形
     *
     * @param msGraphic removed graphic
     */
    public void removeGraphic(MSGraphic msGraphic) {
        if (msGraphic == null) {
            // 继续做个判断，避免形成空指针的场景
            return;
        }

        // 1. 在所有的图形id集合中移除该图形
        if (msGraphic.graphicId != null) {
            // Removing the id lets a graphic with the same id be added again later.
            graphIdSet.remove(msGraphic.graphicId);
        }

        // 2. 判断如果是第三层的图形,则在第三层的集合移除该图形
        if (msGraphic.getLayer() == 3) {
            if (nameLabelLayerGraphics.contains(msGraphic)) {
                // The label is marked unavailable before it leaves the list, so anything still
                // holding it can see it is gone.
                msGraphic.setAvailable(false);
                nameLabelLayerGraphics.remove(msGraphic);

                MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "graphic_remove_name_label", "删除 layer == 3 removeGraphic -> " + msGraphic + " 数组 -> " + nameLabelLayerGraphics);

            }

            if (graphics.contains(msGraphic)) {
                // 删除当前总的列表
                graphics.remove(msGraphic);
            }
            // The thread stops only if this was the last layer-3 graphic; otherwise it keeps
            // polling.
            nameLabelChecker.stopImmediately();// name label 清空时停止检查线程
        } else if (msGraphic.getLayer() == 2) {
            // 删除当前二级列表
            if (secondLayerGraphics.contains(msGraphic)) {
                secondLayerGraphics.remove(msGraphic);
            }
            if (graphics.contains(msGraphic)) {
                // 删除当前总的列表
                graphics.remove(msGraphic);
            }
        } else {
            // 3. 最普遍的语句场景的处理逻辑
            if (msGraphic.getType() == MSGraphicType.TYPE_NOTE) {
                // 删除当前集合中的图形元素
                noteGraphics.remove(msGraphic);
            } else {
                // Notes are only in noteGraphics, so they are removed from there, while other
                // graphics are removed from the main list.
                graphics.remove(msGraphic);
            }
            // 如果图形元素是不能进行矩形擦除的，则将其从对应列表中移除
            if (!msGraphic.canBeRecterasure()) {
                canNotBeRectErasure.remove(msGraphic);
            }
            if (msGraphic.isTopGraphic()) {
                alwaysOnTopGraphics.remove(msGraphic);
            }
        }

        // Done for every layer, so a recoloured graphic never outlives its removal in the
        // auto-colour set.
        if (autoUpdateGraphics.contains(msGraphic)) {
            autoUpdateGraphics.remove(msGraphic);
        }
    }

    public void unload() {
        // Name labels are taken out of the list before the unload loop, so they are not unloaded.
        clearAllNameLabel();
        for (int i = 0; i < graphics.size(); i++) {
            // 将所有的数据全部取一遍，处理为卸载
            graphics.get(i).unload();
        }
    }

    public void updateGraphics() {

    }

    public void clearAllNameLabel(){
        // 从后往前移除所有名字标签
        for(int j = graphics.size()-1;j>=0;j--){
            // Walking backwards means removing by index never shifts an element that has not been
            // visited yet.
            MSGraphic graphic = graphics.get(j);
            if (graphic.getType() == MSGraphicType.TYPE_NAME_LABEL){
                graphics.remove(j);
            }
        }

        // Emptying the layer-3 list first is needed; stopImmediately ends the thread only when
        // this list is empty.
        nameLabelLayerGraphics.clear();
        // 停止检查线程
        nameLabelChecker.stopImmediately();
    }

    /**
     * 名字标签过期检测线程
     */
    private class NameLabelChecker implements Runnable {

        /**
         * Set by startIfNecessary and set back to null by release; a non-null value means a thread
         * was started and not yet released.
         */
        private Thread checkerThread;
        /**
         * Delay between polls in milliseconds, so a running checker wakes about 100 times a
         * second.
         */
        private static final long CHECK_INTERVAL_MS = 10;

        private AtomicBoolean isStarted = new AtomicBoolean(false);
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Ids deleted since the checker last started; this stops one label from being deleted
         * twice when it is still in the list on the next pass.
         */
        protected CopyOnWriteArrayList<String> deleteCache = new CopyOnWriteArrayList<>();

        private final MSPage page;

        public NameLabelChecker(MSPage page) {
            this.page = page;
        }

        @Override
        public void run() {
            // Loops until release clears the flag, either directly or through stopImmediately once
            // no labels remain.
            while (isStarted.get()) {
                try {
                    long currentTime = System.currentTimeMillis();
                    List<MSGraphic> expiredGraphics = new ArrayList<>();

                    // 遍历所有图形，找出已绘制且超过3秒的图形
                    for (MSGraphic msGraphic : nameLabelLayerGraphics) {
                        // Every layer-3 graphic must be an MSGraphicNameLabel. Otherwise the cast
                        // throws, the general catch below logs the error, and the pass is tried
                        // again.
                        MSGraphicNameLabel graphic = (MSGraphicNameLabel) msGraphic;
                        // A label expires only after it has been drawn and its timestamp is more
                        // than 3000 ms old. Example: drawn with timestamp 10000, it survives at
                        // 13000 and is deleted at 13001.
                        if (graphic.isDrawed() && (currentTime - graphic.getTimestamp()) > 3000) {
                            MSWBLogger.d(MSWBLogType.WB_GRAPHIC, TAG, "name_label_expired", "Removing expired graphic: id="+graphic.getId()+", available="+graphic.isAvailable()+", layer="+graphic.getLayer()+", bound="+graphic.getBound()+", ageMs="+(currentTime-graphic.getTimestamp())+", graphic="+graphic);
                            if (!expiredGraphics.contains(msGraphic)) {
                                expiredGraphics.add(msGraphic);
                            }
                        }
                    }

                    if (!expiredGraphics.isEmpty()) {
                        MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "name_label_cleanup_start", "开启操作执行删除操作 -> " + page.getId());

                        for (MSGraphic graphic : expiredGraphics) {
                            if (deleteCache.contains(graphic.getId())) {
                                // A label that is already scheduled for deletion but still listed
                                // is not deleted again; the thread only tries to stop, which
                                // succeeds only if the list is now empty.
                                stopImmediately();
                                continue;
                            }
                            deleteCache.add(graphic.getId());
                            MSWBLogger.i(MSWBLogType.WB_GRAPHIC, TAG, "name_label_cleanup_execute", "执行删除操作 ---> id="+graphic.getId()+", available="+graphic.isAvailable()+", layer="+graphic.getLayer()+", bound="+graphic.getBound()+", graphic="+graphic);
                            HashMap<Object, Object> hashMap = new HashMap<>();
                            hashMap.put("isDeleteGraphic", true);

                            // Each expired label is deleted through a normal delete action, run
                            // synchronously through start, doing and end in that order. The end
                            // call carries isDeleteGraphic=true.
                            MSActionDelete msActionDelete = (MSActionDelete) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DELETE, GlobalDataManager.getInstance().getCurrentUserInfo());
                            msActionDelete.setNeedAsync(false); // 删除操作同步进行
                            List<MSGraphic> deleteList = new ArrayList<>();
                            deleteList.add(graphic);
                            msActionDelete.setSelectedGraphics(deleteList);

                            msActionDelete.start(null);
                            msActionDelete.doing(null);
                            msActionDelete.end(hashMap);

                        }
                    }


                    // 控制检查频率
                    Thread.sleep(CHECK_INTERVAL_MS);
                    // After each poll the thread stops itself if no labels remain; otherwise the
                    // loop goes round again.
                    stopImmediately();
                } catch (InterruptedException e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "name_label_checker_interrupted", "NameLabelChecker thread interrupted", e, null);
                    // An interrupt, which release sends, ends the thread at once, even while it is
                    // sleeping.
                    break;
                } catch (Exception e) {
                    // Any other error is logged and the loop carries on, so one bad pass does not
                    // end expiry checking.
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "name_label_checker_error", "Error in NameLabelChecker: " + e.getMessage(), e, null);
                }
            }
        }

        /**
         * 在需要时启动检查器线程
         */
        public void startIfNecessary() {
            MSWBLogger.i(MSWBLogType.WB_THREAD, TAG, "name_label_checker_start_if_needed", "nameLabel checker startIfNecessary");
            if (!isStarted.get()) {
                // The delete cache is cleared before a new thread starts, so labels deleted in an
                // earlier run do not block later deletions.
                deleteCache.clear();
                isStarted.set(true);
                checkerThread = new Thread(this);
                checkerThread.start();
                MSWBLogger.i(MSWBLogType.WB_THREAD, TAG, "name_label_checker_thread_created", "nameLabel checker startIfNecessary 创建了新的thread");
            }
        }

        public void stopImmediately() {
            if (!isStarted.get()) {
                return;
            }
            // A stop request is ignored while any label remains, so the thread keeps running until
            // every label has expired or been removed.
            if (nameLabelLayerGraphics.size() != 0) {
                return;
            }

            release();
        }

        public void release() {
            if (checkerThread != null) {
                // The flag is cleared before the interrupt, so the loop condition fails even if
                // the interrupt arrives outside the sleep.
                isStarted.set(false);
                deleteCache.clear();
                MSWBLogger.i(MSWBLogType.WB_THREAD, TAG, "name_label_checker_release", "nameLabel checker release");
                checkerThread.interrupt();
                checkerThread = null;
            }
        }
    }

    /**
     * The first graphic set fills an empty slot. An identical or same-id graphic is ignored, and a
     * different graphic replaces the current one only if it is available.
     */
    public void setOperatingGraphic(MSGraphic msGraphic) {
        if (isOperatingGraphic == null) {
            isOperatingGraphic = msGraphic;
        } else {
            if (isOperatingGraphic == msGraphic || isOperatingGraphic.getId().equals(msGraphic.graphicId)) {
                return;
            }
            if (msGraphic.isAvailable) {
                MSWBLogger.w(MSWBLogType.WB_GRAPHIC, TAG, "graphic_operating_cache_add",  "图形 -> " + msGraphic.getId() + "被添加到正在绘制中对象缓存", null);
                isOperatingGraphic = msGraphic;
            }
        }
    }

    public void removeOperatingGraphic(MSGraphic msGraphic) {
        if (isOperatingGraphic == null) {
            return;
        }

        // Clears the slot only when the ids match; another graphic's removal leaves the current
        // one in place.
        if (msGraphic.getId().equals(isOperatingGraphic.getId())) {
            // 移除操作者
            isOperatingGraphic = null;
        }
    }

    /**
     * Draws the in-progress graphic only while it is both running and available, so it appears
     * even before addGraphic adds it to a list.
     */
    public void drawOperatingGraphic(Canvas canvas) {

        if (canvas == null) {
            return;
        }

        if (isOperatingGraphic == null) {
            // 操作者不存在，不需要绘制
            return;
        }

        if (!isOperatingGraphic.isOperationRunning) {
            // 操作者不在绘制中，不需要绘制
            return;
        }

        if (!isOperatingGraphic.isAvailable) {
            // 图形不可用，不需要绘制
            return;
        }

        isOperatingGraphic.draw(canvas);
        MSWBLogger.w(MSWBLogType.WB_GRAPHIC, TAG, "graphic_operating_draw", "图形 -> " + isOperatingGraphic.getId() + "正在被绘制防止闪烁", null);

    }

    public void drawTraceGraphics(Canvas canvas, RectF rectF) {
        if (canvas == null) {
            return;
        }

        if (secondLayerGraphics == null || secondLayerGraphics.size() == 0) {
            return;
        }

        for (int i = 0; i < secondLayerGraphics.size(); i++) {
            MSGraphic msGraphic = secondLayerGraphics.get(i);
            // Draws only available layer-2 graphics whose bounds cross the given rectangle, in
            // list order.
            if (msGraphic.isAvailable() && MathUtils.isRectCross(rectF, msGraphic.getBound())) {
                msGraphic.draw(canvas);
            }
        }
    }
}
