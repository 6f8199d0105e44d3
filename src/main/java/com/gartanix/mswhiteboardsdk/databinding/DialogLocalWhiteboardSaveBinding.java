/*
 * Binds the dialog_local_whiteboard_save layout, whose root is a ConstraintLayout, to eleven final
 * fields. These are text views for labels, values, title and the cancel and save controls, plus a
 * file name field, a close image and a LoadingHUD. inflate produces the root and passes it to
 * bind. bind resolves each id in a set order and constructs the binding only after all eleven are
 * found; the first absent id ends the search with an exception naming it. Callers then read the
 * fields directly and use getRoot as the content.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.LoadingHUD;

public final class DialogLocalWhiteboardSaveBinding implements ViewBinding {
  /**
   * Typed ConstraintLayout, so bind's cast fails with a ClassCastException if the layout root is
   * any other view group.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btnCancel and btnSave are declared as TextView. Callers get only TextView methods on them, and
   * the layout must declare a TextView or a subclass for these ids.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final EditText etFileName;

  @NonNull
  public final ImageView ivClose;

  /**
   * LoadingHUD is a project view class. bind's assignment casts the found view to it, so the
   * layout must declare that class under loading_hud_save.
   */
  @NonNull
  public final LoadingHUD loadingHudSave;

  @NonNull
  public final TextView tvFileNameLabel;

  @NonNull
  public final TextView tvFileTypeLabel;

  @NonNull
  public final TextView tvFileTypeValue;

  @NonNull
  public final TextView tvStorageLabel;

  @NonNull
  public final TextView tvStorageValue;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private. Every argument has passed bind's null check before it arrives here.
   */
  private DialogLocalWhiteboardSaveBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCancel, @NonNull TextView btnSave, @NonNull EditText etFileName,
      @NonNull ImageView ivClose, @NonNull LoadingHUD loadingHudSave,
      @NonNull TextView tvFileNameLabel, @NonNull TextView tvFileTypeLabel,
      @NonNull TextView tvFileTypeValue, @NonNull TextView tvStorageLabel,
      @NonNull TextView tvStorageValue, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.etFileName = etFileName;
    this.ivClose = ivClose;
    this.loadingHudSave = loadingHudSave;
    this.tvFileNameLabel = tvFileNameLabel;
    this.tvFileTypeLabel = tvFileTypeLabel;
    this.tvFileTypeValue = tvFileTypeValue;
    this.tvStorageLabel = tvStorageLabel;
    this.tvStorageValue = tvStorageValue;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate(inflater, null, false). The root is not attached and gets no
   * LayoutParams from a container.
   */
  @NonNull
  public static DialogLocalWhiteboardSaveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLocalWhiteboardSaveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root. Manual
    // addView then attaches it only when asked, and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.dialog_local_whiteboard_save, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks ids in the order they are listed below. Only the first missing one is reported, so
   * fixing one absent view can expose another on the next run.
   */
  @NonNull
  public static DialogLocalWhiteboardSaveBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_cancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.et_file_name;
      EditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.loading_hud_save;
      // A view under this id that is not a LoadingHUD throws a ClassCastException here instead of
      // reaching the missing-view path.
      LoadingHUD loadingHudSave = ViewBindings.findChildViewById(rootView, id);
      if (loadingHudSave == null) {
        break missingId;
      }

      id = R.id.tv_file_name_label;
      TextView tvFileNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFileNameLabel == null) {
        break missingId;
      }

      id = R.id.tv_file_type_label;
      TextView tvFileTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFileTypeLabel == null) {
        break missingId;
      }

      id = R.id.tv_file_type_value;
      TextView tvFileTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFileTypeValue == null) {
        break missingId;
      }

      id = R.id.tv_storage_label;
      TextView tvStorageLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageLabel == null) {
        break missingId;
      }

      id = R.id.tv_storage_value;
      TextView tvStorageValue = ViewBindings.findChildViewById(rootView, id);
      if (tvStorageValue == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root cast happens last, after all lookups. A root of the wrong type is therefore
      // reported only when every child is present.
      return new DialogLocalWhiteboardSaveBinding((ConstraintLayout) rootView, btnCancel, btnSave,
          etFileName, ivClose, loadingHudSave, tvFileNameLabel, tvFileTypeLabel, tvFileTypeValue,
          tvStorageLabel, tvStorageValue, tvTitle);
    }
    // For example, if everything through tv_storage_value is found but tv_title is absent, id
    // holds R.id.tv_title and the exception names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
