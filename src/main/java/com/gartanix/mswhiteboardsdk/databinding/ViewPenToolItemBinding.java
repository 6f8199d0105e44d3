/*
 * Binds the view_pen_tool_item layout, a LinearLayout root with an ImageView and a TextView, to
 * typed fields. Each inflate path builds the layout and passes its root to bind. bind looks up
 * both children by ID and returns the binding, or throws naming the missing one.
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

public final class ViewPenToolItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView toolIcon;

  @NonNull
  public final TextView toolName;

  private ViewPenToolItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView toolIcon,
      @NonNull TextView toolName) {
    this.rootView = rootView;
    this.toolIcon = toolIcon;
    this.toolName = toolName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPenToolItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPenToolItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflated root is returned rather than the parent; a true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_pen_tool_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPenToolItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // toolIcon is checked before toolName, so if both are missing, the message names toolIcon.
    missingId: {
      id = R.id.toolIcon;
      ImageView toolIcon = ViewBindings.findChildViewById(rootView, id);
      if (toolIcon == null) {
        break missingId;
      }

      id = R.id.toolName;
      TextView toolName = ViewBindings.findChildViewById(rootView, id);
      if (toolName == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root and throws ClassCastException for any other root
      // class.
      return new ViewPenToolItemBinding((LinearLayout) rootView, toolIcon, toolName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
