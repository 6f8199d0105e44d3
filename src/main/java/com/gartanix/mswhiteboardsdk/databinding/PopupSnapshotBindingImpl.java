/*
 * Concrete binding for the snapshot popup. It locates the four views once, in the constructor, and
 * tracks rebind requests through a dirty-flag word guarded by the instance lock. The layout binds
 * no expressions to the view model, so setting the model only stores it, and executeBindings only
 * clears the flags.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.gartanix.mswhiteboardsdk.BR;
import com.gartanix.mswhiteboardsdk.R;

public class PopupSnapshotBindingImpl extends PopupSnapshotBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.bubble_view, 1);
        sViewsWithIds.put(R.id.recyclerViewSnapshots, 2);
        sViewsWithIds.put(R.id.snapshot_loading_overlay, 3);
    }

    public PopupSnapshotBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: index 0 plus the three ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private PopupSnapshotBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[0]
            , (com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            );
        // The tag is cleared on bubbleContainer and then set on root. invalidateAll comes last, so
        // every view field is assigned before a rebind is requested.
        this.bubbleContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites rather than ORs, replacing the all-ones start value.
                // hasPendingBindings then stays true until executeBindings clears it.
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
        // Only the viewModel variable id is accepted. Any other id returns false and changes
        // nothing, and a value of the wrong type fails the cast.
        if (BR.viewModel == variableId) {
            setViewModel((com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel ViewModel) {
        // No dirty flag is set here, so changing the model requests no rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        // No observable fields are registered, so no field change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags under the lock is the whole pass, because this layout
            // has no expressions to evaluate.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
