/*
 * Binds the item_bg_image layout, exposing its two required ImageViews, bgImageView and ivDelete,
 * inside a ConstraintLayout root. inflate creates the view tree and hands it to bind. bind looks
 * up both children and throws a NullPointerException naming the first one it cannot find.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class ItemBgImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bgImageView;

  @NonNull
  public final ImageView ivDelete;

  /**
   * Reached only from bind, once both image views are non-null.
   */
  private ItemBgImageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView bgImageView,
      @NonNull ImageView ivDelete) {
    this.rootView = rootView;
    this.bgImageView = bgImageView;
    this.ivDelete = ivDelete;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBgImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation; addView attaches the root
   * afterward when requested, and parent must then be non-null.
   */
  @NonNull
  public static ItemBgImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_bg_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBgImageBinding bind(@NonNull View rootView) {
    int id;
    // bgImageView is checked first, so if both ids are absent the message names bgImageView; id is
    // set before each search so that the break carries the failing id.
    missingId: {
      id = R.id.bgImageView;
      ImageView bgImageView = ViewBindings.findChildViewById(rootView, id);
      if (bgImageView == null) {
        break missingId;
      }

      id = R.id.ivDelete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      // Casting the root fails with ClassCastException when it is not a ConstraintLayout.
      return new ItemBgImageBinding((ConstraintLayout) rootView, bgImageView, ivDelete);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
