/*
 * Binds the views of the dialog_bgselected layout to typed final fields, so callers can reach them
 * without repeating lookups. Either inflate overload creates the layout and passes its root to
 * bind. bind resolves the six bgItem image views and the dark and light mode image and text views
 * in a fixed order, and builds the instance only once all ten are found. The instance holds
 * nothing beyond these references, and getRoot returns the LinearLayout that every field was found
 * under.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class DialogBgselectedBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the view it receives to LinearLayout, so a root of any
   * other type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once by the constructor from a lookup that bind has already checked
   * for null, so the NonNull marks hold for the life of the instance.
   */
  @NonNull
  public final ImageView bgItemFive;

  @NonNull
  public final ImageView bgItemFour;

  @NonNull
  public final ImageView bgItemOne;

  @NonNull
  public final ImageView bgItemSix;

  @NonNull
  public final ImageView bgItemThree;

  @NonNull
  public final ImageView bgItemTwo;

  @NonNull
  public final ImageView darkModeImg;

  @NonNull
  public final TextView darkModeTv;

  @NonNull
  public final ImageView lightModeImg;

  @NonNull
  public final TextView lightModeTv;

  private DialogBgselectedBinding(@NonNull LinearLayout rootView, @NonNull ImageView bgItemFive,
      @NonNull ImageView bgItemFour, @NonNull ImageView bgItemOne, @NonNull ImageView bgItemSix,
      @NonNull ImageView bgItemThree, @NonNull ImageView bgItemTwo, @NonNull ImageView darkModeImg,
      @NonNull TextView darkModeTv, @NonNull ImageView lightModeImg,
      @NonNull TextView lightModeTv) {
    this.rootView = rootView;
    this.bgItemFive = bgItemFive;
    this.bgItemFour = bgItemFour;
    this.bgItemOne = bgItemOne;
    this.bgItemSix = bgItemSix;
    this.bgItemThree = bgItemThree;
    this.bgItemTwo = bgItemTwo;
    this.darkModeImg = darkModeImg;
    this.darkModeTv = darkModeTv;
    this.lightModeImg = lightModeImg;
    this.lightModeTv = lightModeTv;
  }

  /**
   * Returns the exact view bind received, which is the ancestor of every bound field.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent and no attachment, so the root's layout_ attributes have no container to build
   * LayoutParams from and are dropped.
   */
  @NonNull
  public static DialogBgselectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBgselectedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets matching LayoutParams. Attaching is left to the
    // next step because inflating with attach set to true would return the parent instead of the
    // layout root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.dialog_bgselected, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBgselectedBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    // The labeled block sends every failed lookup to the single error path below through break.
    // Reaching the return means all ten views were found.
    missingId: {
      id = R.id.bgItemFive;
      // findChildViewById searches the root's descendants, not the root itself. A view found under
      // this id that is not an ImageView fails with a ClassCastException at this assignment.
      ImageView bgItemFive = ViewBindings.findChildViewById(rootView, id);
      if (bgItemFive == null) {
        break missingId;
      }

      id = R.id.bgItemFour;
      ImageView bgItemFour = ViewBindings.findChildViewById(rootView, id);
      if (bgItemFour == null) {
        break missingId;
      }

      id = R.id.bgItemOne;
      ImageView bgItemOne = ViewBindings.findChildViewById(rootView, id);
      if (bgItemOne == null) {
        break missingId;
      }

      id = R.id.bgItemSix;
      ImageView bgItemSix = ViewBindings.findChildViewById(rootView, id);
      if (bgItemSix == null) {
        break missingId;
      }

      id = R.id.bgItemThree;
      ImageView bgItemThree = ViewBindings.findChildViewById(rootView, id);
      if (bgItemThree == null) {
        break missingId;
      }

      id = R.id.bgItemTwo;
      ImageView bgItemTwo = ViewBindings.findChildViewById(rootView, id);
      if (bgItemTwo == null) {
        break missingId;
      }

      id = R.id.dark_mode_img;
      ImageView darkModeImg = ViewBindings.findChildViewById(rootView, id);
      if (darkModeImg == null) {
        break missingId;
      }

      id = R.id.dark_mode_tv;
      TextView darkModeTv = ViewBindings.findChildViewById(rootView, id);
      if (darkModeTv == null) {
        break missingId;
      }

      id = R.id.light_mode_img;
      ImageView lightModeImg = ViewBindings.findChildViewById(rootView, id);
      if (lightModeImg == null) {
        break missingId;
      }

      id = R.id.light_mode_tv;
      TextView lightModeTv = ViewBindings.findChildViewById(rootView, id);
      if (lightModeTv == null) {
        break missingId;
      }

      return new DialogBgselectedBinding((LinearLayout) rootView, bgItemFive, bgItemFour, bgItemOne,
          bgItemSix, bgItemThree, bgItemTwo, darkModeImg, darkModeTv, lightModeImg, lightModeTv);
    }
    // getResourceName turns the numeric id into a name of the form package:type/entry. For
    // example, if bgItemFive exists but bgItemFour does not, id still holds R.id.bgItemFour here,
    // and only that view is reported even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
