/*
 * Carries a draw-trace action in a one-element list under the type given at construction,
 * optionally flagged as remote. Two messages count as the same when their types match and that
 * type is not one of the trace start, end, invalidate, undo or redo types.
 */
package com.gartanix.mswbframework.wbdrawer;

import com.gartanix.mswbframework.action.MSActionDrawTrace;

import java.util.ArrayList;
import java.util.List;

public class MSWBDrawtraceMsg extends MSWBDrawerMessage {

    private List<MSActionDrawTrace> actionDrawTraceList = new ArrayList<MSActionDrawTrace>();

    public MSWBDrawtraceMsg(int type, MSActionDrawTrace actionDrawTrace) {
        this.messageType = type;
        actionDrawTraceList.add(actionDrawTrace);
    }

    public MSWBDrawtraceMsg(int type, MSActionDrawTrace actionDrawTrace, boolean isRemote) {
        this.messageType = type;
        actionDrawTraceList.add(actionDrawTrace);
        this.isRemoteDrawerMode = isRemote;
    }

    @Override
    public Object getData() {
        return actionDrawTraceList;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage message) {
        // Payloads are never compared, so two messages of a shared other type match even with
        // different traces, while a start message never matches anything.
        if(message.getType() == messageType
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_END
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_START
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_INVALIDATE
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_UNDO
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_REDO){
            return true;
        }
        return false;
    }
}
