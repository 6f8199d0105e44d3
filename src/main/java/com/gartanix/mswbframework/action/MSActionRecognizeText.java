/*
 * The recognition result arrives in onEnd. onEnd copies the sources, bounds and text, generates a
 * text graphic with a color taken from the first source, and adds it to the graphic manager. It
 * then posts the end message and, outside remote mode, creates or reactivates the name label.
 * onAsync posts the same end message and handles the label in remote mode. The update methods
 * switch availability and return a redraw area widened by 10 on the right.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBTextRecognizeMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Replaces handwritten source graphics with one recognized text graphic. End hides the sources and
 * shows the text, undo hides the text and name label and shows the sources again, and redo repeats end.
 */
public class MSActionRecognizeText extends MSAction {
    /**
     * This list object is never replaced; the setter clears it and copies entries in, so changing
     * the caller's list later does not affect it.
     */
    protected List<MSGraphic> sourceGraphics = new ArrayList();
    /**
     * The setter stores the given rectangle object itself, not a copy.
     */
    protected RectF sourceBounds = new RectF();
    protected MSGraphicText msGraphicText;
    protected String resultString;
    protected MSGraphicNameLabel graphicNameLabel;

    public MSActionRecognizeText(MSPage page) {
        super(page);
    }

    public int getType() {
        return MSActionType.ACTION_RECOGNIZE_TEXT;
    }

    public List<MSGraphic> getSourceGraphics() {
        return this.sourceGraphics;
    }

    public void setSourceGraphics(List<MSGraphic> sourceGraphics) {
        this.sourceGraphics.clear();
        this.sourceGraphics.addAll(sourceGraphics);
    }

    public MSGraphicText getMsGraphicText() {
        return this.msGraphicText;
    }

    public void setMsGraphicText(MSGraphicText msGraphicText) {
        this.msGraphicText = msGraphicText;
    }

    public RectF getSourceBounds() {
        return this.sourceBounds;
    }

    public void setSourceBounds(RectF sourceBounds) {
        this.sourceBounds = sourceBounds;
    }

    public String getResultString() {
        return this.resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return this.graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

    protected void onStart(Object paramObject) {
    }

    protected void onDoing(Object paramObject) {
    }

    protected void onEnd(Object paramObject) {
        if (paramObject instanceof RecognizeResult) {
            RecognizeResult recognizeResult = (RecognizeResult)paramObject;
            this.setSourceGraphics(recognizeResult.sourceGraphics);
            this.setSourceBounds(recognizeResult.totalBounds);
            this.setResultString(recognizeResult.text);
            // When onEnd runs again, the earlier text graphic is unloaded and dropped before a new
            // one is generated.
            if (this.msGraphicText != null) {
                this.msGraphicText.unload();
                this.msGraphicText = null;
            }

            // -1 is kept when the first source graphic has no "color" property, and it is also
            // passed to parseColor as the fallback. Only the first source decides the text color.
            int color = -1;
            MSGraphic firstGraphic = this.sourceGraphics.get(0);
            if (firstGraphic != null && firstGraphic.getProps().containsKey("color")) {
                color = Utils.parseColor(firstGraphic.getProps().get("color"), -1);
            }

            this.msGraphicText = (MSGraphicText) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TEXT);
            this.msGraphicText.setUserInfo(this.getUserInfo().clone());
            this.msGraphicText.setTextColor(color);
            this.msGraphicText.setTextWithBounds(this.resultString, this.sourceBounds);
            // Anchors the label 20 to the right of and 30 below the text's top-left corner; for
            // example, a bound at left 100, top 200 gives (120, 230).
            this.msGraphicText.setNameLabelStartPointF(this.msGraphicText.getBound().left + 20.0F, this.msGraphicText.getBound().top + 30.0F);
            this.page.getGraphicManager().addGraphic(this.msGraphicText);
            this.sendDrawerMessage(MSWBDrawerMessageType.TEXT_RECOGNIZE_END);
            // Outside remote mode, a label is created only once. If creation returns null, onEnd
            // returns early, so the NAMELABEL_ADD message is not sent.
            if (!this.getUserInfo().isRemoteMode() && this.graphicNameLabel == null) {
                MSGraphicNameLabel nameLabel = MSGraphicNameLabel.initialNameLabel(this.getMsGraphicText().getNameLabelStartPointF(), this.getUserInfo(), this.page);
                if (nameLabel == null) {
                    return;
                }

                this.setGraphicNameLabel(nameLabel);
                nameLabel.setParentGraphicId(this.getMsGraphicText().getId());
                nameLabel.setAvailable(true);
            }

            // A label that already exists is made visible again and given a fresh start timestamp
            // each time this runs, before the add message is posted.
            if (!this.getUserInfo().isRemoteMode() && this.graphicNameLabel != null) {
                this.graphicNameLabel.setAvailable(true);
                this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
                this.sendDrawerMessage(MSWBDrawerMessageType.TEXT_RECOGNIZE_NAMELABEL_ADD);
            }
        }

    }

