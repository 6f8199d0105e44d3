/*
 * Wraps a rectangle action in a new data object, takes missing start and end points only from
 * another rectangle message, and counts two messages as alike when the class and type values
 * match.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawRectMsg extends MSWBDrawerMessage {
    private MSWBDrawerDrawRectData mswbDrawerDrawRectData;

    public MSWBDrawerDrawRectMsg(MSAction actionDrawNormalRect,int messageType) {
        mswbDrawerDrawRectData=new MSWBDrawerDrawRectData();
        mswbDrawerDrawRectData.actionDrawRect=actionDrawNormalRect;
        // The points are left null here; only combine or edits through getData set them.
        this.messageType=messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMessage) {
        // A message of a different class is skipped and this one stays unchanged.
        if (!(otherMessage instanceof MSWBDrawerDrawRectMsg)) {
            return;
        }
        MSWBDrawerDrawRectData lastMSWBDrawerDrawRectData= (MSWBDrawerDrawRectData) otherMessage.getData();

        // A point is filled only while it is still null here and the other message has both an
        // action and that point. Own end (8,8) and other end (3,3) keep (8,8); a shared PointF
        // reference is copied, not a new point.
        if (lastMSWBDrawerDrawRectData.actionDrawRect!=null&&lastMSWBDrawerDrawRectData.startPoint!=null&&mswbDrawerDrawRectData.startPoint==null){
            mswbDrawerDrawRectData.startPoint=lastMSWBDrawerDrawRectData.startPoint;
        }
        if (lastMSWBDrawerDrawRectData.actionDrawRect!=null&&lastMSWBDrawerDrawRectData.endPoint!=null&&mswbDrawerDrawRectData.endPoint==null){
            mswbDrawerDrawRectData.endPoint=lastMSWBDrawerDrawRectData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawRectData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerDrawRectMsg && otherMessage.getType() == getType();
    }
}
