/*
 * Wraps a rhombus action in a data object, lets it take start or end points it lacks from another
 * rhombus message, and matches only rhombus messages with an equal type value.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBDrawerDrawRhombusMsg extends MSWBDrawerMessage {
    private MSWBDrawerDrawRhombusData mswbDrawerDrawRhombusData;

    public MSWBDrawerDrawRhombusMsg(MSAction actionDrawRhombus, int messageType) {
        mswbDrawerDrawRhombusData=new MSWBDrawerDrawRhombusData();
        this.mswbDrawerDrawRhombusData.actionDrawRhombus=actionDrawRhombus;
        // Both points are null after construction, so getData first returns only the action.
        this.messageType=messageType;
    }

    @Override
    public void combine(MSWBDrawerMessage otherMessage) {
        // Merging with any other message class is a no-op.
        if (!(otherMessage instanceof MSWBDrawerDrawRhombusMsg)) {
            return;
        }
        MSWBDrawerDrawRhombusData lastMSWBDrawerDrawRhombusData= (MSWBDrawerDrawRhombusData) otherMessage.getData();

        // Copying needs a non-null action in the other message, a set point there, and a null
        // point here, so values already set are never replaced. For example, own start null and
        // end null, with other start (0,0) and end (6,2), give both points, and both messages
        // share the same PointF objects.
        if (lastMSWBDrawerDrawRhombusData.actionDrawRhombus!=null&&lastMSWBDrawerDrawRhombusData.startPoint!=null&&mswbDrawerDrawRhombusData.startPoint==null){
            mswbDrawerDrawRhombusData.startPoint=lastMSWBDrawerDrawRhombusData.startPoint;
        }
        if (lastMSWBDrawerDrawRhombusData.actionDrawRhombus!=null&&lastMSWBDrawerDrawRhombusData.endPoint!=null&&mswbDrawerDrawRhombusData.endPoint==null){
            mswbDrawerDrawRhombusData.endPoint=lastMSWBDrawerDrawRhombusData.endPoint;
        }
    }

    @Override
    public Object getData() {
        return mswbDrawerDrawRhombusData;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerDrawRhombusMsg && otherMessage.getType() == getType();
    }
}
