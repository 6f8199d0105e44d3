/*
 * Gives typed access to the six action icons of the popup_moreaction layout, held in a
 * LinearLayout root. The two inflate overloads create the view tree and then call bind. bind also
 * works on its own for a root that is already inflated. It looks up the icons in a fixed order,
 * background, email, open file, save, share and split, and constructs the binding only when each
 * one is present. At the first missing icon it throws a NullPointerException naming that icon's
 * ID.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class PopupMoreactionBinding implements ViewBinding {
  /**
   * Root of the action popup, returned by getRoot. None of the icon fields refers to it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView backgroundImg;

  @NonNull
  public final ImageView emailImg;

  @NonNull
  public final ImageView openfileImg;

  @NonNull
  public final ImageView saveImg;

  @NonNull
  public final ImageView shareImg;

  @NonNull
  public final ImageView splitImg;

  /**
   * Called only from bind, after every icon has passed its null check.
   */
  private PopupMoreactionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView backgroundImg, @NonNull ImageView emailImg,
      @NonNull ImageView openfileImg, @NonNull ImageView saveImg, @NonNull ImageView shareImg,
      @NonNull ImageView splitImg) {
    this.rootView = rootView;
    this.backgroundImg = backgroundImg;
    this.emailImg = emailImg;
    this.openfileImg = openfileImg;
    this.saveImg = saveImg;
    this.shareImg = shareImg;
    this.splitImg = splitImg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupMoreactionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, so parent only provides layout parameters. The root is added to
   * parent only if attachToParent is true, and then parent must not be null.
   */
  @NonNull
  public static PopupMoreactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_moreaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupMoreactionBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so it always holds the ID of the last view searched for.
    int id;
    // Each failed lookup breaks out of this block. Because of the fixed lookup order, the error
    // names only the earliest missing icon, even when several are absent.
    missingId: {
      id = R.id.background_img;
      ImageView backgroundImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (backgroundImg == null) {
        break missingId;
      }

      id = R.id.email_img;
      ImageView emailImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (emailImg == null) {
        break missingId;
      }

      id = R.id.openfile_img;
      ImageView openfileImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (openfileImg == null) {
        break missingId;
      }

      id = R.id.save_img;
      ImageView saveImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (saveImg == null) {
        break missingId;
      }

      id = R.id.share_img;
      ImageView shareImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (shareImg == null) {
        break missingId;
      }

      id = R.id.split_img;
      ImageView splitImg = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (splitImg == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so the layout's root must be of that type.
      return new PopupMoreactionBinding((LinearLayout) rootView, backgroundImg, emailImg, openfileImg,
          saveImg, shareImg, splitImg);
    }
    // Turns the recorded numeric ID into its resource name, for a readable exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
