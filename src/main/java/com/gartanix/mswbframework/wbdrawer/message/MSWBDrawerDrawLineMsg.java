/*
 * Carries a line action with optional start and end points, lets this message fill points it lacks
 * from another line message, and matches messages by class and equal type values.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawLineMsg extends MSWBDrawerMessage {
    /**
     * Built once in the constructor and handed out by getData, so combine and any caller of
     * getData read and change this same object.
     */
    private MSWBDrawerDrawLineData mswbDrawerDrawLineData;

    public MSWBDrawerDrawLineMsg(MSAction actionLine, int messageType) {
        mswbDrawerDrawLineData = new MSWBDrawerDrawLineData();
        mswbDrawerDrawLineData.actionLine = actionLine;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMessage) {
        if (!(otherMessage instanceof MSWBDrawerDrawLineMsg)) {
            return;
        }
        MSWBDrawerDrawLineData lastMSWBDrawerDrawLineData = (MSWBDrawerDrawLineData) otherMessage.getData();
        // A point is copied only when the other message has a non-null action and that point, and
        // this message still lacks it. For example, own start null and end (5,5), and other start
        // (1,1) and end (9,9), give start (1,1) and end (5,5). The PointF object is shared between
        // the two, not copied.
        if (lastMSWBDrawerDrawLineData.actionLine != null && lastMSWBDrawerDrawLineData.startPoint != null && mswbDrawerDrawLineData.startPoint == null) {
            mswbDrawerDrawLineData.startPoint = lastMSWBDrawerDrawLineData.startPoint;
        }
        if (lastMSWBDrawerDrawLineData.actionLine != null && lastMSWBDrawerDrawLineData.endPoint != null && mswbDrawerDrawLineData.endPoint == null) {
            mswbDrawerDrawLineData.endPoint = lastMSWBDrawerDrawLineData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawLineData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerDrawLineMsg && otherMessage.getType() == getType();
    }
}
