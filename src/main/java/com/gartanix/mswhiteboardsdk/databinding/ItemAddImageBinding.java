/*
 * Binds the item_add_image layout, whose LinearLayout root holds one required ImageView under
 * add_image_view. The inflate overloads inflate the layout and pass its root to bind, which either
 * builds the binding or throws a NullPointerException naming the missing id.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class ItemAddImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addImageView;

  /**
   * Only bind calls this, after confirming the image view was found.
   */
  private ItemAddImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView addImageView) {
    this.rootView = rootView;
    this.addImageView = addImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAddImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached, then added with addView only when attachToParent is true; a
   * null parent with attachToParent true throws NullPointerException.
   */
  @NonNull
  public static ItemAddImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_add_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAddImageBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to add_image_view, which the code
    // after it turns into the exception message.
    missingId: {
      id = R.id.add_image_view;
      ImageView addImageView = ViewBindings.findChildViewById(rootView, id);
      if (addImageView == null) {
        break missingId;
      }

      return new ItemAddImageBinding((LinearLayout) rootView, addImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
