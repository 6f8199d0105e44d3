/*
 * Wraps a parallelogram action in a new data object whose points start null. combine fills those
 * points from an earlier parallelogram message, and isSameMessage needs both the same class and
 * equal type values.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawParallelogramMsg extends MSWBDrawerMessage {
    private MSWBDrawerDrawParallelogramData mswbDrawerDrawParallelogramData;

    public MSWBDrawerDrawParallelogramMsg(MSAction actionDrawParallelogram, int messageType) {
        mswbDrawerDrawParallelogramData = new MSWBDrawerDrawParallelogramData();
        // The action is stored as given, null included; the points stay null until combine or a
        // caller of getData sets them.
        this.mswbDrawerDrawParallelogramData.actionDrawParallelogram = actionDrawParallelogram;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMessage) {
        // A message of any other class leaves this one unchanged.
        if (!(otherMessage instanceof MSWBDrawerDrawParallelogramMsg)) {
            return;
        }
        MSWBDrawerDrawParallelogramData lastMSWBDrawerDrawParallelogramData = (MSWBDrawerDrawParallelogramData) otherMessage.getData();
        // Points already set here always win. With own start (2,3) and other start (7,7), start
        // stays (2,3). If the other action is null, nothing is copied even when its points are
        // set, and a copied PointF is the same object in both messages.
        if (lastMSWBDrawerDrawParallelogramData.actionDrawParallelogram != null && lastMSWBDrawerDrawParallelogramData.startPoint != null && this.mswbDrawerDrawParallelogramData.startPoint == null) {
            this.mswbDrawerDrawParallelogramData.startPoint = lastMSWBDrawerDrawParallelogramData.startPoint;
        }
        if (lastMSWBDrawerDrawParallelogramData.actionDrawParallelogram != null && lastMSWBDrawerDrawParallelogramData.endPoint != null && this.mswbDrawerDrawParallelogramData.endPoint == null) {
            this.mswbDrawerDrawParallelogramData.endPoint = lastMSWBDrawerDrawParallelogramData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawParallelogramData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerDrawParallelogramMsg && otherMessage.getType() == getType();
    }
}
