/*
 * Binds the dialog_pen_calibration_unsaved layout's discard and save text views, close image and
 * message text to final fields. inflate passes the new root to bind, which checks the four ids in
 * order and throws naming the first absent one, so a returned binding always has all four views.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogPenCalibrationUnsavedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnDiscard;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvMessage;

  /**
   * Private. Instances come only from bind, after each view has passed its null check.
   */
  private DialogPenCalibrationUnsavedBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnDiscard, @NonNull TextView btnSave, @NonNull ImageView ivClose,
      @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnDiscard = btnDiscard;
    this.btnSave = btnSave;
    this.ivClose = ivClose;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPenCalibrationUnsavedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root keeps no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPenCalibrationUnsavedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout root itself. The following step
    // attaches it only when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_pen_calibration_unsaved, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPenCalibrationUnsavedBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_discard;
      // Only descendants of rootView are searched. A match that is not a TextView fails with a
      // ClassCastException rather than breaking out.
      TextView btnDiscard = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscard == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, the type getRoot returns.
      return new DialogPenCalibrationUnsavedBinding((LinearLayout) rootView, btnDiscard, btnSave,
          ivClose, tvMessage);
    }
    // For example, if btn_discard, btn_save and iv_close are found but tv_message is absent, id
    // holds R.id.tv_message and the exception text names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
