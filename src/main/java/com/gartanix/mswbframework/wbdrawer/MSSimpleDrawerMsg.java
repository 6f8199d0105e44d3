/*
 * Drawer message that holds a type and an arbitrary data object.
 */
package com.gartanix.mswbframework.wbdrawer;

public class MSSimpleDrawerMsg extends MSWBDrawerMessage {
    private Object data;

    public MSSimpleDrawerMsg(int type, Object data) {
        super();
        this.messageType = type;
        this.data = data;
    }

    @Override
    public Object getData() {
        return this.data;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage msg) {
        // Data is compared by reference, so equal but distinct objects do not match.
        return (msg.getType() == this.messageType) && (msg.getData() == this.data);
    }
}
