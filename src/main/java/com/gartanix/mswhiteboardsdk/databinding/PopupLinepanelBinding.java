/*
 * Gives typed access to the popup_linepanel layout: one ColorSelectView, one StrokeSelectView and
 * five LineItemView entries inside a LinearLayout root. The two inflate methods create the view
 * tree and then call bind, which can also be used alone on a root that is already inflated. bind
 * fetches the children in a fixed order and creates the binding only after all of them are found.
 * Otherwise it throws a NullPointerException for the first missing ID. The root is exposed twice,
 * by getRoot and as linePanelContent, and both refer to the same view.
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
import com.gartanix.mswhiteboardsdk.view.ColorSelectView;
import com.gartanix.mswhiteboardsdk.view.LineItemView;
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView;

public final class PopupLinepanelBinding implements ViewBinding {
  /**
   * Root view returned by getRoot. It is the same object as linePanelContent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorSelectView colorSelectView;

  @NonNull
  public final LineItemView hollowDoubleItem;

  @NonNull
  public final LineItemView hollowSingleItem;

  @NonNull
  public final LineItemView lineItem;

  /**
   * Filled from the root itself in bind, not from an ID lookup.
   */
  @NonNull
  public final LinearLayout linePanelContent;

  @NonNull
  public final LineItemView solidDoubleItem;

  @NonNull
  public final LineItemView solidSingleItem;

  @NonNull
  public final StrokeSelectView strokeSelectView;

  /**
   * Receives views that bind has already found and cast. It is private, so bind is the only way to
   * build an instance.
   */
  private PopupLinepanelBinding(@NonNull LinearLayout rootView,
      @NonNull ColorSelectView colorSelectView, @NonNull LineItemView hollowDoubleItem,
      @NonNull LineItemView hollowSingleItem, @NonNull LineItemView lineItem,
      @NonNull LinearLayout linePanelContent, @NonNull LineItemView solidDoubleItem,
      @NonNull LineItemView solidSingleItem, @NonNull StrokeSelectView strokeSelectView) {
    this.rootView = rootView;
    this.colorSelectView = colorSelectView;
    this.hollowDoubleItem = hollowDoubleItem;
    this.hollowSingleItem = hollowSingleItem;
    this.lineItem = lineItem;
    this.linePanelContent = linePanelContent;
    this.solidDoubleItem = solidDoubleItem;
    this.solidSingleItem = solidSingleItem;
    this.strokeSelectView = strokeSelectView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLinepanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent while attachToRoot is false lets the inflater build matching layout parameters
   * without attaching. The manual addView runs only when attachToParent is true, which requires a
   * non-null parent.
   */
  @NonNull
  public static PopupLinepanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_linepanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLinepanelBinding bind(@NonNull View rootView) {
    // Tracks the ID of the current lookup so the failure branch can report which view was absent.
    int id;
    // Any null lookup leaves this block through break, skipping the return, so the exception below
    // is thrown.
    missingId: {
      id = R.id.colorSelectView;
      // The cast assumes the layout declares this ID with the matching custom view class. A view
      // of another class with the same ID would fail here with a ClassCastException, not with the
      // missing-view error.
      ColorSelectView colorSelectView = (ColorSelectView) ViewBindings.findChildViewById(rootView, id);
      if (colorSelectView == null) {
        break missingId;
      }

      id = R.id.hollowDoubleItem;
      LineItemView hollowDoubleItem = (LineItemView) ViewBindings.findChildViewById(rootView, id);
      if (hollowDoubleItem == null) {
        break missingId;
      }

      id = R.id.hollowSingleItem;
      LineItemView hollowSingleItem = (LineItemView) ViewBindings.findChildViewById(rootView, id);
      if (hollowSingleItem == null) {
        break missingId;
      }

      id = R.id.lineItem;
      LineItemView lineItem = (LineItemView) ViewBindings.findChildViewById(rootView, id);
      if (lineItem == null) {
        break missingId;
      }

      // The root is taken directly, because the child lookup only searches views below the root.
      LinearLayout linePanelContent = (LinearLayout) rootView;

      id = R.id.solidDoubleItem;
      LineItemView solidDoubleItem = (LineItemView) ViewBindings.findChildViewById(rootView, id);
      if (solidDoubleItem == null) {
        break missingId;
      }

      id = R.id.solidSingleItem;
      LineItemView solidSingleItem = (LineItemView) ViewBindings.findChildViewById(rootView, id);
      if (solidSingleItem == null) {
        break missingId;
      }

      id = R.id.strokeSelectView;
      StrokeSelectView strokeSelectView = (StrokeSelectView) ViewBindings.findChildViewById(rootView, id);
      if (strokeSelectView == null) {
        break missingId;
      }

      return new PopupLinepanelBinding((LinearLayout) rootView, colorSelectView, hollowDoubleItem,
          hollowSingleItem, lineItem, linePanelContent, solidDoubleItem, solidSingleItem,
          strokeSelectView);
    }
    // Resolves the ID recorded before the failed lookup into its resource name, for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
