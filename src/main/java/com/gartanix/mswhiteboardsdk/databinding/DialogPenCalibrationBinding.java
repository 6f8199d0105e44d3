/*
 * Binds the dialog_pen_calibration layout to twelve fields. These are reset, save, back and tab
 * controls typed as TextView, a close image, a PenTouchSenseView, tip and title texts, and a
 * second reference to the root. inflate passes the new root to bind, which looks up the child ids
 * in order, takes rootPenCalibration from the root itself, and builds the binding only when every
 * lookup succeeds. Because rootView and rootPenCalibration are the same object, changes made
 * through either one affect the same view.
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
import com.gartanix.mswhiteboardsdk.view.PenTouchSenseView;

public final class DialogPenCalibrationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnReset;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final ImageView ivClose;

  /**
   * PenTouchSenseView is a project view class. bind's assignment casts to it, so the layout must
   * use that class for pen_sense_view.
   */
  @NonNull
  public final PenTouchSenseView penSenseView;

  /**
   * The same object as rootView. It is exposed as a public field, while rootView is reachable only
   * through getRoot.
   */
  @NonNull
  public final LinearLayout rootPenCalibration;

  @NonNull
  public final TextView tabPalmEraser;

  @NonNull
  public final TextView tabThickPen;

  @NonNull
  public final TextView tabThinPen;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvSenseArea;

  @NonNull
  public final TextView tvTips;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, and every view argument has passed bind's null check, so the NonNull fields hold from
   * construction on.
   */
  private DialogPenCalibrationBinding(@NonNull LinearLayout rootView, @NonNull TextView btnReset,
      @NonNull TextView btnSave, @NonNull ImageView ivClose,
      @NonNull PenTouchSenseView penSenseView, @NonNull LinearLayout rootPenCalibration,
      @NonNull TextView tabPalmEraser, @NonNull TextView tabThickPen, @NonNull TextView tabThinPen,
      @NonNull TextView tvBack, @NonNull TextView tvSenseArea, @NonNull TextView tvTips,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.ivClose = ivClose;
    this.penSenseView = penSenseView;
    this.rootPenCalibration = rootPenCalibration;
    this.tabPalmEraser = tabPalmEraser;
    this.tabThickPen = tabThickPen;
    this.tabThinPen = tabThinPen;
    this.tvBack = tvBack;
    this.tvSenseArea = tvSenseArea;
    this.tvTips = tvTips;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent and no attachment, so the root's layout_ attributes are dropped for lack of a
   * container to build LayoutParams.
   */
  @NonNull
  public static DialogPenCalibrationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPenCalibrationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag stays false so the return value is the layout root. With true, the inflater
    // would return parent, and bind would cast the parent to LinearLayout.
    View root = inflater.inflate(R.layout.dialog_pen_calibration, parent, false);
    // parent must be non-null whenever attachToParent is true, since it is dereferenced directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPenCalibrationBinding bind(@NonNull View rootView) {
    // Leaves the block as soon as a required view is missing; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_reset;
      TextView btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_save;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.iv_close;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.pen_sense_view;
      // A match that is not a PenTouchSenseView throws a ClassCastException at this assignment
      // instead of taking the missing-view path.
      PenTouchSenseView penSenseView = ViewBindings.findChildViewById(rootView, id);
      if (penSenseView == null) {
        break missingId;
      }

      // The root itself carries this id, so it is taken by a cast rather than findChildViewById,
      // which searches only below the root and would not find it. No null check is needed because
      // rootView is already non-null, but a non-LinearLayout root throws a ClassCastException
      // here.
      LinearLayout rootPenCalibration = (LinearLayout) rootView;

      id = R.id.tab_palm_eraser;
      TextView tabPalmEraser = ViewBindings.findChildViewById(rootView, id);
      if (tabPalmEraser == null) {
        break missingId;
      }

      id = R.id.tab_thick_pen;
      TextView tabThickPen = ViewBindings.findChildViewById(rootView, id);
      if (tabThickPen == null) {
        break missingId;
      }

      id = R.id.tab_thin_pen;
      TextView tabThinPen = ViewBindings.findChildViewById(rootView, id);
      if (tabThinPen == null) {
        break missingId;
      }

      id = R.id.tv_back;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tv_sense_area;
      TextView tvSenseArea = ViewBindings.findChildViewById(rootView, id);
      if (tvSenseArea == null) {
        break missingId;
      }

      id = R.id.tv_tips;
      TextView tvTips = ViewBindings.findChildViewById(rootView, id);
      if (tvTips == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is passed twice, once as rootView and once as rootPenCalibration, so both fields
      // refer to one view.
      return new DialogPenCalibrationBinding((LinearLayout) rootView, btnReset, btnSave, ivClose,
          penSenseView, rootPenCalibration, tabPalmEraser, tabThickPen, tabThinPen, tvBack,
          tvSenseArea, tvTips, tvTitle);
    }
    // For example, with tab_thin_pen present and tv_back absent, id holds R.id.tv_back, and the
    // exception names only that view even if tv_tips or tv_title are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
