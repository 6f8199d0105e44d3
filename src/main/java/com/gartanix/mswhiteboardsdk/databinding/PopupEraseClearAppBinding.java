/*
 * Binds the popup_erase_clear_app layout: three TextView children and a SwitchCompat below a
 * LinearLayout root. inflate builds the tree and passes its root to bind, which looks up
 * clear_all, clear_mine, clear_others and switch_palm_eraser in that order. It constructs the
 * binding only when all four are found and otherwise throws with the first absent id. Callers can
 * therefore use every public field without null checks.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class PopupEraseClearAppBinding implements ViewBinding {
  /**
   * bind gets this by casting its argument, so a top element of another type throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clearAll;

  @NonNull
  public final TextView clearMine;

  @NonNull
  public final TextView clearOthers;

  /**
   * switch_palm_eraser is also looked up by PopupErasepanelBinding. Each binding searches only
   * below its own root, so each holds the switch from the tree it was bound to.
   */
  @NonNull
  public final SwitchCompat switchPalmEraser;

  private PopupEraseClearAppBinding(@NonNull LinearLayout rootView, @NonNull TextView clearAll,
      @NonNull TextView clearMine, @NonNull TextView clearOthers,
      @NonNull SwitchCompat switchPalmEraser) {
    this.rootView = rootView;
    this.clearAll = clearAll;
    this.clearMine = clearMine;
    this.clearOthers = clearOthers;
    this.switchPalmEraser = switchPalmEraser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupEraseClearAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupEraseClearAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root bind needs. The addView below
    // handles attaching.
    View root = inflater.inflate(R.layout.popup_erase_clear_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupEraseClearAppBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.clear_all;
      TextView clearAll = ViewBindings.findChildViewById(rootView, id);
      if (clearAll == null) {
        break missingId;
      }

      id = R.id.clear_mine;
      TextView clearMine = ViewBindings.findChildViewById(rootView, id);
      if (clearMine == null) {
        break missingId;
      }

      id = R.id.clear_others;
      TextView clearOthers = ViewBindings.findChildViewById(rootView, id);
      if (clearOthers == null) {
        break missingId;
      }

      id = R.id.switch_palm_eraser;
      // Checked last, so switch_palm_eraser is reported only when all three text views were found.
      SwitchCompat switchPalmEraser = ViewBindings.findChildViewById(rootView, id);
      if (switchPalmEraser == null) {
        break missingId;
      }

      return new PopupEraseClearAppBinding((LinearLayout) rootView, clearAll, clearMine, clearOthers,
          switchPalmEraser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
