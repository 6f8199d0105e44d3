/*
 * Binds view_stroke_select, which has a LinearLayout root, to five StrokeItemView children held in
 * final fields. Both inflate overloads inflate the layout and pass it to bind. bind finds each
 * child by id and either builds the binding or throws for the first one missing. The fields are
 * named one to five but are declared, passed to the constructor and checked in alphabetical order
 * (five, four, one, three, two), so any change to the constructor call must keep the arguments in
 * that order.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.StrokeItemView;

/**
 * View binding implementation for layout: view_stroke_select.xml
 */
public final class ViewStrokeSelectBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view that bind was called with.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final StrokeItemView strokeFiveItem;

  @NonNull
  public final StrokeItemView strokeFourItem;

  @NonNull
  public final StrokeItemView strokeOneItem;

  @NonNull
  public final StrokeItemView strokeThreeItem;

  @NonNull
  public final StrokeItemView strokeTwoItem;

  /**
   * Parameter order is five, four, one, three, two; because all five share one type, swapping two
   * of them at the call in bind would still compile and silently bind the wrong item.
   */
  private ViewStrokeSelectBinding(@NonNull LinearLayout rootView,
      @NonNull StrokeItemView strokeFiveItem, @NonNull StrokeItemView strokeFourItem,
      @NonNull StrokeItemView strokeOneItem, @NonNull StrokeItemView strokeThreeItem,
      @NonNull StrokeItemView strokeTwoItem) {
    this.rootView = rootView;
    this.strokeFiveItem = strokeFiveItem;
    this.strokeFourItem = strokeFourItem;
    this.strokeOneItem = strokeOneItem;
    this.strokeThreeItem = strokeThreeItem;
    this.strokeTwoItem = strokeTwoItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStrokeSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given layout params by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStrokeSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false in the inflater call; when attachToParent is true the root is added
    // afterwards by addView, so parent must then be non-null.
    View root = inflater.inflate(R.layout.view_stroke_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStrokeSelectBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Lookup order matches the constructor order, so when several items are missing the error
    // names strokeFiveItem before the others.
    missingId: {
      id = R.id.strokeFiveItem;
      StrokeItemView strokeFiveItem = ViewBindings.findChildViewById(rootView, id);
      if (strokeFiveItem == null) {
        break missingId;
      }

      id = R.id.strokeFourItem;
      StrokeItemView strokeFourItem = ViewBindings.findChildViewById(rootView, id);
      if (strokeFourItem == null) {
        break missingId;
      }

      id = R.id.strokeOneItem;
      StrokeItemView strokeOneItem = ViewBindings.findChildViewById(rootView, id);
      if (strokeOneItem == null) {
        break missingId;
      }

      id = R.id.strokeThreeItem;
      StrokeItemView strokeThreeItem = ViewBindings.findChildViewById(rootView, id);
      if (strokeThreeItem == null) {
        break missingId;
      }

      id = R.id.strokeTwoItem;
      StrokeItemView strokeTwoItem = ViewBindings.findChildViewById(rootView, id);
      if (strokeTwoItem == null) {
        break missingId;
      }

      // Casting the root requires the layout's top view to be a LinearLayout.
      return new ViewStrokeSelectBinding((LinearLayout) rootView, strokeFiveItem, strokeFourItem,
          strokeOneItem, strokeThreeItem, strokeTwoItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
