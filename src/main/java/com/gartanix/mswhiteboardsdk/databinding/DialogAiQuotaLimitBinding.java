/*
 * Holds typed references into the dialog_ai_quota_limit layout: a FrameLayout root and three
 * TextViews, btn_confirm, tv_close and tv_message. inflate never attaches during inflation and
 * adds the root to parent only on request. bind then looks the children up by id and throws a
 * NullPointerException naming the first one missing.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogAiQuotaLimitBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnConfirm;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final TextView tvMessage;

  private DialogAiQuotaLimitBinding(@NonNull FrameLayout rootView, @NonNull TextView btnConfirm,
      @NonNull TextView tvClose, @NonNull TextView tvMessage) {
    this.rootView = rootView;
    this.btnConfirm = btnConfirm;
    this.tvClose = tvClose;
    this.tvMessage = tvMessage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAiQuotaLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAiQuotaLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_ai_quota_limit, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAiQuotaLimitBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run btn_confirm, tv_close, tv_message. If, say, tv_close is missing, id holds
    // R.id.tv_close when the block is left, and the message names it.
    missingId: {
      id = R.id.btn_confirm;
      // The generic result is cast to TextView on assignment, so a view of another type under this
      // id throws a ClassCastException.
      TextView btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.tv_close;
      TextView tvClose = ViewBindings.findChildViewById(rootView, id);
      if (tvClose == null) {
        break missingId;
      }

      id = R.id.tv_message;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      // A root that is not a FrameLayout makes this cast throw.
      return new DialogAiQuotaLimitBinding((FrameLayout) rootView, btnConfirm, tvClose, tvMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
