/*
 * Writes a page manager by handing each page, in getPages order, to the same page saver; a manager
 * without pages writes nothing.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.pagemanager;

import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswhiteboardsdk.paraser.page.MSPageSaver;

/**
 * Saves every page of a page manager, in order, through one page saver.
 */
public class MSPageManagerSaver {
    protected MSPageSaver pageSaver;

    public MSPageManagerSaver(MSPageSaver pageSaver) {
        this.pageSaver = pageSaver;
    }

    public void save(MSPageManager pageManager) {
        for (MSPage page : pageManager.getPages()) {
            pageSaver.save(page);
        }
    }
}
