/*
 * Drawer message that holds one circle data object, whose action is fixed at construction. combine
 * fills each missing point from another circle message, but only when that message has a non-null
 * action and point. A point that is already set is kept, so repeated combines keep the earliest
 * start and end seen. Messages of another class are ignored by combine and never count as the
 * same, even with an equal type.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawCircleMsg extends MSWBDrawerMessage {
    private MSWBDrawerDrawCircleData mswbDrawerDrawCircleData;
    public MSWBDrawerDrawCircleMsg(MSActionDrawCircle actionDrawCircle , int messageType) {
        mswbDrawerDrawCircleData = new MSWBDrawerDrawCircleData();
        mswbDrawerDrawCircleData.actionDrawCircle = actionDrawCircle;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMsg) {
        if(!(otherMsg instanceof MSWBDrawerDrawCircleMsg)){
            return;
        }
        MSWBDrawerDrawCircleData otherData = (MSWBDrawerDrawCircleData) otherMsg.getData();
        if(otherData.actionDrawCircle != null && otherData.startPoint != null && mswbDrawerDrawCircleData.startPoint == null){
            mswbDrawerDrawCircleData.startPoint = otherData.startPoint;
        }
        if(otherData.actionDrawCircle != null && otherData.endPoint != null && mswbDrawerDrawCircleData.endPoint == null){
            mswbDrawerDrawCircleData.endPoint = otherData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawCircleData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg instanceof MSWBDrawerDrawCircleMsg && otherMsg.getType() == this.getType();
    }
}
