/*
 * Callbacks that report a page's undo, redo and clear availability, hand actions on with a
 * timestamp for remote sending, and optionally announce committed local actions.
 */
package com.gartanix.mswbframework.action;

import com.gartanix.mswbframework.page.MSPage;

public interface MSActionListener {
    void onUndoActionChanged(MSPage p, boolean undoEnable);
    void onRedoActionChanged(MSPage p, boolean redoEnable);
    void onClearStatusChanged(MSPage p, boolean clearEnable, boolean onlyShowDelete);
    void onSendAction2Remote(MSPage p, MSAction msAction, long ts);
    default void onLocalActionCommitted(MSPage p, MSAction msAction) {}
}
