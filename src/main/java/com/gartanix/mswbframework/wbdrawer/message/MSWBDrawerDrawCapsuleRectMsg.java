/*
 * Drawer message that holds one capsule-rect data object and fills its points from other messages
 * of the same class. Each point is copied from the other message only if the other carries an
 * action and that point, and this message's point is still empty. A later value never replaces one
 * already set. For example, a first combine giving end E, then a second giving end F, leaves E.
 * isSameMessage matches only this class with an equal type; the points start null.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawCapsuleRectMsg extends MSWBDrawerMessage {

    private MSWBDrawerDrawCapsuleRectData mswbDrawerDrawCapsuleRectData;

    public MSWBDrawerDrawCapsuleRectMsg(MSAction actionDrawCapsuleRect , int messageType) {
        mswbDrawerDrawCapsuleRectData = new MSWBDrawerDrawCapsuleRectData();
        mswbDrawerDrawCapsuleRectData.actionDrawCapsuleRect = actionDrawCapsuleRect;
        this.messageType = messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMsg) {
        if(!(otherMsg instanceof MSWBDrawerDrawCapsuleRectMsg)){
            return;
        }
        MSWBDrawerDrawCapsuleRectData otherData = (MSWBDrawerDrawCapsuleRectData) otherMsg.getData();
        if(otherData.actionDrawCapsuleRect != null && otherData.startPoint != null && mswbDrawerDrawCapsuleRectData.startPoint == null){
            mswbDrawerDrawCapsuleRectData.startPoint = otherData.startPoint;
        }
        if(otherData.actionDrawCapsuleRect != null && otherData.endPoint != null && mswbDrawerDrawCapsuleRectData.endPoint == null){
            mswbDrawerDrawCapsuleRectData.endPoint = otherData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawCapsuleRectData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg instanceof MSWBDrawerDrawCapsuleRectMsg && otherMsg.getType() == this.getType();
    }
}
