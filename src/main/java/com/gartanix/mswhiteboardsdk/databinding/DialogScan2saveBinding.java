/*
 * Wraps the inflated scan-to-save dialog layout and keeps typed references to its root
 * LinearLayout and ten child views, among them a QRCodeView, a JPG/PDF RadioButton pair inside a
 * RadioGroup, and a retry Button. Callers get an instance in one of two ways: inflate loads
 * R.layout.dialog_scan2save and passes the root to bind, or they call bind on a view tree they
 * already hold. bind finds every child by id before the private constructor runs. So an instance
 * exists only when all ten views were found, and its final fields never change afterwards.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.QRCodeView;

public final class DialogScan2saveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final TextView description;

  @NonNull
  public final View dividerLine;

  @NonNull
  public final RadioGroup fileFormatGroup;

  @NonNull
  public final LinearLayout fileTypeContent;

  @NonNull
  public final RadioButton formatJpg;

  @NonNull
  public final RadioButton formatPdf;

  @NonNull
  public final QRCodeView qrCodeImage;

  @NonNull
  public final Button retryBtn;

  @NonNull
  public final TextView title;

  private DialogScan2saveBinding(@NonNull LinearLayout rootView, @NonNull ImageView closeButton,
      @NonNull TextView description, @NonNull View dividerLine,
      @NonNull RadioGroup fileFormatGroup, @NonNull LinearLayout fileTypeContent,
      @NonNull RadioButton formatJpg, @NonNull RadioButton formatPdf,
      @NonNull QRCodeView qrCodeImage, @NonNull Button retryBtn, @NonNull TextView title) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.description = description;
    this.dividerLine = dividerLine;
    this.fileFormatGroup = fileFormatGroup;
    this.fileTypeContent = fileTypeContent;
    this.formatJpg = formatJpg;
    this.formatPdf = formatPdf;
    this.qrCodeImage = qrCodeImage;
    this.retryBtn = retryBtn;
    this.title = title;
  }

/**
 * Returns the root that bind received. The LinearLayout return type narrows ViewBinding's View, so
 * callers get the concrete container without a cast.
 */
@NonNull
@Override
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static DialogScan2saveBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogScan2saveBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Attach is forced to false so that the inflater returns the layout's own root rather than the
  // parent. The parent is still passed so that layout params can be built from its type.
  View root = inflater.inflate(R.layout.dialog_scan2save, parent, false);
  // When attachToParent is true, parent must be non-null, or addView throws NullPointerException.
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogScan2saveBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  missingId: {
    // id is set before each lookup, and the lookups stop at the first missing view. After a break,
    // id therefore still holds the id that failed. For example, if close_button is found but
    // description is not, id is R.id.description and the exception names that resource.
    id = R.id.close_button;
    ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
    if (closeButton == null) {
      break missingId;
    }

    id = R.id.description;
    TextView description = ViewBindings.findChildViewById(rootView, id);
    if (description == null) {
      break missingId;
    }

    id = R.id.divider_line;
    View dividerLine = ViewBindings.findChildViewById(rootView, id);
    if (dividerLine == null) {
      break missingId;
    }

    id = R.id.file_format_group;
    RadioGroup fileFormatGroup = ViewBindings.findChildViewById(rootView, id);
    if (fileFormatGroup == null) {
      break missingId;
    }

    id = R.id.file_type_content;
    LinearLayout fileTypeContent = ViewBindings.findChildViewById(rootView, id);
    if (fileTypeContent == null) {
      break missingId;
    }

    id = R.id.format_jpg;
    RadioButton formatJpg = ViewBindings.findChildViewById(rootView, id);
    if (formatJpg == null) {
      break missingId;
    }

    id = R.id.format_pdf;
    RadioButton formatPdf = ViewBindings.findChildViewById(rootView, id);
    if (formatPdf == null) {
      break missingId;
    }

    id = R.id.qr_code_image;
    QRCodeView qrCodeImage = ViewBindings.findChildViewById(rootView, id);
    if (qrCodeImage == null) {
      break missingId;
    }

    id = R.id.retry_btn;
    Button retryBtn = ViewBindings.findChildViewById(rootView, id);
    if (retryBtn == null) {
      break missingId;
    }

    id = R.id.title;
    TextView title = ViewBindings.findChildViewById(rootView, id);
    if (title == null) {
      break missingId;
    }

    // Reached only when all ten lookups returned non-null. The cast runs last, so a root that is
    // not a LinearLayout fails with ClassCastException only after every child was found.
    return new DialogScan2saveBinding((LinearLayout) rootView, closeButton, description, dividerLine,
        fileFormatGroup, fileTypeContent, formatJpg, formatPdf, qrCodeImage, retryBtn, title);
  }
  // getResourceName turns the int id into its full package:type/entry name for the message.
  // Throwing here means callers never receive a partly bound object.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
