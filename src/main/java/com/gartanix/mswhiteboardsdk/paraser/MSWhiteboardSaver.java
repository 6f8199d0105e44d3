/*
 * Saves a whiteboard by handing its page manager to an MSPageManagerSaver that is injected
 * separately. The saver context is stored for subclasses but not read here.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import com.gartanix.mswbframework.MSWhiteboard;
import com.gartanix.mswhiteboardsdk.paraser.page.pagemanager.MSPageManagerSaver;

public class MSWhiteboardSaver {
    protected MSSaverContext saverContext;
    protected MSPageManagerSaver pageManagerSaver;

    public MSWhiteboardSaver(MSSaverContext saverContext) {
        this.saverContext = saverContext;
    }

    /**
     * 通过页面管理保存器保存白板的页面数据。
     *
     * @param whiteboard 要保存的白板
     * @return 始终返回 true
     */
    public boolean save(MSWhiteboard whiteboard) {
        // setPageManagerSaver must be called first. Otherwise pageManagerSaver is null and this
        // line throws NullPointerException.
        pageManagerSaver.save(whiteboard.getPageManager());
        return true;
    }

    public void setPageManagerSaver(MSPageManagerSaver pageManagerSaver) {
        this.pageManagerSaver = pageManagerSaver;
    }
}
