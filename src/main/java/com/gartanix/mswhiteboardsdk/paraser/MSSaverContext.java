/*
 * Abstract destination for saving a whiteboard. Subclasses open it, expose an OutputStream and
 * report success from close. The base class keeps the save path and screen width and height, which
 * stay null until set.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import java.io.OutputStream;

public abstract class MSSaverContext {
    private String savePath;
    private Integer screenW;
    private Integer screenH;

    public abstract boolean open();
    public abstract OutputStream getOutputStream();
    /**
     * Unlike the loader's close, this returns whether closing succeeded.
     */
    public abstract boolean close();

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public Integer getScreenW() {
        return screenW;
    }

    public void setScreenW(Integer screenW) {
        this.screenW = screenW;
    }

    public Integer getScreenH() {
        return screenH;
    }

    public void setScreenH(Integer screenH) {
        this.screenH = screenH;
    }
}
