/*
 * View binding for activity_welcome: inflate builds the layout, and bind finds the startingText
 * child and keeps it beside the root.
 */
package com.gartanix.whiteboardlocal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.whiteboardlocal.R;

/**
 * Holds the views of the activity_welcome layout; bind fails unless the starting text is present.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView startingText;

  /**
   * Reached only through bind, so both fields are always set.
   */
  private ActivityWelcomeBinding(@NonNull FrameLayout rootView, @NonNull TextView startingText) {
    this.rootView = rootView;
    this.startingText = startingText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the parent supplies the layout params; asking to attach with a null
    // parent throws.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    missingId: {
      id = R.id.startingText;
      TextView startingText = ViewBindings.findChildViewById(rootView, id);
      if (startingText == null) {
        break missingId;
      }

      // A root that isn't a FrameLayout fails this cast with ClassCastException.
      return new ActivityWelcomeBinding((FrameLayout) rootView, startingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of startingText.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
