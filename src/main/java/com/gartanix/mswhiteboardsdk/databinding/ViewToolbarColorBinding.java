/*
 * Binds view_toolbar_color to its LinearLayout root only; no child views are exposed, so bind just
 * checks for null and wraps the root.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.gartanix.mswhiteboardsdk.R;

/**
 * View binding implementation for layout: view_toolbar_color.xml
 */
public final class ViewToolbarColorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds only the root, since the layout has no bound children.
   */
  private ViewToolbarColorBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarColorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarColorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_toolbar_color, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarColorBinding bind(@NonNull View rootView) {
    // No child lookups dereference rootView here, and a cast of null succeeds, so this explicit
    // check makes a null argument fail with a message instead of being stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws a ClassCastException if the root is not a LinearLayout.
    return new ViewToolbarColorBinding((LinearLayout) rootView);
  }
}
