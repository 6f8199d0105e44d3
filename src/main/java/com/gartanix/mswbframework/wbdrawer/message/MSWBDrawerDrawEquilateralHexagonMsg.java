/*
 * Drawer message that holds one hexagon data object, with the action set at construction and both
 * points left null. combine checks each point on its own. If the other hexagon message carries an
 * action and a point that this one lacks, the point is copied. A point here that is already
 * non-null is never overwritten. For example, when this has no points and the other has only a
 * start, the start is copied and the end stays null. Other message classes are skipped by combine,
 * and isSameMessage also needs an equal type.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawEquilateralHexagonMsg extends MSWBDrawerMessage {

    private MSWBDrawerDrawEquilateralHexagonData mswbDrawerDrawEquilateralHexagonData;
    public MSWBDrawerDrawEquilateralHexagonMsg(MSAction actionEquilateralHexagon , int messageType) {
        mswbDrawerDrawEquilateralHexagonData = new MSWBDrawerDrawEquilateralHexagonData();
        mswbDrawerDrawEquilateralHexagonData.actionEquilateralHexagon = actionEquilateralHexagon;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMsg) {
        if(!(otherMsg instanceof MSWBDrawerDrawEquilateralHexagonMsg)){
            return;
        }
        MSWBDrawerDrawEquilateralHexagonData otherData = (MSWBDrawerDrawEquilateralHexagonData) otherMsg.getData();
        if(otherData.actionEquilateralHexagon != null && otherData.startPoint != null && mswbDrawerDrawEquilateralHexagonData.startPoint == null){
            mswbDrawerDrawEquilateralHexagonData.startPoint = otherData.startPoint;
        }
        if(otherData.actionEquilateralHexagon != null && otherData.endPoint != null && mswbDrawerDrawEquilateralHexagonData.endPoint == null){
            mswbDrawerDrawEquilateralHexagonData.endPoint = otherData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawEquilateralHexagonData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg instanceof MSWBDrawerDrawEquilateralHexagonMsg && otherMsg.getType() == this.getType();
    }
}
