/*
 * Binds the popup_colorwheel layout, a SeekBar and a ColorPickerView under a LinearLayout root.
 * inflate creates the tree and hands its root to bind. bind looks up brightness_slider then
 * color_wheel and builds the binding only if both are present, otherwise throwing with the missing
 * id's name.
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

public final class PopupColorwheelBinding implements ViewBinding {
  /**
   * bind obtains this by casting its argument, so the layout's top element must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar brightnessSlider;

  @NonNull
  public final ColorPickerView colorWheel;

  private PopupColorwheelBinding(@NonNull LinearLayout rootView, @NonNull SeekBar brightnessSlider,
      @NonNull ColorPickerView colorWheel) {
    this.rootView = rootView;
    this.brightnessSlider = brightnessSlider;
    this.colorWheel = colorWheel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupColorwheelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupColorwheelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root that bind needs. The addView
    // below attaches when asked.
    View root = inflater.inflate(R.layout.popup_colorwheel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupColorwheelBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.brightness_slider;
      SeekBar brightnessSlider = ViewBindings.findChildViewById(rootView, id);
      if (brightnessSlider == null) {
        break missingId;
      }

      // Reached only when brightness_slider was found. If both are absent, the exception names
      // brightness_slider, not color_wheel.
      id = R.id.color_wheel;
      ColorPickerView colorWheel = ViewBindings.findChildViewById(rootView, id);
      if (colorWheel == null) {
        break missingId;
      }

      return new PopupColorwheelBinding((LinearLayout) rootView, brightnessSlider, colorWheel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
