/*
 * Binds the popup_backgroundselect layout: inflate builds the view tree and passes its root to
 * bind, which looks up two FrameLayout children by id and stores them with the root. bind throws
 * if either child is absent, so both public fields are non-null on every instance.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class PopupBackgroundselectBinding implements ViewBinding {
  /**
   * bind casts its argument to LinearLayout, so the layout's top element must be one or the cast
   * throws.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout darkBgItem;

  @NonNull
  public final FrameLayout lightBgItem;

  private PopupBackgroundselectBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout darkBgItem, @NonNull FrameLayout lightBgItem) {
    this.rootView = rootView;
    this.darkBgItem = darkBgItem;
    this.lightBgItem = lightBgItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupBackgroundselectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupBackgroundselectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's own root for bind. The addView below
    // does any attaching.
    View root = inflater.inflate(R.layout.popup_backgroundselect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupBackgroundselectBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // dark_bg_item is checked first, so when both items are missing the exception names
      // dark_bg_item.
      id = R.id.dark_bg_item;
      FrameLayout darkBgItem = ViewBindings.findChildViewById(rootView, id);
      if (darkBgItem == null) {
        break missingId;
      }

      id = R.id.light_bg_item;
      FrameLayout lightBgItem = ViewBindings.findChildViewById(rootView, id);
      if (lightBgItem == null) {
        break missingId;
      }

      return new PopupBackgroundselectBinding((LinearLayout) rootView, darkBgItem, lightBgItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
