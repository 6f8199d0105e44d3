/*
 * Abstract base for whiteboard drawer messages: each has an int type set by its subclass, a
 * remote-drawing flag that starts false, a payload from getData and a duplicate test in
 * isSameMessage; combine does nothing unless overridden.
 */
package com.gartanix.mswbframework.wbdrawer;

import java.io.Serializable;

public abstract class MSWBDrawerMessage implements Serializable {

    protected int messageType;
    protected boolean isRemoteDrawerMode =false;

    /**标记是否为远端绘制模式*/
    public void setRemoteDrawerMode(boolean remoteDrawerMode) {
        isRemoteDrawerMode = remoteDrawerMode;
    }

    /**
     *
     * 用于合并消息的逻辑，默认不做处理
     *
     */
    public void combine(MSWBDrawerMessage message){

    }

    public int getType(){
        return messageType;
    }

    public abstract Object getData();


    /**
     * 判断当前消息与message 是否是同样的消息，用于排重处理
     */
    public abstract boolean isSameMessage(MSWBDrawerMessage message);


    public boolean isRemoteDrawerMode() {
        return isRemoteDrawerMode;
    }
}
