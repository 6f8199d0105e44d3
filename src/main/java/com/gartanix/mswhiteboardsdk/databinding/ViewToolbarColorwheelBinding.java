/*
 * Binds view_toolbar_colorwheel, which has a LinearLayout root, to a brightness SeekBar and a
 * ColorPickerView. Both inflate overloads end in bind, which looks up the slider and then the
 * wheel by id. It builds the binding only when both are found; otherwise it throws with the
 * missing id's resource name.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorPickerView;

/**
 * View binding implementation for layout: view_toolbar_colorwheel.xml
 */
public final class ViewToolbarColorwheelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar toolbarBrightnessSlider;

  /**
   * Typed as ColorPickerView, so the view with id toolbar_color_wheel must be of that class or
   * bind fails on the cast.
   */
  @NonNull
  public final ColorPickerView toolbarColorWheel;

  private ViewToolbarColorwheelBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar toolbarBrightnessSlider, @NonNull ColorPickerView toolbarColorWheel) {
    this.rootView = rootView;
    this.toolbarBrightnessSlider = toolbarBrightnessSlider;
    this.toolbarColorWheel = toolbarColorWheel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewToolbarColorwheelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached and without a parent; the caller must attach getRoot itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewToolbarColorwheelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater call never attaches; attachToParent true means addView below, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.view_toolbar_colorwheel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewToolbarColorwheelBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // The slider is checked before the wheel, so if both are missing the error names
    // toolbar_brightness_slider.
    missingId: {
      id = R.id.toolbar_brightness_slider;
      SeekBar toolbarBrightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBrightnessSlider == null) {
        break missingId;
      }

      id = R.id.toolbar_color_wheel;
      ColorPickerView toolbarColorWheel = ViewBindings.findChildViewById(rootView, id);
      if (toolbarColorWheel == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ViewToolbarColorwheelBinding((LinearLayout) rootView, toolbarBrightnessSlider,
          toolbarColorWheel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
