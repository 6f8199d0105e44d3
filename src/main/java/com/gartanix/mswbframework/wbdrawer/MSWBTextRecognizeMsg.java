/*
 * Wraps a single text-recognition action with its type and optional remote flag; getData returns
 * that action directly rather than a list.
 */
package com.gartanix.mswbframework.wbdrawer;

import com.gartanix.mswbframework.action.MSActionRecognizeText;

public class MSWBTextRecognizeMsg extends MSWBDrawerMessage {

    private MSActionRecognizeText msActionRecognizeText;

    public MSWBTextRecognizeMsg(int type, MSActionRecognizeText actionTextRecognize) {
        this.messageType = type;
        msActionRecognizeText = actionTextRecognize;
    }

    public MSWBTextRecognizeMsg(int type, MSActionRecognizeText actionTextRecognize, boolean isRemoteDrawerMode) {
        this.messageType = type;
        msActionRecognizeText = actionTextRecognize;
        this.isRemoteDrawerMode = isRemoteDrawerMode;
    }

    @Override
    public Object getData() {
        return msActionRecognizeText;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage message) {
        // Payloads are ignored, and any equal type matches except end, redo and undo. A start type
        // is not excluded here, so two start messages count as the same.
        if (message.getType() == messageType
                && message.getType() != MSWBDrawerMessageType.TEXT_RECOGNIZE_END
                && message.getType() != MSWBDrawerMessageType.TEXT_RECOGNIZE_REDO
                && message.getType() != MSWBDrawerMessageType.TEXT_RECOGNIZE_UNDO) {
            return true;
        }
        return false;
    }

}
