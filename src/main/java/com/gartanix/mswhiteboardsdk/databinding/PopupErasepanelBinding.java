/*
 * Binds the popup_erasepanel layout: two LinearLayout rows, a SlideToConfirmClearView and two
 * SwitchCompat toggles under a LinearLayout root. inflate builds the tree and passes its root to
 * bind, which looks up the five children in a fixed order. Only if each is present does bind pass
 * them to the private constructor; otherwise it throws with the first absent id. Callers then use
 * the public final fields directly.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.SlideToConfirmClearView;

public final class PopupErasepanelBinding implements ViewBinding {
  /**
   * Only this field comes from casting bind's argument. The two row fields of the same type come
   * from id lookups.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each row and its switch are bound under separate ids, and the binding keeps no link between
   * them.
   */
  @NonNull
  public final LinearLayout layoutCoarseErase;

  @NonNull
  public final LinearLayout layoutPalmEraser;

  @NonNull
  public final SlideToConfirmClearView slideClearView;

  @NonNull
  public final SwitchCompat switchCoarseErase;

  @NonNull
  public final SwitchCompat switchPalmEraser;

  private PopupErasepanelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutCoarseErase, @NonNull LinearLayout layoutPalmEraser,
      @NonNull SlideToConfirmClearView slideClearView, @NonNull SwitchCompat switchCoarseErase,
      @NonNull SwitchCompat switchPalmEraser) {
    this.rootView = rootView;
    this.layoutCoarseErase = layoutCoarseErase;
    this.layoutPalmEraser = layoutPalmEraser;
    this.slideClearView = slideClearView;
    this.switchCoarseErase = switchCoarseErase;
    this.switchPalmEraser = switchPalmEraser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupErasepanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupErasepanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root for bind. Attaching, when asked, is
    // done by the addView below.
    View root = inflater.inflate(R.layout.popup_erasepanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupErasepanelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The lookup order is layout_coarse_erase, layout_palm_eraser, slide_clear_view,
      // switch_coarse_erase, switch_palm_eraser. With slide_clear_view and switch_palm_eraser both
      // missing, the exception names slide_clear_view.
      id = R.id.layout_coarse_erase;
      LinearLayout layoutCoarseErase = ViewBindings.findChildViewById(rootView, id);
      if (layoutCoarseErase == null) {
        break missingId;
      }

      id = R.id.layout_palm_eraser;
      LinearLayout layoutPalmEraser = ViewBindings.findChildViewById(rootView, id);
      if (layoutPalmEraser == null) {
        break missingId;
      }

      id = R.id.slide_clear_view;
      // The generic result is assigned unchecked, so a view of another class under
      // slide_clear_view throws ClassCastException here rather than the missing-view exception.
      SlideToConfirmClearView slideClearView = ViewBindings.findChildViewById(rootView, id);
      if (slideClearView == null) {
        break missingId;
      }

      id = R.id.switch_coarse_erase;
      SwitchCompat switchCoarseErase = ViewBindings.findChildViewById(rootView, id);
      if (switchCoarseErase == null) {
        break missingId;
      }

      id = R.id.switch_palm_eraser;
      SwitchCompat switchPalmEraser = ViewBindings.findChildViewById(rootView, id);
      if (switchPalmEraser == null) {
        break missingId;
      }

      return new PopupErasepanelBinding((LinearLayout) rootView, layoutCoarseErase, layoutPalmEraser,
          slideClearView, switchCoarseErase, switchPalmEraser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
