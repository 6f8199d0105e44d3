/*
 * Wraps view_action_item, a LinearLayout holding an ImageView, a nested LinearLayout, a plain View
 * and a TextView, and exposes each as a typed field. Instances come only from bind, which resolves
 * the four children by id in order and throws with the resource name of the first one absent.
 * inflate just creates R.layout.view_action_item and delegates to bind.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class ViewActionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView itemImgV;

  @NonNull
  public final LinearLayout itemSelectedBg;

  /**
   * Typed as plain View, so any view type under item_selected_view is accepted without a cast
   * failure.
   */
  @NonNull
  public final View itemSelectedView;

  @NonNull
  public final TextView itemTextview;

  private ViewActionItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView itemImgV,
      @NonNull LinearLayout itemSelectedBg, @NonNull View itemSelectedView,
      @NonNull TextView itemTextview) {
    this.rootView = rootView;
    this.itemImgV = itemImgV;
    this.itemSelectedBg = itemSelectedBg;
    this.itemSelectedView = itemSelectedView;
    this.itemTextview = itemTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached during inflation. It is added below when attachToParent is true, which requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.view_action_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewActionItemBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Example: with item_imgV and item_selected_bg present but item_selected_view absent, id ends
    // as R.id.item_selected_view and item_textview is never looked up.
    missingId: {
      id = R.id.item_imgV;
      ImageView itemImgV = ViewBindings.findChildViewById(rootView, id);
      if (itemImgV == null) {
        break missingId;
      }

      id = R.id.item_selected_bg;
      LinearLayout itemSelectedBg = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectedBg == null) {
        break missingId;
      }

      id = R.id.item_selected_view;
      View itemSelectedView = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectedView == null) {
        break missingId;
      }

      id = R.id.item_textview;
      TextView itemTextview = ViewBindings.findChildViewById(rootView, id);
      if (itemTextview == null) {
        break missingId;
      }

      // All four children were found. The root must be a LinearLayout, and every field stays fixed
      // because all are final.
      return new ViewActionItemBinding((LinearLayout) rootView, itemImgV, itemSelectedBg,
          itemSelectedView, itemTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a mismatched layout never yields a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
