/*
 * Records and replays property changes (and stacking order) for a set of page graphics as one
 * undoable action. onStart stores each graphic's current properties in originMap, keyed by graphic
 * id. onDoing replaces the contents of toModifiedMap with an incoming id-to-properties map. The
 * update methods apply one of these two maps to the graphics and return a padded rectangle to
 * redraw. updateEnd, updateUndo and updateRedo also mark the page thumbnail dirty. The apply
 * helpers build maps in the same id-to-properties shape that onDoing accepts.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageThumbnail;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MSActionModifyGraphic extends MSAction {
    /**
     * Held while toModifiedMap is cleared and refilled (onDoing, setToModifiedMap), and while
     * updateDoing and updateEnd read it and apply it. updateUndo, updateRedo and
     * refreshAfterLoadData read it without taking this lock.
     */
    private final Object mapLock = new Object();
    private List<MSGraphic> modifiedGraphics = new ArrayList();//修改过的图片或者涂鸦数据
    /**
     * Holds each graphic's properties as captured by onStart before any change. updateUndo applies
     * these entries to revert the graphics.
     */
    private Map<String, Map<String, Object>> originMap = new HashMap();
    /**
     * The map object itself is never swapped by the setter, only emptied and refilled, so a
     * reference taken earlier through the getter sees later contents.
     */
    private Map<String, Map<String, Object>> toModifiedMap = new HashMap();//可以被修改的数据
    /**
     * Optional graphic whose bound updateEnd adds to the redraw area; updateEnd then sets it back
     * to null.
     */
    private MSGraphic selectedUI;

    public MSActionModifyGraphic(MSPage page) {
        super(page);
    }

    public List<MSGraphic> getModifiedGraphics() {
        return this.modifiedGraphics;
    }

    public Map<String, Map<String, Object>> getOriginMap() {
        return this.originMap;
    }

    /**
     * Moves the modified graphics to the front and clears their restore flags, then reads each
     * graphic's position in the manager's list afterwards. For example, a graphic now at position
     * 4 maps to {index=4}. A graphic not found in the list (indexOf gives -1) is left out. The
     * result is empty if there is no selection, no page or no graphic manager.
     */
    public Map<String, Map<String, Object>> applyTopToStack() {
        Map<String, Map<String, Object>> newMap = new HashMap();
        if (this.modifiedGraphics.size() <= 0) {
            return newMap;
        } else if (this.page == null) {
            return newMap;
        } else if (this.page.getGraphicManager() == null) {
            return newMap;
        } else {
            this.page.getGraphicManager().bringToFront(this.modifiedGraphics);
            this.page.getGraphicManager().clearRestoreFlags(this.modifiedGraphics);
            List allGraphics = this.page.getGraphicManager().getGraphics();
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                int newIndex = allGraphics.indexOf(graphic);
                if (newIndex >= 0) {
                    HashMap props = new HashMap();
                    props.put("index", newIndex);
                    newMap.put(graphic.getId(), props);
                }
            }

            return newMap;
        }
    }

    /**
     * Mirrors applyTopToStack, except that it sends the graphics to the back; the indexes are read
     * after the move in the same way.
     */
    public Map<String, Map<String, Object>> applyBackToStack() {
        Map<String, Map<String, Object>> newMap = new HashMap();
        if (this.modifiedGraphics.size() <= 0) {
            return newMap;
        } else if (this.page == null) {
            return newMap;
        } else if (this.page.getGraphicManager() == null) {
            return newMap;
        } else {
            this.page.getGraphicManager().sendToBack(this.modifiedGraphics);
            this.page.getGraphicManager().clearRestoreFlags(this.modifiedGraphics);
            List allGraphics = this.page.getGraphicManager().getGraphics();
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                int newIndex = allGraphics.indexOf(graphic);
                if (newIndex >= 0) {
                    HashMap props = new HashMap();
                    props.put("index", newIndex);
                    newMap.put(graphic.getId(), props);
                }
            }

            return newMap;
        }
    }

    /**
     * Only builds the map, giving every modified graphic the same {color=colorValue} entry; the
     * graphics themselves are not changed here. An empty selection gives an empty map.
     */
    public Map<String, Map<String, Object>> applyColorToGraphics(String colorValue) {
        Map<String, Map<String, Object>> newMap = new HashMap();
        if (this.modifiedGraphics.size() <= 0) {
            return newMap;
        } else {
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                HashMap props = new HashMap();
                props.put("color", colorValue);
                newMap.put(graphic.getId(), props);
            }

            return newMap;
        }
    }

    public void applyColorToGraphicsTemp(String colorValue) {
        if (!colorValue.isEmpty()) {
            if (this.modifiedGraphics.size() > 0) {
                Iterator iterator = this.modifiedGraphics.iterator();

                while(iterator.hasNext()) {
                    MSGraphic graphic = (MSGraphic)iterator.next();
                }

            }
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list show
     * up in every update method.
     */
    public void setModifiedGraphics(List<MSGraphic> list) {
        this.modifiedGraphics = list;
    }

    /**
     * Stores the given map object itself, unlike setToModifiedMap, which copies entries into the
     * existing map.
     */
    public void setOriginMap(Map<String, Map<String, Object>> map) {
        this.originMap = map;
    }

    public MSGraphic getSelectedUI() {
        return this.selectedUI;
    }

    public void setSelectedUI(MSGraphic graphic) {
        this.selectedUI = graphic;
    }

    /**
     * A null argument leaves the current entries in place; otherwise the old entries are replaced
     * by a copy of the new ones.
     */
    public void setToModifiedMap(Map<String, Map<String, Object>> map) {
        synchronized(this.mapLock) {
            if (map != null) {
                this.toModifiedMap.clear();
                this.toModifiedMap.putAll(map);
            }

        }
    }

    public Map<String, Map<String, Object>> getToModifiedMap() {
        return this.toModifiedMap;
    }

    /**
     * Re-applies toModifiedMap to each modified graphic that has an entry, then restores the
     * manager's order for those graphics. It does nothing if the list is null or empty, but it
     * expects the page and its graphic manager to be present.
     */
    public void refreshAfterLoadData() {
        if (this.modifiedGraphics != null && !this.modifiedGraphics.isEmpty()) {
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                Map modifyMap = (Map)this.toModifiedMap.get(graphic.getId());
                if (modifyMap != null) {
                    graphic.modify(modifyMap);
                }
            }

            this.page.getGraphicManager().restoreOrder(this.modifiedGraphics);
        }

    }

    public int getType() {
        return MSActionType.ACTION_MODIFYGRAPHIC;
    }

    /**
     * Must run before any modify call, so that originMap holds the pre-change properties that
     * updateUndo later reapplies.
     */
    protected void onStart(Object paramObject) {
        Iterator iterator = this.modifiedGraphics.iterator();

        while(iterator.hasNext()) {
            MSGraphic graphic = (MSGraphic)iterator.next();
            this.originMap.put(graphic.getId(), graphic.getProps());
        }

        this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_START);
    }

    /**
     * Only a Map payload is taken; any other object is ignored, and no DOING message is sent for
     * it.
     */
    protected void onDoing(Object paramObject) {
        if (paramObject instanceof Map) {
            synchronized(this.mapLock) {
                this.toModifiedMap.clear();
                this.toModifiedMap.putAll((Map)paramObject);
            }

            this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_DOING);
        }
    }

    /**
     * With nothing to apply, the action takes itself out of the page's action manager instead of
     * posting the END message.
     */
    protected void onEnd(Object paramObject) {
        if (this.toModifiedMap != null && !this.toModifiedMap.isEmpty()) {
            this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_END);
        } else {
            this.page.getActionManager().removeAction(this);
        }

    }

    protected void onUndo(Object paramObject) {
        this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_UNDO);
    }

    protected void onRedo(Object paramObject) {
        this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_REDO);
    }

    /**
     * Uses the same empty check as onEnd, but posts a DOING message rather than END.
     */
    protected void onAsync(Object paramObject) {
        if (this.toModifiedMap != null && !this.toModifiedMap.isEmpty()) {
            this.sendFWBDrawerMessage(MSWBDrawerMessageType.MODIFYGRAPHIC_DOING);
        } else {
            this.page.getActionManager().removeAction(this);
        }

    }

    /**
     * The message carries this action. Remote-drawer mode is set when the user info is in remote
     * or cache-message mode, and is left at its default when there is no user info. Without a
     * drawer, nothing is sent.
     */
    private void sendFWBDrawerMessage(int messageType) {
        MSSimpleDrawerMsg msSimpleDrawerMsg = new MSSimpleDrawerMsg(messageType, this);
        if (this.getUserInfo() != null) {
            msSimpleDrawerMsg.setRemoteDrawerMode(this.getUserInfo().isRemoteMode() || this.getUserInfo().isCacheMsg());
        }

        if (this.page.getDrawer() != null) {
            this.page.getDrawer().requestDraw(msSimpleDrawerMsg);
        }

    }

    public RectF updateStart() {
        return null;
    }

    /**
     * Each bound is read before modify is applied, so the rectangle covers where the graphics
     * were. It is padded by 5 on every side; for example, a bound of (10,10,50,50) becomes
     * (5,5,55,55). The result is null when no graphics are selected.
     */
    public RectF updateDoing() {
        RectF rect = null;
        synchronized(this.mapLock) {
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                if (rect == null) {
                    rect = new RectF(graphic.getBound());
                } else {
                    rect.union(graphic.getBound());
                }

                Map modifyMap = (Map)this.toModifiedMap.get(graphic.getId());
                if (modifyMap != null) {
                    graphic.modify(modifyMap);
                }
            }
        }

        if (rect != null) {
            rect.left -= 5.0F;
            rect.right += 5.0F;
            rect.top -= 5.0F;
            rect.bottom += 5.0F;
        }

        return rect;
    }

    /**
     * Works like updateDoing, and also unions in selectedUI's bound. The padding comes after that
     * union.
     */
    public RectF updateEnd() {
        RectF rect = null;
        synchronized(this.mapLock) {
            Iterator iterator = this.modifiedGraphics.iterator();

            while(iterator.hasNext()) {
                MSGraphic graphic = (MSGraphic)iterator.next();
                if (rect == null) {
                    rect = new RectF(graphic.getBound());
                } else {
                    rect.union(graphic.getBound());
                }

                Map modifyMap = (Map)this.toModifiedMap.get(graphic.getId());
                if (modifyMap != null) {
                    graphic.modify(modifyMap);
                }
            }
        }

        if (this.selectedUI != null) {
            if (rect == null) {
                rect = new RectF(this.selectedUI.getBound());
            } else {
                rect.union(this.selectedUI.getBound());
            }
        }

        if (rect != null) {
            rect.left -= 5.0F;
            rect.right += 5.0F;
            rect.top -= 5.0F;
            rect.bottom += 5.0F;
        }

        MSPageThumbnail thumbnail = this.page.getPageThumbnail();
        if (thumbnail != null) {
            thumbnail.dirtyThumbnail();
        }

        this.selectedUI = null;
        return rect;
    }

    /**
     * Only graphics that have an originMap entry count. Each bound is read before the original
     * properties are applied back, so the area covers the modified state; stacking order is
     * restored afterwards.
     */
    public RectF updateUndo() {
        RectF rect = null;
        Iterator iterator = this.modifiedGraphics.iterator();

        while(iterator.hasNext()) {
            MSGraphic graphic = (MSGraphic)iterator.next();
            Map originProps = (Map)this.originMap.get(graphic.getId());
            if (originProps != null) {
                if (rect == null) {
                    rect = new RectF(graphic.getBound());
                } else {
                    rect.union(graphic.getBound());
                }

                graphic.modify(originProps);
            }
        }

        this.page.getGraphicManager().restoreOrder(this.modifiedGraphics);
        if (rect != null) {
            rect.left -= 5.0F;
            rect.right += 5.0F;
            rect.top -= 5.0F;
            rect.bottom += 5.0F;
        }

        MSPageThumbnail thumbnail = this.page.getPageThumbnail();
        if (thumbnail != null) {
            thumbnail.dirtyThumbnail();
        }

        return rect;
    }

    /**
     * Unlike the other update methods, this reads each bound after modify, so the area covers the
     * new state. Every selected graphic counts, whether or not it has a map entry.
     */
    public RectF updateRedo() {
        RectF rect = null;
        Iterator iterator = this.modifiedGraphics.iterator();

        while(iterator.hasNext()) {
            MSGraphic graphic = (MSGraphic)iterator.next();
            Map modifyMap = (Map)this.toModifiedMap.get(graphic.getId());
            if (modifyMap != null) {
                graphic.modify(modifyMap);
            }

            if (rect == null) {
                rect = new RectF(graphic.getBound());
            } else {
                rect.union(graphic.getBound());
            }
        }

        this.page.getGraphicManager().restoreOrder(this.modifiedGraphics);
        if (rect != null) {
            rect.left -= 5.0F;
            rect.right += 5.0F;
            rect.top -= 5.0F;
            rect.bottom += 5.0F;
        }

        MSPageThumbnail thumbnail = this.page.getPageThumbnail();
        if (thumbnail != null) {
            thumbnail.dirtyThumbnail();
        }

        return rect;
    }
}
