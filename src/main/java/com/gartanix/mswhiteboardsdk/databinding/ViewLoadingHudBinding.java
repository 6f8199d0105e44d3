/*
 * Binds the view_loading_hud layout, a FrameLayout root with a Button, a Material
 * CircularProgressIndicator and a TextView. Inflating creates the layout and passes its root to
 * bind. bind finds the three children by ID in order and builds the binding, or throws naming the
 * first ID it could not find.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.gartanix.mswhiteboardsdk.R;

public final class ViewLoadingHudBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button closeButton;

  /**
   * CircularProgressIndicator comes from Material Components; this binding only holds the
   * reference and sets no progress or visibility.
   */
  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final TextView loadingText;

  private ViewLoadingHudBinding(@NonNull FrameLayout rootView, @NonNull Button closeButton,
      @NonNull CircularProgressIndicator loadingIndicator, @NonNull TextView loadingText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.loadingIndicator = loadingIndicator;
    this.loadingText = loadingText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoadingHudBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoadingHudBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the root, not the parent, is returned for bind; a true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_loading_hud, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoadingHudBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order is close_button, loading_indicator, loading_text; when several are absent,
    // only the first of them in that order is reported.
    missingId: {
      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException, even when all
      // three children exist.
      return new ViewLoadingHudBinding((FrameLayout) rootView, closeButton, loadingIndicator,
          loadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
