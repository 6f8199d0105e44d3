/*
 * Declares the callbacks a page uses to notify one listener. The events cover scale changes, page
 * creation, deletion and selection, and changes in whether clear, undo and redo are enabled. It
 * also passes actions to be sent remotely with a timestamp, and reports picture load results for a
 * graphic.
 */
package com.gartanix.mswbframework.page;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.graphic.MSGraphic;

public interface OnPageListener {
    void onPageScaleChange(MSPage page);

    void onPageCreated(MSPage page);

    void onPageCreatedAfterDeleteLastPage(MSPage page);

    void onPageDeleted(MSPage page);

    void onPageSelected(MSPage oldPage, MSPage newPage);

    void onPageClearEnable(MSPage page, boolean clearEnable, boolean isCurrentPage);

    void onPageUndoEnable(MSPage page, boolean undoEnable);

    void onPageRedoEnable(MSPage page, boolean redoEnable);

    void onSendAction2Remote(MSPage page, MSAction action, long timeStamp);

    void onPicLoadRemoved(MSGraphic listenerGraphic);

    void onPicLoadSuccess(MSGraphic listenerGraphic);

    void onPicLoadFailed(MSGraphic listenerGraphic, String msg);

    /**
     * This is the only method with a default body, an empty one, so implementers may leave it out;
     * they must implement every other method.
     */
    default void onLocalActionCommitted(MSPage page, MSAction action) {}


}
