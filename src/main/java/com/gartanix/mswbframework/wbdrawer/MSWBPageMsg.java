/*
 * Passes type and data to MSSimpleDrawerMsg and counts any FPAGE_CHANGE message as the same,
 * whatever this message's own type or data.
 */
package com.gartanix.mswbframework.wbdrawer;

public class MSWBPageMsg extends MSSimpleDrawerMsg{

    public MSWBPageMsg(int type, Object data) {
        super(type, data);
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage message) {
        //页面切换消息视为同一消息
        if(message.getType() == MSWBDrawerMessageType.FPAGE_CHANGE){
            return true;
        }
        return false;
    }
}
