/*
 * Gives typed access to the two pickers in the popup_markerpenpanel layout, a ColorSelectView and
 * a StrokeSelectView, under a LinearLayout root. The inflate methods create the tree and pass it
 * to bind, which finds both pickers by ID before it builds the binding. If either picker is
 * missing, bind throws a NullPointerException naming that ID.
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
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView;

public final class PopupMarkerpenpanelBinding implements ViewBinding {
  /**
   * Root of the panel layout, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorSelectView colorSelectView;

  @NonNull
  public final StrokeSelectView strokeSelectView;

  private PopupMarkerpenpanelBinding(@NonNull LinearLayout rootView,
      @NonNull ColorSelectView colorSelectView, @NonNull StrokeSelectView strokeSelectView) {
    this.rootView = rootView;
    this.colorSelectView = colorSelectView;
    this.strokeSelectView = strokeSelectView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMarkerpenpanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only supplies layout parameters during inflation. Attaching happens afterwards and only
   * if attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static PopupMarkerpenpanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_markerpenpanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMarkerpenpanelBinding bind(@NonNull View rootView) {
    int id;
    // The color picker is checked first, so if both pickers are missing the error names the color
    // picker's ID.
    missingId: {
      id = R.id.colorSelectView;
      ColorSelectView colorSelectView = (ColorSelectView) ViewBindings.findChildViewById(rootView, id);
      if (colorSelectView == null) {
        break missingId;
      }

      id = R.id.strokeSelectView;
      StrokeSelectView strokeSelectView = (StrokeSelectView) ViewBindings.findChildViewById(rootView, id);
      if (strokeSelectView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with a different root type fails here.
      return new PopupMarkerpenpanelBinding((LinearLayout) rootView, colorSelectView,
          strokeSelectView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
