/*
 * Concrete binding for the popup_pagedelcheck layout. It maps the root and three ID'd children
 * into an array and passes them to the abstract base as typed fields. A single dirty-flag word
 * tracks pending work: invalidateAll sets it and requests a rebind, hasPendingBindings reports
 * whether it is set, and executeBindings reads and clears it under the same lock. The only
 * variable is the view model, reached through setVariable or setViewModel. No observable fields
 * are tracked, so onFieldChange always returns false.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.gartanix.mswhiteboardsdk.BR;
import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView;
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel;

public class PopupPagedelcheckBindingImpl extends PopupPagedelcheckBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each child ID to its slot in the bindings array. Slot 0 is left for the root, which
        // is why four slots are allocated in total.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bubble_view_delPage, 1);
        sViewsWithIds.put(R.id.cancel_item, 2);
        sViewsWithIds.put(R.id.del_item, 3);
    }

    /**
     * mapBindings walks the view tree once and fills a 4-entry array using sViewsWithIds. The
     * private constructor then unpacks that array.
     */
    public PopupPagedelcheckBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    /**
     * Passes a local field count of 0, since this binding observes no fields. Slot 0 is the root
     * FrameLayout, and slots 1 to 3 are the bubble view and the two text items.
     */
    private PopupPagedelcheckBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (FrameLayout) bindings[0]
            , (BubbleBackgroundView) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            );
        // Clears the root's tag before setRootTag claims it, and then schedules a first rebind
        // through invalidateAll.
        this.bubbleContainerDelPage.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assignment overwrites the all-ones initial value, so after construction
                // only bit 0x2 is pending.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns true only for the viewModel variable ID. Any other ID is rejected without side
        // effects.
        if (BR.viewModel == variableId) {
            setViewModel((WhiteboardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable WhiteboardViewModel ViewModel) {
        // Only stores the model. It sets no dirty bit and requests no rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because no observable fields are registered and no change can mark the
        // binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and reset together inside the lock, so a concurrent invalidateAll
            // is not lost between the read and the reset.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
