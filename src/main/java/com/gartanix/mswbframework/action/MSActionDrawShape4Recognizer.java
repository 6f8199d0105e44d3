/*
 * Action that replaces hand-drawn source graphics with shapes produced by a recognizer. onEnd
 * takes a RecognizeResult, builds one page graphic per recognized shape using the colour and pen
 * size of the first source graphic, and adds them to the page. The end, undo and redo update
 * methods then swap visibility between the sources and the new shapes and return the combined area
 * to repaint. The start, doing and async steps do nothing, and their update methods return null.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Color;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSAutoUpdateColorInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSShapeRecognizerInterface;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.shape.ShapeInfoMapper;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawShape4Recognizer extends MSAction {
    /**
     * This list instance is refilled by setSourceGraphics, so anyone holding the list from
     * getSourceGraphics sees the new contents.
     */
    protected List<MSGraphic> sourceGraphics = new ArrayList<>();

    protected RectF sourceBounds = new RectF();

    /**
     * Shapes created by the latest onEnd; null until onEnd runs.
     */
    protected ArrayList<MSGraphic> msGraphics;

    public MSActionDrawShape4Recognizer(MSPage page) {
        super(page);
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_RECOGNIZE_SHAPE;
    }

    @Override
    protected void onStart(Object params) {
    }

    @Override
    protected void onDoing(Object params) {

    }

    @Override
    protected void onEnd(Object params) {
        // Only a RecognizeResult is accepted; any other params leave the action unchanged and send
        // no message.
        if (!(params instanceof RecognizeResult)) {
            return;
        }
        RecognizeResult recognitionresult = (RecognizeResult) params;
        setSourceGraphics(recognitionresult.sourceGraphics);
        setSourceBounds(recognitionresult.totalBounds);

        // Graphics from an earlier onEnd are unloaded and the list emptied before new ones are
        // built, so the action tracks only the latest result's shapes.
        if (getMsGraphics() != null) {
            for (MSGraphic msGraphic : getMsGraphics()) {
                msGraphic.unload();
            }
            getMsGraphics().clear();
        }
        // Defaults are white and stroke 2. Both are overridden from the first source graphic when
        // it has a "color" prop or is a trace, and they apply to every recognized shape. The
        // result is expected to carry at least one source graphic.
        int color = Color.WHITE;
        float stroke = 2;
        MSGraphic originalGraphic = sourceGraphics.get(0);
        if (originalGraphic != null) {
            if (originalGraphic.getProps().containsKey("color")) {
                color = Utils.parseColor(originalGraphic.getProps().get("color"), color);
            }
            if (originalGraphic instanceof MSGraphicTrace) {
                stroke = ((MSGraphicTrace) originalGraphic).getPenSize();
            }
        }
        ArrayList<MSGraphic> currentmsgraphics = new ArrayList<>();
        // Shapes the mapper turns into null are skipped. Each kept graphic gets this action's user
        // info and colour, and recognizer-aware graphics also read the full shape info before
        // being added to the page.
        for (ShapeInfo shapeInfo : recognitionresult.shapes) {
            shapeInfo.stroke = stroke;
            MSGraphic msGraphic = ShapeInfoMapper.toGraphic(shapeInfo);
            if (msGraphic != null) {
                msGraphic.setUserInfo(getUserInfo());
                if (msGraphic instanceof MSAutoUpdateColorInterface) {
                    ((MSAutoUpdateColorInterface) msGraphic).setGraphicColor(color);
                }
                if (msGraphic instanceof MSShapeRecognizerInterface) {
                    ((MSShapeRecognizerInterface) msGraphic).toGraphic(shapeInfo);
                }
                currentmsgraphics.add(msGraphic);

                page.getGraphicManager().addGraphic(msGraphic);
            }
        }
        setMsGraphics(currentmsgraphics);

        sendDrawerMessage(MSWBDrawerMessageType.SHAPE_RECOGNIZE_END);
    }

    @Override
    protected void onAsync(Object params) {
    }

    @Override
    protected void onUndo(Object params) {
        sendDrawerMessage(MSWBDrawerMessageType.SHAPE_RECOGNIZE_UNDO);
    }

    @Override
    protected void onRedo(Object params) {
        sendDrawerMessage(MSWBDrawerMessageType.SHAPE_RECOGNIZE_REDO);
    }

    @Override
    public RectF updateDoing() {
        return null;
    }

    @Override
    public RectF updateStart() {
        return null;
    }

    /**
     * Hides the source strokes and shows the new shapes. The bound starts as a copy of
     * sourceBounds and grows by each shape's bound; the right edge is then widened by 10, so a
     * span from 100 to 300 repaints up to 310.
     */
    @Override
    public RectF updateEnd() {
        page.getPageThumbnail().dirtyThumbnail();

        for (MSGraphic graphic : sourceGraphics) {
            graphic.setAvailable(false);
        }

        RectF totalBounds = new RectF();
        totalBounds.set(sourceBounds);

        if (getMsGraphics() != null) {
            for (MSGraphic msGraphic : getMsGraphics()) {
                msGraphic.setAvailable(true);
                totalBounds.union(msGraphic.getBound());
            }
        }
        totalBounds.right += 10;
        return totalBounds;
    }

    /**
     * Reverses updateEnd: sources are shown again and recognized shapes hidden, over the same
     * widened area.
     */
    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();

        for (MSGraphic graphic : sourceGraphics) {
            graphic.setAvailable(true);
        }

        RectF totalBounds = new RectF();
        totalBounds.union(sourceBounds);
        if (getMsGraphics() != null) {
            for (MSGraphic msGraphic : getMsGraphics()) {
                msGraphic.setAvailable(false);
                totalBounds.union(msGraphic.getBound());
            }
        }
        totalBounds.right += 10;
        return totalBounds;
    }

    /**
     * Repeats the visibility swap of updateEnd for redo.
     */
    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();

        for (MSGraphic graphic : sourceGraphics) {
            graphic.setAvailable(false);
        }

        RectF totalBounds = new RectF();
        totalBounds.union(sourceBounds);
        if (getMsGraphics() != null) {
            for (MSGraphic msGraphic : getMsGraphics()) {
                msGraphic.setAvailable(true);
                totalBounds.union(msGraphic.getBound());
            }
        }
        totalBounds.right += 10;
        return totalBounds;
    }

    public ArrayList<MSGraphic> getMsGraphics() {
        return msGraphics;
    }

    public void setMsGraphics(ArrayList<MSGraphic> msGraphics) {
        this.msGraphics = msGraphics;
    }

    public List<MSGraphic> getSourceGraphics() {
        return sourceGraphics;
    }

    public void setSourceGraphics(List<MSGraphic> sourceGraphics) {
        // Copies the given list into the existing one instead of keeping the caller's reference.
        this.sourceGraphics.clear();
        this.sourceGraphics.addAll(sourceGraphics);
    }

    public RectF getSourceBounds() {
        return sourceBounds;
    }

    public void setSourceBounds(RectF sourceBounds) {
        // Keeps the caller's rect itself; updateEnd copies it with set() and the others union it
        // into a new rect, so repainting never modifies it.
        this.sourceBounds = sourceBounds;
    }

    /**
     * Sends nothing while the page has no drawer; the message is flagged remote when the user is
     * in remote mode or replaying cached messages.
     */
    private void sendDrawerMessage(int messageType) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(messageType, this);
            if (null != getUserInfo())
                msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
            page.getDrawer().requestDraw(msg);
        }
    }
}
