/*
 * Drawer message that carries a laser trace, its page, and the uptime at which it was created.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.os.SystemClock;

import com.gartanix.mswbframework.graphic.MSLaserTrace;
import com.gartanix.mswbframework.page.MSPage;

public class MSWBDrawLaserTraceMsg extends MSWBDrawerMessage {
    private final MSLaserTrace laserTrace;
    private final MSPage page;
    /**
     * SystemClock.uptimeMillis at construction, which excludes time spent in deep sleep.
     */
    private final long frameTime;

    public MSWBDrawLaserTraceMsg(int msgType, MSLaserTrace laserTrace, MSPage page) {
        super();

        this.messageType = msgType;
        this.laserTrace = laserTrace;
        this.page = page;
        this.frameTime = SystemClock.uptimeMillis();
    }

    public MSLaserTrace getLaserTrace() {
        return laserTrace;
    }

    public MSPage getPage() {
        return page;
    }

    public long getFrameTime() {
        return frameTime;
    }

    @Override
    public Object getData() {
        return laserTrace;
    }

    @Override
    public boolean isSameMessage(MSWBDrawerMessage msg) {
        // Matches any other LASERTRACE_DRAWING message whatever trace it carries; messages of any
        // other type never count as the same.
        return (msg.getType() == this.messageType) && (this.messageType == MSWBDrawerMessageType.LASERTRACE_DRAWING);
    }
}
