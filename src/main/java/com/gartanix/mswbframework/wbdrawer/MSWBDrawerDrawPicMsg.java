/*
 * Drawer message that counts any message of the same type as the same, ignoring data.
 */
package com.gartanix.mswbframework.wbdrawer;

public class MSWBDrawerDrawPicMsg extends MSSimpleDrawerMsg {
    public MSWBDrawerDrawPicMsg(int type, Object data) {
        super(type, data);
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage msg) {
        return msg.getType() == this.getType();
    }
}
