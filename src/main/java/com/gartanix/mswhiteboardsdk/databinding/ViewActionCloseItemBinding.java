/*
 * Wraps view_action_close_item, a LinearLayout containing a TextView and a nested LinearLayout,
 * which bind finds in that order. Every inflate path goes through bind, so a layout lacking either
 * id fails with a NullPointerException that names the first missing id.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class ViewActionCloseItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView closeItemText;

  @NonNull
  public final LinearLayout itemSelectedBg;

  private ViewActionCloseItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView closeItemText, @NonNull LinearLayout itemSelectedBg) {
    this.rootView = rootView;
    this.closeItemText = closeItemText;
    this.itemSelectedBg = itemSelectedBg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionCloseItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionCloseItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout parameters but attached separately. attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_action_close_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewActionCloseItemBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // If close_item_text is missing, item_selected_bg is never looked up, and the message names
    // only close_item_text.
    missingId: {
      id = R.id.close_item_text;
      TextView closeItemText = ViewBindings.findChildViewById(rootView, id);
      if (closeItemText == null) {
        break missingId;
      }

      id = R.id.item_selected_bg;
      LinearLayout itemSelectedBg = ViewBindings.findChildViewById(rootView, id);
      if (itemSelectedBg == null) {
        break missingId;
      }

      // Both children were found. The root cast throws ClassCastException for any root that is not
      // a LinearLayout.
      return new ViewActionCloseItemBinding((LinearLayout) rootView, closeItemText, itemSelectedBg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