    protected void onUndo(Object paramObject) {
        this.sendDrawerMessage(MSWBDrawerMessageType.TEXT_RECOGNIZE_UNDO);
    }

    protected void onRedo(Object paramObject) {
        this.sendDrawerMessage(MSWBDrawerMessageType.TEXT_RECOGNIZE_REDO);
    }

    /**
     * Expects msGraphicText to be set already, since in remote mode the label is anchored at its
     * start point. A null label is skipped here without returning early.
     */
    protected void onAsync(Object paramObject) {
        this.sendDrawerMessage(MSWBDrawerMessageType.TEXT_RECOGNIZE_END);
        if (this.getUserInfo().isRemoteMode()) {
            if (this.graphicNameLabel == null) {
                MSGraphicNameLabel nameLabel = MSGraphicNameLabel.initialNameLabel(this.getMsGraphicText().getNameLabelStartPointF(), this.getUserInfo(), this.page);
                if (nameLabel != null) {
                    this.setGraphicNameLabel(nameLabel);
                    nameLabel.setParentGraphicId(this.getMsGraphicText().getId());
                    nameLabel.setAvailable(true);
                }
            }

            if (this.graphicNameLabel != null) {
                this.graphicNameLabel.setAvailable(true);
                this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            }
        }

    }

    /**
     * Without a drawer, no message is built or sent. Remote-drawer mode follows the user info's
     * remote or cache-message flag.
     */
    private void sendDrawerMessage(int messageType) {
        if (this.page.getDrawer() != null) {
            MSWBTextRecognizeMsg textRecognizeMsg = new MSWBTextRecognizeMsg(messageType, this);
            if (this.getUserInfo() != null) {
                textRecognizeMsg.setRemoteDrawerMode(this.getUserInfo().isRemoteMode() || this.getUserInfo().isCacheMsg());
            }

            this.page.getDrawer().requestDraw(textRecognizeMsg);
        }
    }

    public MSGraphic getGraphic4Remote() {
        return this.getMsGraphicText();
    }

    public RectF updateStart() {
        return null;
    }

    public RectF updateDoing() {
        return null;
    }

    /**
     * Hides every source and shows the text. The area starts as a copy of sourceBounds and is
     * joined with the text bound. Unlike undo and redo, it leaves out the name label.
     */
    public RectF updateEnd() {
        this.page.getPageThumbnail().dirtyThumbnail();
        Iterator iterator = this.sourceGraphics.iterator();

        while(iterator.hasNext()) {
            MSGraphic graphic = (MSGraphic)iterator.next();
            graphic.setAvailable(false);
        }

        RectF rectF = new RectF();
        rectF.set(this.sourceBounds);
        if (this.msGraphicText != null) {
            this.msGraphicText.setAvailable(true);
            rectF.union(this.msGraphicText.getBound());
        }

        rectF.right += 10.0F;
        return rectF;
    }

    /**
     * Brings the sources back and hides the text and its label. The area covers all three, plus 10
     * extra on the right.
     */
    public RectF updateUndo() {
        this.page.getPageThumbnail().dirtyThumbnail();
        for (MSGraphic graphic : this.sourceGraphics) {
            graphic.setAvailable(true);
        }

        // Android's union into an empty rect takes the other rect as is, so the result spans the
        // source area, the text and the label.
        RectF rectF = new RectF();
        rectF.union(this.sourceBounds);
        if (this.msGraphicText != null) {
            this.msGraphicText.setAvailable(false);
            rectF.union(this.msGraphicText.getBound());
        }

        if (this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(false);
            rectF.union(this.graphicNameLabel.getBound());
        }

        rectF.right += 10.0F;
        return rectF;
    }

    /**
     * Repeats the end state: the sources are hidden, and the text and label are shown again. The
     * area covers the sources, text and label.
     */
    public RectF updateRedo() {
        this.page.getPageThumbnail().dirtyThumbnail();
        for (MSGraphic graphic : this.sourceGraphics) {
            graphic.setAvailable(false);
        }

        RectF rectF = new RectF();
        rectF.union(this.sourceBounds);
        if (this.msGraphicText != null) {
            this.msGraphicText.setAvailable(true);
            rectF.union(this.msGraphicText.getBound());
        }

        if (this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(true);
            rectF.union(this.graphicNameLabel.getBound());
        }

        rectF.right += 10.0F;
        return rectF;
    }
}
