/*
 * Binds the item_bg_image_skeleton layout, which exposes no child views, only its ConstraintLayout
 * root. inflate creates the layout and passes it to bind, which wraps the root.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.gartanix.mswhiteboardsdk.R;

public final class ItemBgImageSkeletonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ItemBgImageSkeletonBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBgImageSkeletonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent true throws NullPointerException at addView.
   */
  @NonNull
  public static ItemBgImageSkeletonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bg_image_skeleton, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With no child ids to look up, the only failures are a null rootView, reported as a
   * NullPointerException with message rootView, and a root that is not a ConstraintLayout, which
   * throws ClassCastException.
   */
  @NonNull
  public static ItemBgImageSkeletonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemBgImageSkeletonBinding((ConstraintLayout) rootView);
  }
}
