/*
 * Binds the unsaved-whiteboard exit dialog: a root FrameLayout, a close ImageView, a message
 * TextView and two action views typed as TextView rather than Button. inflate loads
 * R.layout.dialog_unsaved_whiteboard_exit and hands the root to bind. bind finds the four children
 * in a fixed order and builds the instance only when all are present. Otherwise it throws
 * NullPointerException naming the first missing resource, so a returned binding never holds a null
 * field.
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

public final class DialogUnsavedWhiteboardExitBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnExitDirectly;

  @NonNull
  public final TextView btnSaveAndExit;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final TextView tvMessage;

  private DialogUnsavedWhiteboardExitBinding(@NonNull FrameLayout rootView,
      @NonNull TextView btnExitDirectly, @NonNull TextView btnSaveAndExit,
      @NonNull ImageView ivClose, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnExitDirectly = btnExitDirectly;
    this.btnSaveAndExit = btnSaveAndExit;
    this.ivClose = ivClose;
    this.tvMessage = tvMessage;
  }

@NonNull
@Override
public FrameLayout getRoot() {
  return rootView;
}

@NonNull
public static DialogUnsavedWhiteboardExitBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static DialogUnsavedWhiteboardExitBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Attach is kept false so that bind gets the layout's root rather than the parent. Attaching
  // happens below through addView, which requires parent to be non-null.
  View root = inflater.inflate(R.layout.dialog_unsaved_whiteboard_exit, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static DialogUnsavedWhiteboardExitBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  missingId: {
    // id keeps the lookup in progress. If btn_exit_directly and btn_save_and_exit are found but
    // iv_close is not, the break leaves id as R.id.iv_close, and the message names that resource.
    id = R.id.btn_exit_directly;
    TextView btnExitDirectly = ViewBindings.findChildViewById(rootView, id);
    if (btnExitDirectly == null) {
      break missingId;
    }

    id = R.id.btn_save_and_exit;
    TextView btnSaveAndExit = ViewBindings.findChildViewById(rootView, id);
    if (btnSaveAndExit == null) {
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

    // All four children exist at this point. The FrameLayout cast is the last step that can fail,
    // with ClassCastException if the root is another type.
    return new DialogUnsavedWhiteboardExitBinding((FrameLayout) rootView, btnExitDirectly,
        btnSaveAndExit, ivClose, tvMessage);
  }
  // The message uses the resource name of the failed id, not its int value.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
