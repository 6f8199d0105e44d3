/*
 * Wraps the view_action toolbar, a LinearLayout with eleven ImageView children and one TextView,
 * and exposes each as a public final field. Callers either inflate R.layout.view_action,
 * optionally attaching it to a parent, or pass an existing root to bind. bind resolves the twelve
 * children one by one and stops at the first absent id, throwing with that id's resource name, so
 * a returned binding always has every field set. The binding keeps no state beyond these
 * references.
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

public final class ViewActionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView addImg;

  @NonNull
  public final ImageView chooseImg;

  @NonNull
  public final ImageView delImg;

  @NonNull
  public final ImageView eraseImg;

  @NonNull
  public final ImageView menuImg;

  @NonNull
  public final ImageView nextImg;

  /**
   * This is the only child that is not an image. Its lookup is typed TextView, so a view with this
   * id but of another type fails with ClassCastException rather than with the missing-view
   * message.
   */
  @NonNull
  public final TextView pageTv;

  @NonNull
  public final ImageView penImg;

  @NonNull
  public final ImageView preImg;

  @NonNull
  public final ImageView redoImg;

  @NonNull
  public final ImageView shapeImg;

  @NonNull
  public final ImageView undoImg;

  private ViewActionBinding(@NonNull LinearLayout rootView, @NonNull ImageView addImg,
      @NonNull ImageView chooseImg, @NonNull ImageView delImg, @NonNull ImageView eraseImg,
      @NonNull ImageView menuImg, @NonNull ImageView nextImg, @NonNull TextView pageTv,
      @NonNull ImageView penImg, @NonNull ImageView preImg, @NonNull ImageView redoImg,
      @NonNull ImageView shapeImg, @NonNull ImageView undoImg) {
    this.rootView = rootView;
    this.addImg = addImg;
    this.chooseImg = chooseImg;
    this.delImg = delImg;
    this.eraseImg = eraseImg;
    this.menuImg = menuImg;
    this.nextImg = nextImg;
    this.pageTv = pageTv;
    this.penImg = penImg;
    this.preImg = preImg;
    this.redoImg = redoImg;
    this.shapeImg = shapeImg;
    this.undoImg = undoImg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewActionBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation with no parent, so the caller must add getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout parameters here. Attaching is done afterwards by addView, so
    // bind receives the same root either way.
    View root = inflater.inflate(R.layout.view_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewActionBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups run in alphabetical id order. For example, if every view up to nextImg exists but
    // pageTv is absent, id holds R.id.pageTv at the break and the five later lookups never run.
    missingId: {
      id = R.id.addImg;
      ImageView addImg = ViewBindings.findChildViewById(rootView, id);
      if (addImg == null) {
        break missingId;
      }

      id = R.id.chooseImg;
      ImageView chooseImg = ViewBindings.findChildViewById(rootView, id);
      if (chooseImg == null) {
        break missingId;
      }

      id = R.id.delImg;
      ImageView delImg = ViewBindings.findChildViewById(rootView, id);
      if (delImg == null) {
        break missingId;
      }

      id = R.id.eraseImg;
      ImageView eraseImg = ViewBindings.findChildViewById(rootView, id);
      if (eraseImg == null) {
        break missingId;
      }

      id = R.id.menuImg;
      ImageView menuImg = ViewBindings.findChildViewById(rootView, id);
      if (menuImg == null) {
        break missingId;
      }

      id = R.id.nextImg;
      ImageView nextImg = ViewBindings.findChildViewById(rootView, id);
      if (nextImg == null) {
        break missingId;
      }

      id = R.id.pageTv;
      TextView pageTv = ViewBindings.findChildViewById(rootView, id);
      if (pageTv == null) {
        break missingId;
      }

      id = R.id.penImg;
      ImageView penImg = ViewBindings.findChildViewById(rootView, id);
      if (penImg == null) {
        break missingId;
      }

      id = R.id.preImg;
      ImageView preImg = ViewBindings.findChildViewById(rootView, id);
      if (preImg == null) {
        break missingId;
      }

      id = R.id.redoImg;
      ImageView redoImg = ViewBindings.findChildViewById(rootView, id);
      if (redoImg == null) {
        break missingId;
      }

      id = R.id.shapeImg;
      ImageView shapeImg = ViewBindings.findChildViewById(rootView, id);
      if (shapeImg == null) {
        break missingId;
      }

      id = R.id.undoImg;
      ImageView undoImg = ViewBindings.findChildViewById(rootView, id);
      if (undoImg == null) {
        break missingId;
      }

      // Reached only when all twelve lookups found a view. The root must be a LinearLayout or the
      // cast throws.
      return new ViewActionBinding((LinearLayout) rootView, addImg, chooseImg, delImg, eraseImg,
          menuImg, nextImg, pageTv, penImg, preImg, redoImg, shapeImg, undoImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the first missing id, which pinpoints which
    // child the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
