/*
 * Same scheme as the plain draw-trace message but for traces with recognition: one action in a
 * list, a type, an optional remote flag, and a duplicate test keyed only on type.
 */
package com.gartanix.mswbframework.wbdrawer;

import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;

import java.util.ArrayList;
import java.util.List;

public class MSWBDrawtraceRecognizeMsg extends MSWBDrawerMessage {

    /**
     * Holds exactly the constructor's action; combine is not overridden, so nothing in this class
     * adds more entries.
     */
    private List<MSActionDrawTraceWithRecognize> actionDrawTraceList = new ArrayList<MSActionDrawTraceWithRecognize>();

    public MSWBDrawtraceRecognizeMsg(int type, MSActionDrawTraceWithRecognize actionDrawTrace) {
        messageType = type;
        actionDrawTraceList.add(actionDrawTrace);
    }

    public MSWBDrawtraceRecognizeMsg(int type, MSActionDrawTraceWithRecognize actionDrawTrace,boolean isRemoteDrawerMode) {
        messageType = type;
        actionDrawTraceList.add(actionDrawTrace);
        this.isRemoteDrawerMode = isRemoteDrawerMode;
    }

    @Override
    public Object getData() {
        return actionDrawTraceList;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage message) {
        // Excludes the recognize start, end, invalidate, undo and redo types, so for example an
        // undo followed by another undo both stay; only other equal types collapse.
        if(message.getType() == messageType
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_UNDO
                && message.getType() != MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_REDO){
            return true;
        }
        return false;
    }

}
