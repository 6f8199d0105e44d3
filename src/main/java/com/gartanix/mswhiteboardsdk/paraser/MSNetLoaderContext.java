/*
 * Network loader context whose methods are all stubs: open returns false, getReader returns null
 * and close does nothing.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import android.content.Context;

import java.io.BufferedReader;

public class MSNetLoaderContext extends MSLoaderContext {
    /**
     * A separate copy of the Context; setContext in the base class does not update it.
     */
    private Context context;

    public MSNetLoaderContext(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public BufferedReader getReader() {
        return null;
    }

    @Override
    public void close() {

    }
}
