/*
 * Collects the views of the popup_backgroundselect4local layout into one object with a final field
 * per child view. The inflate overloads build the view tree from that layout and hand its root to
 * bind. bind looks up every required child by id in a fixed order and passes the results to the
 * private constructor. Callers then read the children through the public fields and the top view
 * through getRoot. An instance exists only when all lookups succeed; otherwise bind throws and no
 * partial binding is returned.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorItemView;
import com.gartanix.mswhiteboardsdk.view.ColorWheelItemView;
import com.gartanix.mswhiteboardsdk.view.MaxHeightNestedScrollView;

public final class PopupBackgroundselect4localBinding implements ViewBinding {
  /**
   * Top view returned by getRoot. bind obtains it by casting the view it is given, so that view
   * must be a FrameLayout or the cast throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Like every public view field, this is set once from bind and is never null on a constructed
   * binding, because bind stops before the constructor when any lookup returns null.
   */
  @NonNull
  public final ColorItemView colorItemFive;

  @NonNull
  public final ColorItemView colorItemFour;

  @NonNull
  public final ColorItemView colorItemOne;

  @NonNull
  public final ColorItemView colorItemThree;

  @NonNull
  public final ColorItemView colorItemTwo;

  @NonNull
  public final ColorWheelItemView colorItemWheel;

  /**
   * bind fills the twelve image fields in alphabetical order of their ids (Eight, Eleven, Five,
   * Four and so on), not numeric order. That order decides which id is reported when several are
   * missing.
   */
  @NonNull
  public final ImageView imageItemEight;

  @NonNull
  public final ImageView imageItemEleven;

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
  public final ImageView imageItemTwelve;

  @NonNull
  public final ImageView imageItemTwo;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * A child found by id, separate from the FrameLayout held in rootView that getRoot returns.
   */
  @NonNull
  public final MaxHeightNestedScrollView rootScrollView;

  @NonNull
  public final ShimmerFrameLayout shimmerLayout;

  @NonNull
  public final TextView tvManage;

  /**
   * Private so instances come only from bind, which supplies each argument already checked for
   * null. It only stores references and performs no lookups.
   */
  private PopupBackgroundselect4localBinding(@NonNull FrameLayout rootView,
      @NonNull ColorItemView colorItemFive, @NonNull ColorItemView colorItemFour,
      @NonNull ColorItemView colorItemOne, @NonNull ColorItemView colorItemThree,
      @NonNull ColorItemView colorItemTwo, @NonNull ColorWheelItemView colorItemWheel,
      @NonNull ImageView imageItemEight, @NonNull ImageView imageItemEleven,
      @NonNull ImageView imageItemFive, @NonNull ImageView imageItemFour,
      @NonNull ImageView imageItemNine, @NonNull ImageView imageItemOne,
      @NonNull ImageView imageItemSix, @NonNull ImageView imageItemSven,
      @NonNull ImageView imageItemTen, @NonNull ImageView imageItemThree,
      @NonNull ImageView imageItemTwelve, @NonNull ImageView imageItemTwo,
      @NonNull RecyclerView recyclerView, @NonNull MaxHeightNestedScrollView rootScrollView,
      @NonNull ShimmerFrameLayout shimmerLayout, @NonNull TextView tvManage) {
    this.rootView = rootView;
    this.colorItemFive = colorItemFive;
    this.colorItemFour = colorItemFour;
    this.colorItemOne = colorItemOne;
    this.colorItemThree = colorItemThree;
    this.colorItemTwo = colorItemTwo;
    this.colorItemWheel = colorItemWheel;
    this.imageItemEight = imageItemEight;
    this.imageItemEleven = imageItemEleven;
    this.imageItemFive = imageItemFive;
    this.imageItemFour = imageItemFour;
    this.imageItemNine = imageItemNine;
    this.imageItemOne = imageItemOne;
    this.imageItemSix = imageItemSix;
    this.imageItemSven = imageItemSven;
    this.imageItemTen = imageItemTen;
    this.imageItemThree = imageItemThree;
    this.imageItemTwelve = imageItemTwelve;
    this.imageItemTwo = imageItemTwo;
    this.recyclerView = recyclerView;
    this.rootScrollView = rootScrollView;
    this.shimmerLayout = shimmerLayout;
    this.tvManage = tvManage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupBackgroundselect4localBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes get no LayoutParams from a container, and
    // the returned tree is left detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupBackgroundselect4localBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so inflate returns the layout's own root instead of parent,
    // which is what bind needs. parent is still given so the root gets LayoutParams suited to that
    // container.
    View root = inflater.inflate(R.layout.popup_backgroundselect4local, parent, false);
    if (attachToParent) {
      // Adding here yields the same tree as attaching during inflation while keeping root as the
      // value passed to bind.
      parent.addView(root);
    }
    // bind runs after the optional attach, so when a child is missing the exception is thrown with
    // root already added to parent.
    return bind(root);
  }

  @NonNull
  public static PopupBackgroundselect4localBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is assigned before each lookup so it still holds that view's id when the break leaves
      // the block. If colorItemFive and tvManage were both absent, only colorItemFive would be
      // named, since it is checked first.
      id = R.id.colorItemFive;
      // ViewBindings.findChildViewById returns null when no view with this id exists below
      // rootView. Its generic result is assigned without a type check, so a view of another class
      // under this id throws ClassCastException here instead of the missing-view exception.
      ColorItemView colorItemFive = ViewBindings.findChildViewById(rootView, id);
      if (colorItemFive == null) {
        break missingId;
      }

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

      id = R.id.colorItemWheel;
      ColorWheelItemView colorItemWheel = ViewBindings.findChildViewById(rootView, id);
      if (colorItemWheel == null) {
        break missingId;
      }

      id = R.id.imageItemEight;
      ImageView imageItemEight = ViewBindings.findChildViewById(rootView, id);
      if (imageItemEight == null) {
        break missingId;
      }

      id = R.id.imageItemEleven;
      ImageView imageItemEleven = ViewBindings.findChildViewById(rootView, id);
      if (imageItemEleven == null) {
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

      id = R.id.imageItemTwelve;
      ImageView imageItemTwelve = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTwelve == null) {
        break missingId;
      }

      id = R.id.imageItemTwo;
      ImageView imageItemTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageItemTwo == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rootScrollView;
      MaxHeightNestedScrollView rootScrollView = ViewBindings.findChildViewById(rootView, id);
      if (rootScrollView == null) {
        break missingId;
      }

      id = R.id.shimmerLayout;
      ShimmerFrameLayout shimmerLayout = ViewBindings.findChildViewById(rootView, id);
      if (shimmerLayout == null) {
        break missingId;
      }

      id = R.id.tvManage;
      TextView tvManage = ViewBindings.findChildViewById(rootView, id);
      if (tvManage == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups succeed. The arguments follow the constructor's
      // parameter order, which is also the lookup order.
      return new PopupBackgroundselect4localBinding((FrameLayout) rootView, colorItemFive,
          colorItemFour, colorItemOne, colorItemThree, colorItemTwo, colorItemWheel, imageItemEight,
          imageItemEleven, imageItemFive, imageItemFour, imageItemNine, imageItemOne, imageItemSix,
          imageItemSven, imageItemTen, imageItemThree, imageItemTwelve, imageItemTwo, recyclerView,
          rootScrollView, shimmerLayout, tvManage);
    }
    // Reached only through a break, so id holds the missing view's id. getResourceName expands it
    // to the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps getRoot and the public fields non-null as
    // annotated.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
