/*
 * Binds the list_item_snapshot layout: a ConstraintLayout root with two ImageViews and one
 * TextView found by id. inflate builds the layout and passes its root to bind. bind checks
 * imageViewDelete, imageViewSnapshot and textViewIndex in that order and throws a
 * NullPointerException naming the first missing id; otherwise it builds the binding with all
 * three. getRoot returns the root given to bind.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class ListItemSnapshotBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageViewDelete;

  @NonNull
  public final ImageView imageViewSnapshot;

  @NonNull
  public final TextView textViewIndex;

  /**
   * Private, so every instance has passed bind's lookups and holds non-null views.
   */
  private ListItemSnapshotBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageViewDelete, @NonNull ImageView imageViewSnapshot,
      @NonNull TextView textViewIndex) {
    this.rootView = rootView;
    this.imageViewDelete = imageViewDelete;
    this.imageViewSnapshot = imageViewSnapshot;
    this.textViewIndex = textViewIndex;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, if any, supplies layout parameters during inflation; the root is attached only
   * through addView when attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static ListItemSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_snapshot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSnapshotBinding bind(@NonNull View rootView) {
    int id;
    // The break leaves id holding the lookup that failed; for example, a layout missing only
    // textViewIndex produces a message naming textViewIndex, since the two image lookups succeed
    // first.
    missingId: {
      id = R.id.imageViewDelete;
      ImageView imageViewDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageViewDelete == null) {
        break missingId;
      }

      id = R.id.imageViewSnapshot;
      ImageView imageViewSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSnapshot == null) {
        break missingId;
      }

      id = R.id.textViewIndex;
      TextView textViewIndex = ViewBindings.findChildViewById(rootView, id);
      if (textViewIndex == null) {
        break missingId;
      }

      return new ListItemSnapshotBinding((ConstraintLayout) rootView, imageViewDelete,
          imageViewSnapshot, textViewIndex);
    }
    // getResourceName gives the full resource name of that id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
