/*
 * Drawer message that owns one arrow-line data object. The action is set at construction; the
 * points are filled only by combining with other messages of this class. combine takes a point
 * from the other message only when the other has an action and that point, and this message's
 * point is still null, so the first value wins. For example, if this holds start A and the other
 * holds start B and end C, only C is taken. isSameMessage needs the same class and type.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawArrowLineMsg extends MSWBDrawerMessage {

    private MSWBDrawerDrawArrowLineData mswbDrawerDrawArrowLineData;

    public MSWBDrawerDrawArrowLineMsg(MSAction actionDrawArrowLine , int messageType) {
        mswbDrawerDrawArrowLineData = new MSWBDrawerDrawArrowLineData();
        mswbDrawerDrawArrowLineData.actionDrawArrowLine = actionDrawArrowLine;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMsg) {
        if(!(otherMsg instanceof MSWBDrawerDrawArrowLineMsg)){
            return;
        }
        // The cast relies on every message of this class returning its own data object from
        // getData.
        MSWBDrawerDrawArrowLineData otherData = (MSWBDrawerDrawArrowLineData) otherMsg.getData();
        if(otherData.actionDrawArrowLine != null && otherData.startPoint != null && mswbDrawerDrawArrowLineData.startPoint == null){
            mswbDrawerDrawArrowLineData.startPoint = otherData.startPoint;
        }
        if(otherData.actionDrawArrowLine != null && otherData.endPoint != null && mswbDrawerDrawArrowLineData.endPoint == null){
            mswbDrawerDrawArrowLineData.endPoint = otherData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawArrowLineData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg instanceof MSWBDrawerDrawArrowLineMsg && otherMsg.getType() == this.getType();
    }

}
