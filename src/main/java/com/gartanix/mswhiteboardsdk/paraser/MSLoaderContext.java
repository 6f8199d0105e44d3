/*
 * Abstract source for loading a saved whiteboard. Subclasses open the source, supply a
 * BufferedReader over it and close it. The base class holds the Android Context, the load path and
 * an optional screen size.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import android.content.Context;

import java.io.BufferedReader;

public abstract class MSLoaderContext {
    private Context context;
    /**
     * Boxed Integer so it stays null until a screen size is set.
     */
    private Integer screenW;
    private Integer screenH;
    /**
     * Protected so subclasses can read the path directly when opening their source.
     */
    protected String loadPath;

    public MSLoaderContext(Context context) {
        this.context = context;
    }

    public abstract boolean open();
    public abstract BufferedReader getReader();
    public abstract void close();

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getLoadPath() {
        return loadPath;
    }

    public void setLoadPath(String loadPath) {
        this.loadPath = loadPath;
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
