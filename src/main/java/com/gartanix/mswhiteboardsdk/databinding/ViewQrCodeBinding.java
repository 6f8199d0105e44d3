/*
 * Binds the QR code layout to typed fields: a FrameLayout root holding a progress bar, an image
 * view and a retry button. Both inflate methods inflate view_qr_code and hand the result to bind.
 * bind looks up each child by id and either returns a fully populated binding or throws naming the
 * first missing view.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

/**
 * View binding implementation for layout: view_qr_code.xml
 */
public final class ViewQrCodeBinding implements ViewBinding {
  /**
   * Returned by getRoot; the three public fields are views found beneath it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingProgressBar;

  @NonNull
  public final ImageView qrCodeImageView;

  @NonNull
  public final Button retryButton;

  private ViewQrCodeBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar loadingProgressBar, @NonNull ImageView qrCodeImageView,
      @NonNull Button retryButton) {
    this.rootView = rootView;
    this.loadingProgressBar = loadingProgressBar;
    this.qrCodeImageView = qrCodeImageView;
    this.retryButton = retryButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching, so the caller must add getRoot to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here; when attachToParent is true the root is added with addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_qr_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewQrCodeBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Lookups run in the order progress bar, image view, retry button, which fixes which id is
    // reported if more than one is missing.
    missingId: {
      id = R.id.loading_progress_bar;
      ProgressBar loadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingProgressBar == null) {
        break missingId;
      }

      id = R.id.qr_code_image_view;
      ImageView qrCodeImageView = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImageView == null) {
        break missingId;
      }

      id = R.id.retry_button;
      Button retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; otherwise a ClassCastException is
      // thrown after all children were found.
      return new ViewQrCodeBinding((FrameLayout) rootView, loadingProgressBar, qrCodeImageView,
          retryButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
