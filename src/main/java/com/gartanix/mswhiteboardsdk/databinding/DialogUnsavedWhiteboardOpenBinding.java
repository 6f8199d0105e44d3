/*
 * Binds the unsaved-whiteboard open dialog: a root FrameLayout, a close ImageView, a message
 * TextView and two action views typed as TextView. inflate loads
 * R.layout.dialog_unsaved_whiteboard_open and delegates to bind. bind looks up the four children
 * in order and constructs the binding only when every one is found; otherwise it throws
 * NullPointerException with the first missing resource name.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogUnsavedWhiteboardOpenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnOpenDirectly;

  @NonNull
  public final TextView btnSaveAndOpen;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvMessage;

  private DialogUnsavedWhiteboardOpenBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnOpenDirectly, @NonNull TextView btnSaveAndOpen,
      @NonNull ImageView ivClose, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnOpenDirectly = btnOpenDirectly;
    this.btnSaveAndOpen = btnSaveAndOpen;
    this.ivClose = ivClose;
    this.tvMessage = tvMessage;
  }

@NonNull
@Override
public FrameLayout getRoot() {
  return rootView;
}

@NonNull
public static DialogUnsavedWhiteboardOpenBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogUnsavedWhiteboardOpenBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The inflater is told not to attach, so it returns the layout root that bind expects. The real
  // attach is the addView call below and needs a non-null parent.
  View root = inflater.inflate(R.layout.dialog_unsaved_whiteboard_open, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogUnsavedWhiteboardOpenBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  missingId: {
    // Each lookup sets id first, so a break leaves it at the failing view. For example, with
    // btn_open_directly present and btn_save_and_open absent, the message names btn_save_and_open.
    id = R.id.btn_open_directly;
    TextView btnOpenDirectly = ViewBindings.findChildViewById(rootView, id);
    if (btnOpenDirectly == null) {
      break missingId;
    }

    id = R.id.btn_save_and_open;
    TextView btnSaveAndOpen = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveAndOpen == null) {
      break missingId;
    }

    // iv_close and tv_message are looked up only within this rootView's tree, so a view with the
    // same id in another dialog's layout is not matched here.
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

    // The root is cast only after all four lookups succeed, so a non-FrameLayout root surfaces as
    // ClassCastException here.
    return new DialogUnsavedWhiteboardOpenBinding((FrameLayout) rootView, btnOpenDirectly,
        btnSaveAndOpen, ivClose, tvMessage);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
