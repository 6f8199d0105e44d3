/*
 * Binds the popup_backgroundselect02 layout, whose LinearLayout root holds four ColorItemView
 * entries, ten ImageView entries and a GridLayout, all required. inflate creates the layout and
 * passes its root to bind. bind looks up the fifteen children one by one, stops at the first
 * absent id and throws a NullPointerException that names it; otherwise it passes them all to the
 * private constructor. The fields and lookups follow alphabetical name order, not the numeric
 * order the names suggest.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorItemView;

public final class PopupBackgroundselect02Binding implements ViewBinding {
  /**
   * Root returned by getRoot; bind casts the given view to LinearLayout, throwing
   * ClassCastException for any other root type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four color items are declared in the order Four, One, Three, Two, so code that wants them
   * in numeric order must pick them by name rather than rely on field order.
   */
  @NonNull
  public final ColorItemView colorItemFour;

  @NonNull
  public final ColorItemView colorItemOne;

  @NonNull
  public final ColorItemView colorItemThree;

  @NonNull
  public final ColorItemView colorItemTwo;

  /**
   * The only container among the bound children; bind finds it by id like the others, and binding
   * fails if it is absent.
   */
  @NonNull
  public final GridLayout dynamicGridLayout;

  /**
   * Ten image items follow, again sorted by name, from imageItemEight through imageItemTwo.
   */
  @NonNull
  public final ImageView imageItemEight;

  @NonNull
  public final ImageView imageItemFive;

  @NonNull
  public final ImageView imageItemFour;

  @NonNull
  public final ImageView imageItemNine;

  @NonNull
  public final ImageView imageItemOne;

  @NonNull
  public final ImageView imageItemSix;

  @NonNull
  public final ImageView imageItemSven;

  @NonNull
  public final ImageView imageItemTen;

  @NonNull
  public final ImageView imageItemThree;

  @NonNull
  public final ImageView imageItemTwo;

  /**
   * Argument order matches the field declarations, and the call in bind passes them in that same
   * alphabetical order, so adding a view means editing the parameter list and that call together.
   */
  private PopupBackgroundselect02Binding(@NonNull LinearLayout rootView,
      @NonNull ColorItemView colorItemFour, @NonNull ColorItemView colorItemOne,
      @NonNull ColorItemView colorItemThree, @NonNull ColorItemView colorItemTwo,
      @NonNull GridLayout dynamicGridLayout, @NonNull ImageView imageItemEight,
      @NonNull ImageView imageItemFive, @NonNull ImageView imageItemFour,
      @NonNull ImageView imageItemNine, @NonNull ImageView imageItemOne,
      @NonNull ImageView imageItemSix, @NonNull ImageView imageItemSven,
      @NonNull ImageView imageItemTen, @NonNull ImageView imageItemThree,
      @NonNull ImageView imageItemTwo) {
    this.rootView = rootView;
    this.colorItemFour = colorItemFour;
    this.colorItemOne = colorItemOne;
    this.colorItemThree = colorItemThree;
    this.colorItemTwo = colorItemTwo;
    this.dynamicGridLayout = dynamicGridLayout;
    this.imageItemEight = imageItemEight;
    this.imageItemFive = imageItemFive;
    this.imageItemFour = imageItemFour;
    this.imageItemNine = imageItemNine;
    this.imageItemOne = imageItemOne;
    this.imageItemSix = imageItemSix;
    this.imageItemSven = imageItemSven;
    this.imageItemTen = imageItemTen;
    this.imageItemThree = imageItemThree;
    this.imageItemTwo = imageItemTwo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupBackgroundselect02Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and adds the root to parent only when attachToParent is true; attachToParent
   * true with a null parent throws NullPointerException at addView.
   */
  @NonNull
  public static PopupBackgroundselect02Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_backgroundselect02, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each step stores the next id before searching, so a null result breaks out with id naming that
   * view. Checks run in the written order, so if colorItemTwo and imageItemOne are both missing,
   * the exception names colorItemTwo, which is searched fourth.
   */
  @NonNull
  public static PopupBackgroundselect02Binding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.colorItemFour;
      ColorItemView colorItemFour = ViewBindings.findChildViewById(rootView, id);
      if (colorItemFour == null) {
        break missingId;
      }

      id = R.id.colorItemOne;
      ColorItemView colorItemOne = ViewBindings.findChildViewById(rootView, id);
      if (colorItemOne == null) {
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

      id = R.id.dynamicGridLayout;
      GridLayout dynamicGridLayout = ViewBindings.findChildViewById(rootView, id);
      if (dynamicGridLayout == null) {
        break missingId;
      }

      id = R.id.imageItemEight;
      ImageView imageItemEight = ViewBindings.findChildViewById(rootView, id);
      if (imageItemEight == null) {
        break missingId;
      }

      id = R.id.imageItemFive;
      ImageView imageItemFive = ViewBindings.findChildViewById(rootView, id);
      if (imageItemFive == null) {
        break missingId;
      }

      id = R.id.imageItemFour;
      ImageView imageItemFour = ViewBindings.findChildViewById(rootView, id);
      if (imageItemFour == null) {
        break missingId;
      }

      id = R.id.imageItemNine;
      ImageView imageItemNine = ViewBindings.findChildViewById(rootView, id);
      if (imageItemNine == null) {
        break missingId;
      }

      id = R.id.imageItemOne;
      ImageView imageItemOne = ViewBindings.findChildViewById(rootView, id);
      if (imageItemOne == null) {
        break missingId;
      }

      id = R.id.imageItemSix;
      ImageView imageItemSix = ViewBindings.findChildViewById(rootView, id);
      if (imageItemSix == null) {
        break missingId;
      }

      id = R.id.imageItemSven;
      ImageView imageItemSven = ViewBindings.findChildViewById(rootView, id);
      if (imageItemSven == null) {
        break missingId;
      }

      id = R.id.imageItemTen;
      ImageView imageItemTen = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTen == null) {
        break missingId;
      }

      id = R.id.imageItemThree;
      ImageView imageItemThree = ViewBindings.findChildViewById(rootView, id);
      if (imageItemThree == null) {
        break missingId;
      }

      id = R.id.imageItemTwo;
      ImageView imageItemTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTwo == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned views.
      return new PopupBackgroundselect02Binding((LinearLayout) rootView, colorItemFour, colorItemOne,
          colorItemThree, colorItemTwo, dynamicGridLayout, imageItemEight, imageItemFive,
          imageItemFour, imageItemNine, imageItemOne, imageItemSix, imageItemSven, imageItemTen,
          imageItemThree, imageItemTwo);
    }
    // Only reached through a break, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
