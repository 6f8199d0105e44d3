/*
 * Gives typed access to the three menu rows of the popup_local_whiteboard_menu layout, which sit
 * under a LinearLayout root. Both inflate overloads end in bind. bind checks the exit, open and
 * save rows in that order and builds the binding only if all three exist. Otherwise it throws a
 * NullPointerException naming the first missing ID.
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

public final class PopupLocalWhiteboardMenuBinding implements ViewBinding {
  /**
   * Root of the menu layout, exposed through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout menuExit;

  @NonNull
  public final LinearLayout menuOpen;

  @NonNull
  public final LinearLayout menuSave;

  private PopupLocalWhiteboardMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout menuExit, @NonNull LinearLayout menuOpen,
      @NonNull LinearLayout menuSave) {
    this.rootView = rootView;
    this.menuExit = menuExit;
    this.menuOpen = menuOpen;
    this.menuSave = menuSave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupLocalWhiteboardMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached and added to parent only if attachToParent is true. A null
   * parent is allowed only when attachToParent is false.
   */
  @NonNull
  public static PopupLocalWhiteboardMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_local_whiteboard_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupLocalWhiteboardMenuBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out here with id still set to the missing view, and the code after
    // the block turns that ID into the error message.
    missingId: {
      id = R.id.menu_exit;
      LinearLayout menuExit = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (menuExit == null) {
        break missingId;
      }

      id = R.id.menu_open;
      LinearLayout menuOpen = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (menuOpen == null) {
        break missingId;
      }

      id = R.id.menu_save;
      LinearLayout menuSave = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (menuSave == null) {
        break missingId;
      }

      // Reached only when all three rows were found. The root must be a LinearLayout, or this cast
      // throws.
      return new PopupLocalWhiteboardMenuBinding((LinearLayout) rootView, menuExit, menuOpen,
          menuSave);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
