/*
 * Records a deletion of a list of graphics as an undoable action. By default the deletion is soft:
 * the update methods hide or show the graphics and return their padded union bounds. Graphics
 * leave the graphic manager only when the isDeleteGraphic flag is set or when a lone ruler is
 * deleted. onEnd, onRedo and onUndo send DELETE_END, DELETE_REDO and DELETE_UNDO to the drawer,
 * and they drop this action from the action manager when the list is empty. The list must be set
 * through one of the two setters before any hook or update runs, because every one of them reads
 * its size or iterates it.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;
import java.util.Map;

public class MSActionDelete extends MSAction {
    /**
     * Both setDeletedGraphics and setSelectedGraphics store the caller's list by reference here.
     * It stays null until one of them is called.
     */
    private List<MSGraphic> selectedGraphics = null;
    private boolean isDeleteGraphic = false;

    public MSActionDelete(MSPage page) {
        super(page);
    }

    public List<MSGraphic> getDeletedGraphics() {
        return selectedGraphics;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DELETE;
    }

    @Override
    protected void onDoing(Object extraArgs) {
    }

    @Override
    protected void onEnd(Object extraArgs) {
        // A Map without the "isDeleteGraphic" key resets the flag to false, while null or a
        // non-Map argument leaves it unchanged. The mapped value is unboxed to boolean, so it must
        // be a Boolean.
        if (extraArgs != null) {
            if (extraArgs instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) extraArgs;
                if (map.containsKey("isDeleteGraphic")) {
                    setDeleteGraphic((boolean) map.get("isDeleteGraphic"));
                } else {
                    setDeleteGraphic(false);
                }
            }
        }
        if (selectedGraphics.size() > 0) {
            if (page.getDrawer() != null) {
                MSSimpleDrawerMsg fwbDrawerMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DELETE_END, this);
                page.getDrawer().requestDraw(fwbDrawerMsg);
            }
            //关于尺子删除的特殊处理，只有一个的时候，进行删除
            if (selectedGraphics.size() == 1) {
                MSGraphic graphic = selectedGraphics.get(0);
                if (graphic.getType() == MSGraphicType.TYPE_RULER_TRIANGLE
                    || graphic.getType() == MSGraphicType.TYPE_RULER_STRIGHT
                    || graphic.getType() == MSGraphicType.TYPE_RULER_EQUILATERAL_TRIANGLE
                    || graphic.getType() == MSGraphicType.TYPE_RULER_PROTRACTOR
                    || graphic.getType() == MSGraphicType.TYPE_RULER_COMPASS) {
                    // A single ruler is removed from the graphic manager for good and the action
                    // leaves the history, so this delete cannot be undone.
                    page.getGraphicManager().removeGraphic(graphic);
                    page.getActionManager().removeAction(this);
                }
            }
        } else {
            // An empty delete has nothing to undo, so it is dropped from the history.
            page.getActionManager().removeAction(this);
        }
        // A hard delete is also taken out of the history; it can run after the ruler branch has
        // already removed this action.
        if (isDeleteGraphic) {
            page.getActionManager().removeAction(this);
        }

    }

    @Override
    protected void onRedo(Object extraArgs) {
        // Same pattern as onUndo: send the message if there is anything to delete, otherwise drop
        // this action.
        if (selectedGraphics.size() > 0) {
            if (page.getDrawer() != null) {
                MSSimpleDrawerMsg fwbDrawerMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DELETE_REDO, this);
                page.getDrawer().requestDraw(fwbDrawerMsg);
            }
        } else {
            page.getActionManager().removeAction(this);
        }
    }

    @Override
    protected void onStart(Object extraArgs) {

    }

    @Override
    protected void onUndo(Object extraArgs) {
        if (selectedGraphics.size() > 0) {
            if (page.getDrawer() != null) {
                MSSimpleDrawerMsg fwbDrawerMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DELETE_UNDO, this);
                page.getDrawer().requestDraw(fwbDrawerMsg);
            }
        } else {
            page.getActionManager().removeAction(this);
        }
    }

    @Override
    protected void onAsync(Object extraArgs) {
        onEnd(extraArgs);
    }

    public void setDeletedGraphics(List<MSGraphic> selectedGraphics) {
        this.selectedGraphics = selectedGraphics;
    }

    public void setSelectedGraphics(List<MSGraphic> selectedGraphics) {
        this.selectedGraphics = selectedGraphics;
    }

    public boolean isDeleteGraphic() {
        return isDeleteGraphic;
    }

    public void setDeleteGraphic(boolean deleteGraphic) {
        isDeleteGraphic = deleteGraphic;
    }

    @Override
    public RectF updateDoing() {
        return null;
    }

    @Override
    public RectF updateEnd() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : selectedGraphics) {
            graphic.setAvailable(false);
            RectF tempFrame = graphic.getBound();
            // Graphics without a bound are skipped, so newBound stays null until the first graphic
            // that has one.
            if (newBound == null) {
                if (tempFrame == null) {
                    newBound = null;
                } else {
                    newBound = new RectF(tempFrame);
                }
            } else {
                if (tempFrame != null) {
                    newBound.union(tempFrame);
                }
            }
            if (isDeleteGraphic) {
                page.getGraphicManager().removeGraphic(graphic);
            }
        }
        if (newBound != null) {
            // Grows the union by 5 on each side; (10,10,20,20) becomes (5,5,25,25).
            newBound.inset(-5, -5);
        }

        //删除，一定要更新此页的缩略图。
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    @Override
    public RectF updateRedo() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : selectedGraphics) {
            // Redo hides the graphics again but never removes them, even when isDeleteGraphic is
            // set.
            graphic.setAvailable(false);
            RectF tempFrame = graphic.getBound();
            if (newBound == null) {
                if (tempFrame == null) {
                    newBound = null;
                } else {
                    newBound = new RectF(tempFrame);
                }
            } else {
                if (tempFrame != null) {
                    newBound.union(tempFrame);
                }
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }

        //删除，一定要更新此页的缩略图。
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    @Override
    public RectF updateStart() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : selectedGraphics) {
            RectF tempFrame = graphic.getBound();
            if (newBound == null) {
                if (tempFrame == null) {
                    newBound = null;
                } else {
                    newBound = new RectF(tempFrame);
                }
            } else {
                if (tempFrame != null) {
                    newBound.union(tempFrame);
                }
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }

        //删除，一定要更新此页的缩略图。
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }

    @Override
    public RectF updateUndo() {
        RectF newBound = null;
        //更新包络框。
        for (MSGraphic graphic : selectedGraphics) {
            // Undo makes the deleted graphics visible again; this works only while they are still
            // in the graphic manager.
            graphic.setAvailable(true);
            RectF tempFrame = graphic.getBound();
            if (newBound == null) {
                if (tempFrame == null) {
                    newBound = null;
                } else {
                    newBound = new RectF(tempFrame);
                }
            } else {
                if (tempFrame != null) {
                    newBound.union(tempFrame);
                }
            }
        }
        if (newBound != null) {
            newBound.inset(-5, -5);
        }

        //删除，一定要更新此页的缩略图。
        page.getPageThumbnail().dirtyThumbnail();
        return newBound;
    }
}
