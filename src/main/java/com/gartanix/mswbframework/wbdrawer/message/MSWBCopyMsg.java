/*
 * Simple drawer message whose isSameMessage matches any message of the same type, whatever its
 * class or data.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;

public class MSWBCopyMsg extends MSSimpleDrawerMsg{
    public MSWBCopyMsg(int type, Object data) {
        super(type, data);
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage otherMsg) {
        return otherMsg.getType() == this.getType();
    }
}
