/*
 * Drawer message that holds one triangle data object, whose action is given at construction and
 * whose points start null. combine merges a matching message by copying its start and end points
 * into empty slots. It does so only when the other message has a non-null action, so data without
 * an action adds nothing. Slots that are already filled keep their first value. isSameMessage
 * accepts only another triangle message of the same type, so messages of other classes are never
 * merged into this one.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawEquilateralTriangleMsg extends MSWBDrawerMessage {

    private MSWBDrawerDrawEquilateralTriangleData mswbDrawerDrawEquilateralTriangleData;

    public MSWBDrawerDrawEquilateralTriangleMsg(MSActionDrawEquilateralTriangle actionDrawEquilateralTriangle , int messageType) {
        mswbDrawerDrawEquilateralTriangleData = new MSWBDrawerDrawEquilateralTriangleData();
        mswbDrawerDrawEquilateralTriangleData.actionDrawEquilateralTriangle = actionDrawEquilateralTriangle;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMsg) {
        if(!(otherMsg instanceof MSWBDrawerDrawEquilateralTriangleMsg)){
            return;
        }
        MSWBDrawerDrawEquilateralTriangleData otherData = (MSWBDrawerDrawEquilateralTriangleData) otherMsg.getData();
        if(otherData.actionDrawEquilateralTriangle != null && otherData.startPoint != null && mswbDrawerDrawEquilateralTriangleData.startPoint == null){
            mswbDrawerDrawEquilateralTriangleData.startPoint = otherData.startPoint;
        }
        if(otherData.actionDrawEquilateralTriangle != null && otherData.endPoint != null && mswbDrawerDrawEquilateralTriangleData.endPoint == null){
            mswbDrawerDrawEquilateralTriangleData.endPoint = otherData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawEquilateralTriangleData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg instanceof MSWBDrawerDrawEquilateralTriangleMsg && otherMsg.getType() == this.getType();
    }
}
