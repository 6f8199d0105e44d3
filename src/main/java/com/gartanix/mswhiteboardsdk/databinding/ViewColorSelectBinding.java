/*
 * Binds the view_color_select layout, a LinearLayout root holding nine ColorItemView children and
 * one ColorWheelItemView. Inflating builds the layout and hands its root to bind, which resolves
 * each of the ten children by ID and then constructs the binding. Any missing ID stops the process
 * with a NullPointerException that names that ID.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorItemView;
import com.gartanix.mswhiteboardsdk.view.ColorWheelItemView;

public final class ViewColorSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The fields, constructor parameters and lookups follow the alphabetical order of the number
   * words (Eight, Five, Four, Nine, One, Seven, Six, Three, Two, Wheel), not numeric order, so
   * positional code must use the names rather than assume colorItemOne comes first.
   */
  @NonNull
  public final ColorItemView colorItemEight;

  @NonNull
  public final ColorItemView colorItemFive;

  @NonNull
  public final ColorItemView colorItemFour;

  @NonNull
  public final ColorItemView colorItemNine;

  @NonNull
  public final ColorItemView colorItemOne;

  @NonNull
  public final ColorItemView colorItemSeven;

  @NonNull
  public final ColorItemView colorItemSix;

  @NonNull
  public final ColorItemView colorItemThree;

  @NonNull
  public final ColorItemView colorItemTwo;

  /**
   * colorItemWheel is the only child of class ColorWheelItemView; the other nine share
   * ColorItemView.
   */
  @NonNull
  public final ColorWheelItemView colorItemWheel;

  /**
   * Nine parameters share ColorItemView, so the compiler cannot catch a swap between any two of
   * them; the order must match the constructor call at the end of bind.
   */
  private ViewColorSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ColorItemView colorItemEight, @NonNull ColorItemView colorItemFive,
      @NonNull ColorItemView colorItemFour, @NonNull ColorItemView colorItemNine,
      @NonNull ColorItemView colorItemOne, @NonNull ColorItemView colorItemSeven,
      @NonNull ColorItemView colorItemSix, @NonNull ColorItemView colorItemThree,
      @NonNull ColorItemView colorItemTwo, @NonNull ColorWheelItemView colorItemWheel) {
    this.rootView = rootView;
    this.colorItemEight = colorItemEight;
    this.colorItemFive = colorItemFive;
    this.colorItemFour = colorItemFour;
    this.colorItemNine = colorItemNine;
    this.colorItemOne = colorItemOne;
    this.colorItemSeven = colorItemSeven;
    this.colorItemSix = colorItemSix;
    this.colorItemThree = colorItemThree;
    this.colorItemTwo = colorItemTwo;
    this.colorItemWheel = colorItemWheel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewColorSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewColorSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not the parent, reaches bind; the parent only
    // supplies LayoutParams, and a true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.view_color_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewColorSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A miss breaks out with id set to that lookup's ID. For example, if colorItemTwo and
    // colorItemEight are both absent, Eight is checked first, so the message names colorItemEight
    // and Two is never examined.
    missingId: {
      id = R.id.colorItemEight;
      ColorItemView colorItemEight = ViewBindings.findChildViewById(rootView, id);
      if (colorItemEight == null) {
        break missingId;
      }

      id = R.id.colorItemFive;
      ColorItemView colorItemFive = ViewBindings.findChildViewById(rootView, id);
      if (colorItemFive == null) {
        break missingId;
      }

      id = R.id.colorItemFour;
      ColorItemView colorItemFour = ViewBindings.findChildViewById(rootView, id);
      if (colorItemFour == null) {
        break missingId;
      }

      id = R.id.colorItemNine;
      ColorItemView colorItemNine = ViewBindings.findChildViewById(rootView, id);
      if (colorItemNine == null) {
        break missingId;
      }

      id = R.id.colorItemOne;
      ColorItemView colorItemOne = ViewBindings.findChildViewById(rootView, id);
      if (colorItemOne == null) {
        break missingId;
      }

      id = R.id.colorItemSeven;
      ColorItemView colorItemSeven = ViewBindings.findChildViewById(rootView, id);
      if (colorItemSeven == null) {
        break missingId;
      }

      id = R.id.colorItemSix;
      ColorItemView colorItemSix = ViewBindings.findChildViewById(rootView, id);
      if (colorItemSix == null) {
        break missingId;
      }

      id = R.id.colorItemThree;
      ColorItemView colorItemThree = ViewBindings.findChildViewById(rootView, id);
      if (colorItemThree == null) {
        break missingId;
      }

      id = R.id.colorItemTwo;
      ColorItemView colorItemTwo = ViewBindings.findChildViewById(rootView, id);
      if (colorItemTwo == null) {
        break missingId;
      }

      id = R.id.colorItemWheel;
      ColorWheelItemView colorItemWheel = ViewBindings.findChildViewById(rootView, id);
      if (colorItemWheel == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root class throws
      // ClassCastException after all ten lookups succeed.
      return new ViewColorSelectBinding((LinearLayout) rootView, colorItemEight, colorItemFive,
          colorItemFour, colorItemNine, colorItemOne, colorItemSeven, colorItemSix, colorItemThree,
          colorItemTwo, colorItemWheel);
    }
    // getResourceName yields the full resource name, which here ends in a camel-case entry such as
    // id/colorItemNine, because these IDs are declared in camel case, unlike the snake-case IDs of
    // the other layouts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
