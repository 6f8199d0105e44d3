/*
 * Binds the email dialog layout. inflate loads R.layout.dialog_sendemail and passes its root to
 * bind, which finds a confirm Button, an EditText and a label TextView by id and only then builds
 * the instance. A missing view stops binding with a NullPointerException that names it, so every
 * field of a returned binding is non-null.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogSendemailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final TextView tvLabel;

  private DialogSendemailBinding(@NonNull LinearLayout rootView, @NonNull Button btnConfirm,
      @NonNull EditText etEmail, @NonNull TextView tvLabel) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.etEmail = etEmail;
    this.tvLabel = tvLabel;
  }

@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static DialogSendemailBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogSendemailBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Attach is forced off so that the inflater returns the layout root, not the parent. The
  // optional attach is done by addView below, which needs a non-null parent.
  View root = inflater.inflate(R.layout.dialog_sendemail, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogSendemailBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  missingId: {
    // The three lookups run in this order and id holds the current one. The first missing view is
    // therefore the one named in the exception, e.g. et_email if btn_confirm exists but et_email
    // does not.
    id = R.id.btn_confirm;
    Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
    if (btnConfirm == null) {
      break missingId;
    }

    id = R.id.et_email;
    EditText etEmail = ViewBindings.findChildViewById(rootView, id);
    if (etEmail == null) {
      break missingId;
    }

    id = R.id.tv_label;
    TextView tvLabel = ViewBindings.findChildViewById(rootView, id);
    if (tvLabel == null) {
      break missingId;
    }

    // The root is cast only after all three children are found. A root that is not a LinearLayout
    // throws ClassCastException here.
    return new DialogSendemailBinding((LinearLayout) rootView, btnConfirm, etEmail, tvLabel);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
