/*
 * Carries the loader context and a page loader for reading a page manager's pages; pageLoader
 * stays null until setPageLoader is called, and both fields are protected for subclasses.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.pagemanager;

import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.page.MSPageLoader;

/**
 * Holds the page loader that the page manager's pages are read with.
 */
public class MSPageManagerLoader {
    protected MSLoaderContext loaderContext;
    protected MSPageLoader pageLoader;

    public MSPageManagerLoader(MSLoaderContext loaderContext) {
        this.loaderContext = loaderContext;
    }

    public MSPageLoader getPageLoader() {
        return pageLoader;
    }

    public void setPageLoader(MSPageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }
}
