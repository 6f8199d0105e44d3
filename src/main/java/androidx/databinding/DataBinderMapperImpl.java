/*
 * Turns a layout id and an inflated root view into the generated binding for one of the two
 * data-binding popups, and maps tags and BR ids back to layout ids and names. getDataBinder picks
 * the binding class by layout id and builds it only when the root's tag names that same layout. An
 * unknown layout id gives null rather than an error. getLayoutId does the reverse lookup from tag
 * to layout id, and convertBrIdToString names the two BR ids.
 */
package androidx.databinding;

import android.view.View;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.databinding.PopupPagedelcheckBindingImpl;
import com.gartanix.mswhiteboardsdk.databinding.PopupSnapshotBindingImpl;

/**
 * The mapper DataBindingUtil loads by this name: written here as the data-binding compiler would
 * generate it, for the app's two data-binding layouts. Each layout's root carries the tag
 * "layout/NAME_0" that marks it.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        // A root without a tag fails here, before the layout id is checked, so even a layout this
        // mapper does not know throws instead of returning null.
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        if (layoutId == R.layout.popup_snapshot) {
            if ("layout/popup_snapshot_0".equals(tag)) {
                return new PopupSnapshotBindingImpl(component, view);
            }
            // A known layout id with a different tag is an error, not a fallback; for example
            // popup_snapshot's id with tag "layout/popup_pagedelcheck_0" throws.
            throw new IllegalArgumentException("The tag for popup_snapshot is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.popup_pagedelcheck) {
            if ("layout/popup_pagedelcheck_0".equals(tag)) {
                return new PopupPagedelcheckBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for popup_pagedelcheck is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No data-binding layout has a merge root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/popup_snapshot_0".equals(tag)) {
            return R.layout.popup_snapshot;
        }
        if ("layout/popup_pagedelcheck_0".equals(tag)) {
            return R.layout.popup_pagedelcheck;
        }
        // 0 marks an unknown tag, since Android never gives a resource the id 0.
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        switch (localId) {
            case com.gartanix.mswhiteboardsdk.BR._all:
                return "_all";
            case com.gartanix.mswhiteboardsdk.BR.viewModel:
                return "viewModel";
            default:
                return null;
        }
    }
}
