/*
 * Binds the view_aigc_loading_hud layout: a FrameLayout root holding a close ImageView, a
 * ConstraintLayout container, a Lottie animation view and a text label. An inflate overload builds
 * the layout and passes the root to bind. bind looks up the four children by ID in a fixed order
 * and constructs the binding only when all are found; otherwise it throws, naming the first
 * missing ID.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.gartanix.mswhiteboardsdk.R;

public final class ViewAigcLoadingHudBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnClose;

  @NonNull
  public final ConstraintLayout dialogContainer;

  /**
   * The field holds a LottieAnimationView from the Lottie library; this binding only stores the
   * reference and neither starts nor stops playback.
   */
  @NonNull
  public final LottieAnimationView lottieLoading;

  @NonNull
  public final TextView tvLoading;

  private ViewAigcLoadingHudBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnClose,
      @NonNull ConstraintLayout dialogContainer, @NonNull LottieAnimationView lottieLoading,
      @NonNull TextView tvLoading) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.dialogContainer = dialogContainer;
    this.lottieLoading = lottieLoading;
    this.tvLoading = tvLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAigcLoadingHudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAigcLoadingHudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the inflated root rather than the parent,
    // while the parent still supplies LayoutParams. A true attachToParent with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.view_aigc_loading_hud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAigcLoadingHudBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order is btn_close, dialog_container, lottie_loading, tv_loading, so if both of
    // the last two are absent, the exception names lottie_loading.
    missingId: {
      id = R.id.btn_close;
      ImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.dialog_container;
      ConstraintLayout dialogContainer = ViewBindings.findChildViewById(rootView, id);
      if (dialogContainer == null) {
        break missingId;
      }

      id = R.id.lottie_loading;
      LottieAnimationView lottieLoading = ViewBindings.findChildViewById(rootView, id);
      if (lottieLoading == null) {
        break missingId;
      }

      id = R.id.tv_loading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root and throws ClassCastException for any other root
      // class.
      return new ViewAigcLoadingHudBinding((FrameLayout) rootView, btnClose, dialogContainer,
          lottieLoading, tvLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
