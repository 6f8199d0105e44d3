/*
 * Makes a PopupWindow a LifecycleOwner. Its registry is marked CREATED at construction and
 * DESTROYED when dismiss is called, so lifecycle-aware observers bound to the popup end with it.
 */
package com.gartanix.mswhiteboardsdk.base;

import android.content.Context;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public abstract class CompatPopupWindow extends PopupWindow implements LifecycleOwner {
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    public CompatPopupWindow(Context context) {
        super(context);
        mLifecycleRegistry.markState(Lifecycle.State.CREATED);
    }

    @Override
    public void dismiss() {
        // Nothing changes the state on show, so the registry stays CREATED until this point.
        mLifecycleRegistry.markState(Lifecycle.State.DESTROYED);
        super.dismiss();
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }
}
