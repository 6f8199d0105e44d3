/*
 * Wraps one action in a data object returned by getData; isSameMessage calls two messages alike
 * only when both are of this class and report equal type values.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

/**
 * @desc 发消息
 */
public class MSWBDrawerSendActionMsg extends MSWBDrawerMessage {
    private MSWBDrawerSendActionData mswbDrawerSendActionData;
    /**
     * The action is stored as given, null included.
     */
    public MSWBDrawerSendActionMsg(MSAction msAction,int messageType){
        mswbDrawerSendActionData=new MSWBDrawerSendActionData();
        this.mswbDrawerSendActionData.msAction=msAction;
        this.messageType=messageType;
    }

    @Override
    public Object getData() {
        return mswbDrawerSendActionData;
    }


    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMessage) {
        return otherMessage instanceof MSWBDrawerSendActionMsg && otherMessage.getType()==getType();
    }

}
