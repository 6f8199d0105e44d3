/*
 * Holds the three TextView children of the popup_clearall layout together with its LinearLayout
 * root. inflate builds the tree and passes its root to bind. bind fetches clear_all, clear_mine
 * and clear_others in that order and constructs the binding only when all three exist. Otherwise
 * it throws NullPointerException with the first absent id's resource name.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class PopupClearallBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so the layout must have one at its top.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clearAll;

  @NonNull
  public final TextView clearMine;

  @NonNull
  public final TextView clearOthers;

  private PopupClearallBinding(@NonNull LinearLayout rootView, @NonNull TextView clearAll,
      @NonNull TextView clearMine, @NonNull TextView clearOthers) {
    this.rootView = rootView;
    this.clearAll = clearAll;
    this.clearMine = clearMine;
    this.clearOthers = clearOthers;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupClearallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupClearallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind requires.
    // Attaching is done afterwards by addView.
    View root = inflater.inflate(R.layout.popup_clearall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupClearallBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // PopupEraseClearAppBinding looks up these same three ids, but each binding searches only
      // below the root it is handed, so each holds the views of the tree it was bound to.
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

      return new PopupClearallBinding((LinearLayout) rootView, clearAll, clearMine, clearOthers);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
