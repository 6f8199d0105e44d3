/*
 * Binds the dialog_fileoutput layout's eight child views to final fields: two buttons, two text
 * fields, three radio buttons and an extension label. Both inflate overloads end in bind, which
 * resolves the views in field order and constructs the instance only after every lookup succeeds.
 * Otherwise bind throws, naming the first absent view. The object keeps no other state, and
 * getRoot returns the LinearLayout root that all fields sit under.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogFileoutputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields are final and set only by the constructor, so a binding always points at the views
   * under the one root it was built from. Inflating again yields a new instance with new views.
   */
  @NonNull
  public final Button btnChoosePath;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final EditText etFileName;

  @NonNull
  public final EditText etSavePath;

  @NonNull
  public final RadioButton rbSaveImage;

  @NonNull
  public final RadioButton rbSaveNote;

  @NonNull
  public final RadioButton rbSavePdf;

  @NonNull
  public final TextView tvFileExtension;

  private DialogFileoutputBinding(@NonNull LinearLayout rootView, @NonNull Button btnChoosePath,
      @NonNull Button btnConfirm, @NonNull EditText etFileName, @NonNull EditText etSavePath,
      @NonNull RadioButton rbSaveImage, @NonNull RadioButton rbSaveNote,
      @NonNull RadioButton rbSavePdf, @NonNull TextView tvFileExtension) {
    this.rootView = rootView;
    this.btnChoosePath = btnChoosePath;
    this.btnConfirm = btnConfirm;
    this.etFileName = etFileName;
    this.etSavePath = etSavePath;
    this.rbSaveImage = rbSaveImage;
    this.rbSaveNote = rbSaveNote;
    this.rbSavePdf = rbSavePdf;
    this.tvFileExtension = tvFileExtension;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root's layout_ attributes are not turned into LayoutParams. Use the
   * three-argument overload when a container is known.
   */
  @NonNull
  public static DialogFileoutputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFileoutputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here, so the returned view is the layout root that bind
    // expects, never the parent.
    View root = inflater.inflate(R.layout.dialog_fileoutput, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any already inflated view. It checks only that each required id is present below
   * rootView with the field's type, not that the root came from dialog_fileoutput.
   */
  @NonNull
  public static DialogFileoutputBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_choose_path;
      // The lookup covers descendants only. A match of the wrong widget type fails with a
      // ClassCastException at the assignment rather than breaking out.
      Button btnChoosePath = ViewBindings.findChildViewById(rootView, id);
      if (btnChoosePath == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.et_file_name;
      EditText etFileName = ViewBindings.findChildViewById(rootView, id);
      if (etFileName == null) {
        break missingId;
      }

      id = R.id.et_save_path;
      EditText etSavePath = ViewBindings.findChildViewById(rootView, id);
      if (etSavePath == null) {
        break missingId;
      }

      id = R.id.rb_save_image;
      RadioButton rbSaveImage = ViewBindings.findChildViewById(rootView, id);
      if (rbSaveImage == null) {
        break missingId;
      }

      id = R.id.rb_save_note;
      RadioButton rbSaveNote = ViewBindings.findChildViewById(rootView, id);
      if (rbSaveNote == null) {
        break missingId;
      }

      id = R.id.rb_save_pdf;
      RadioButton rbSavePdf = ViewBindings.findChildViewById(rootView, id);
      if (rbSavePdf == null) {
        break missingId;
      }

      id = R.id.tv_file_extension;
      TextView tvFileExtension = ViewBindings.findChildViewById(rootView, id);
      if (tvFileExtension == null) {
        break missingId;
      }

      // Arguments follow the constructor's order, and the root is cast to LinearLayout to match
      // getRoot's return type.
      return new DialogFileoutputBinding((LinearLayout) rootView, btnChoosePath, btnConfirm,
          etFileName, etSavePath, rbSaveImage, rbSaveNote, rbSavePdf, tvFileExtension);
    }
    // For example, with btn_choose_path present and btn_confirm absent, id equals
    // R.id.btn_confirm, and the exception text ends with that resource's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
