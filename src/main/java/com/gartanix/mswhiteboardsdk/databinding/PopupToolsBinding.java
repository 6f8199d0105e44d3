/*
 * Wraps the tools popup, a GridLayout holding six WBActionItemView entries, and gives callers a
 * typed field for each. inflate creates R.layout.popup_tools and hands the root to bind. bind
 * looks up every child by id in a fixed order and throws with the resource name of the first child
 * it cannot find. The constructor is private, so bind is the only way to build an instance, and
 * each field is non-null once it returns.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionItemView;

public final class PopupToolsBinding implements ViewBinding {
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final WBActionItemView compassItem;

  @NonNull
  public final WBActionItemView imageItem;

  @NonNull
  public final WBActionItemView rightTriangleItem;

  @NonNull
  public final WBActionItemView rulerItem;

  @NonNull
  public final WBActionItemView setSquareItem;

  @NonNull
  public final WBActionItemView viiuploadItem;

  private PopupToolsBinding(@NonNull GridLayout rootView, @NonNull WBActionItemView compassItem,
      @NonNull WBActionItemView imageItem, @NonNull WBActionItemView rightTriangleItem,
      @NonNull WBActionItemView rulerItem, @NonNull WBActionItemView setSquareItem,
      @NonNull WBActionItemView viiuploadItem) {
    this.rootView = rootView;
    this.compassItem = compassItem;
    this.imageItem = imageItem;
    this.rightTriangleItem = rightTriangleItem;
    this.rulerItem = rulerItem;
    this.setSquareItem = setSquareItem;
    this.viiuploadItem = viiuploadItem;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with no parent, the root gets no parent layout parameters and the caller
    // must attach it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater use the parent's layout parameters without
    // adding the view. When attachToParent is true, parent must be non-null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.popup_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupToolsBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // For example, if compass_item is present but image_item is absent, the break comes at
    // image_item. The right_triangle, ruler, set_square and viiupload lookups are then skipped.
    missingId: {
      id = R.id.compass_item;
      WBActionItemView compassItem = ViewBindings.findChildViewById(rootView, id);
      if (compassItem == null) {
        break missingId;
      }

      id = R.id.image_item;
      WBActionItemView imageItem = ViewBindings.findChildViewById(rootView, id);
      if (imageItem == null) {
        break missingId;
      }

      id = R.id.right_triangle_item;
      WBActionItemView rightTriangleItem = ViewBindings.findChildViewById(rootView, id);
      if (rightTriangleItem == null) {
        break missingId;
      }

      id = R.id.ruler_item;
      WBActionItemView rulerItem = ViewBindings.findChildViewById(rootView, id);
      if (rulerItem == null) {
        break missingId;
      }

      id = R.id.set_square_item;
      WBActionItemView setSquareItem = ViewBindings.findChildViewById(rootView, id);
      if (setSquareItem == null) {
        break missingId;
      }

      id = R.id.viiupload_item;
      WBActionItemView viiuploadItem = ViewBindings.findChildViewById(rootView, id);
      if (viiuploadItem == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded. The cast throws ClassCastException if the
      // root is not a GridLayout.
      return new PopupToolsBinding((GridLayout) rootView, compassItem, imageItem, rightTriangleItem,
          rulerItem, setSquareItem, viiuploadItem);
    }
    // getResourceName returns the full name, e.g. com.gartanix.mswhiteboardsdk:id/ruler_item.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null makes a layout that lacks one of these ids fail at bind
    // time rather than on first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
