/*
 * View binding for activity_main: inflate turns the layout into a view tree, and bind looks up the
 * two required children by id and keeps them as fields beside the root.
 */
package com.gartanix.whiteboardlocal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.whiteboardlocal.R;

/**
 * Holds the views of the activity_main layout; bind fails unless both views are present.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainerLocal;

  @NonNull
  public final Button systemFileManagerTestButton;

  /**
   * Private, so bind is the only way to get an instance, and every field is non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout fragmentContainerLocal, @NonNull Button systemFileManagerTestButton) {
    this.rootView = rootView;
    this.fragmentContainerLocal = fragmentContainerLocal;
    this.systemFileManagerTestButton = systemFileManagerTestButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent still supplies the layout params; attachToParent
    // with a null parent throws.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    // Checks run in field order, so when both views are missing the error names
    // fragment_container_local.
    missingId: {
      id = R.id.fragment_container_local;
      FrameLayout fragmentContainerLocal = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerLocal == null) {
        break missingId;
      }

      id = R.id.systemFileManagerTestButton;
      Button systemFileManagerTestButton = ViewBindings.findChildViewById(rootView, id);
      if (systemFileManagerTestButton == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, otherwise this cast throws ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, fragmentContainerLocal,
          systemFileManagerTestButton);
    }
    // The full resource name, in the form package:id/name, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
