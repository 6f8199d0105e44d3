/*
 * Wraps a pentagon action, stored under actionPentagon, in a fresh data object. It merges missing
 * points only from another pentagon message, and matches only messages of this class with an equal
 * type value.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawPentagonMsg extends MSWBDrawerMessage {
    private MSWBDrawerDrawPentagonData mswbDrawerDrawPentagonData;

    public MSWBDrawerDrawPentagonMsg(MSAction actionDrawPencil, int messageType) {
        this.messageType = messageType;
        mswbDrawerDrawPentagonData = new MSWBDrawerDrawPentagonData();
        // Both points start null and are filled later through combine or through the object that
        // getData returns.
        this.mswbDrawerDrawPentagonData.actionPentagon = actionDrawPencil;
    }

    @Override
    public Object getData() {
        return this.mswbDrawerDrawPentagonData;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMessage) {
        // Messages of any other class are ignored and change nothing.
        if (!(otherMessage instanceof MSWBDrawerDrawPentagonMsg)) {
            return;
        }
        MSWBDrawerDrawPentagonData lastMSWBDrawerDrawPentagonData = (MSWBDrawerDrawPentagonData) otherMessage.getData();
        // Each point is taken from the other message only if that point is set, the other action
        // is non-null and this point is still null. For example, own start null and other start
        // (4,1) give start (4,1), while a null action in the other message copies neither point.
        if (lastMSWBDrawerDrawPentagonData.actionPentagon != null && lastMSWBDrawerDrawPentagonData.startPoint != null && this.mswbDrawerDrawPentagonData.startPoint == null) {
            this.mswbDrawerDrawPentagonData.startPoint = lastMSWBDrawerDrawPentagonData.startPoint;
        }
        if (lastMSWBDrawerDrawPentagonData.actionPentagon != null && lastMSWBDrawerDrawPentagonData.endPoint != null && this.mswbDrawerDrawPentagonData.endPoint == null) {
            this.mswbDrawerDrawPentagonData.endPoint = lastMSWBDrawerDrawPentagonData.endPoint;
        }
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerDrawPentagonMsg && otherMessage.getType() == getType();
    }
}
