/*
 * Binds the toolbar layout view_selectedgrap_toolbar, which has a LinearLayout root, to typed
 * fields for its eight children. These are five ImageView items, a HollowCircleView color item and
 * two plain View children, lineOne and lineTwo. Inflation goes through the inflate overloads and
 * always ends in bind, which resolves the children one by one and constructs the binding only when
 * all eight exist. The fields are final, so a binding is fixed to the tree passed to bind.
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
import com.gartanix.mswhiteboardsdk.view.HollowCircleView;

/**
 * View binding implementation for layout: view_selectedgrap_toolbar.xml
 */
public final class ViewSelectedgrapToolbarBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot; the children below are all looked up beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aiItem;

  @NonNull
  public final ImageView bottomItem;

  /**
   * Typed as HollowCircleView, so the view with id colorItem must be of that class or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final HollowCircleView colorItem;

  @NonNull
  public final ImageView copyItem;

  @NonNull
  public final ImageView delItem;

  /**
   * Declared as plain View, so a view of any type with id line_one satisfies it; the same holds
   * for lineTwo.
   */
  @NonNull
  public final View lineOne;

  @NonNull
  public final View lineTwo;

  @NonNull
  public final ImageView topItem;

  private ViewSelectedgrapToolbarBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aiItem, @NonNull ImageView bottomItem,
      @NonNull HollowCircleView colorItem, @NonNull ImageView copyItem,
      @NonNull ImageView delItem, @NonNull View lineOne, @NonNull View lineTwo,
      @NonNull ImageView topItem) {
    this.rootView = rootView;
    this.aiItem = aiItem;
    this.bottomItem = bottomItem;
    this.colorItem = colorItem;
    this.copyItem = copyItem;
    this.delItem = delItem;
    this.lineOne = lineOne;
    this.lineTwo = lineTwo;
    this.topItem = topItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSelectedgrapToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent; the caller is responsible for adding getRoot to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSelectedgrapToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; when attachToParent is true the root is added below with
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.view_selectedgrap_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSelectedgrapToolbarBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Checks run alphabetically by field name, aiItem first and topItem last, so when several
    // views are missing the message names the earliest in that order.
    missingId: {
      id = R.id.aiItem;
      ImageView aiItem = ViewBindings.findChildViewById(rootView, id);
      if (aiItem == null) {
        break missingId;
      }

      id = R.id.bottomItem;
      ImageView bottomItem = ViewBindings.findChildViewById(rootView, id);
      if (bottomItem == null) {
        break missingId;
      }

      id = R.id.colorItem;
      HollowCircleView colorItem = ViewBindings.findChildViewById(rootView, id);
      if (colorItem == null) {
        break missingId;
      }

      id = R.id.copyItem;
      ImageView copyItem = ViewBindings.findChildViewById(rootView, id);
      if (copyItem == null) {
        break missingId;
      }

      id = R.id.delItem;
      ImageView delItem = ViewBindings.findChildViewById(rootView, id);
      if (delItem == null) {
        break missingId;
      }

      id = R.id.line_one;
      View lineOne = ViewBindings.findChildViewById(rootView, id);
      if (lineOne == null) {
        break missingId;
      }

      id = R.id.line_two;
      View lineTwo = ViewBindings.findChildViewById(rootView, id);
      if (lineTwo == null) {
        break missingId;
      }

      id = R.id.topItem;
      ImageView topItem = ViewBindings.findChildViewById(rootView, id);
      if (topItem == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout; a root of a different class fails this cast.
      return new ViewSelectedgrapToolbarBinding((LinearLayout) rootView, aiItem, bottomItem,
          colorItem, copyItem, delItem, lineOne, lineTwo, topItem);
    }
    // Builds the message from the full resource name of the id that the failing lookup left in id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
