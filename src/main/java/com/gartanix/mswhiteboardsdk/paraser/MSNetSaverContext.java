/*
 * A saver context with its stream side turned off: open always fails, getOutputStream always
 * returns null and close always succeeds, so savers given it build maps instead of writing bytes.
 */
package com.gartanix.mswhiteboardsdk.paraser;

import android.content.Context;

import java.io.OutputStream;

/**
 * Network-backed saver context: the data goes out as maps, not to a stream, so it holds only the
 * Android context.
 */
public class MSNetSaverContext extends MSSaverContext {
    private Context context;

    public MSNetSaverContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public boolean close() {
        return true;
    }
}
