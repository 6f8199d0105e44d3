/*
 * Wraps view_action_annotation_item, whose root LinearLayout is the only view referenced, so
 * binding needs no child lookups.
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

public final class ViewActionAnnotationItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewActionAnnotationItemBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionAnnotationItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionAnnotationItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent but not attached, then added explicitly when requested.
    // attachToParent true with a null parent fails in addView.
    View root = inflater.inflate(R.layout.view_action_annotation_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewActionAnnotationItemBinding bind(@NonNull View rootView) {
    // This explicit check is needed because @NonNull is not enforced at run time. A root that is
    // not a LinearLayout fails the cast below instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewActionAnnotationItemBinding((LinearLayout) rootView);
  }
}
