/*
 * Carries one erase action together with the wall-clock time in milliseconds when the message was
 * built.
 */
package com.gartanix.mswbframework.wbdrawer;

import com.gartanix.mswbframework.action.MSAction;

public class MSWBRectErasureMsg extends MSWBDrawerMessage {

    private MSAction actionRectErasure;
    private long actionTime;


    public MSWBRectErasureMsg(int type, MSAction actionEraser) {
        this.messageType = type;
        this.actionRectErasure = actionEraser;
        //记录消息创建时间
        actionTime = System.currentTimeMillis();
    }

    @Override
    public Object getData() {
        return actionRectErasure;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage message) {
        if(message.getType() != messageType)
            return false;
        Object action = message.getData();
        // Identity comparison: a matching type is not enough, the other message must hold this
        // very action object, not an equal copy.
        if(actionRectErasure == action)
            return true;
        return false;
    }
}
