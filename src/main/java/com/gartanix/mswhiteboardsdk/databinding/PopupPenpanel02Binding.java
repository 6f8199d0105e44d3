/*
 * Holds typed references to the views of the popup_penpanel02 layout so callers can reach them
 * without repeated lookups. Both inflate overloads produce the layout root and hand it to bind.
 * bind finds each required descendant by ID in a fixed order and only then calls the private
 * constructor. A missing view stops binding with a NullPointerException that names the first
 * absent ID. An instance keeps no state beyond these final references, which are resolved once
 * when it is built.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorSelectView;
import com.gartanix.mswhiteboardsdk.view.PenModeSwitchView;
import com.gartanix.mswhiteboardsdk.view.PenToolSelectView;
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView;

/**
 * Binding 类用于保存对根布局中所有具有 ID 的视图的引用，并为应用程序提供一种直接访问它们的方法。
 */
public final class PopupPenpanel02Binding implements ViewBinding {
  /**
   * The layout root that getRoot returns; it is the same object as penPanelContent.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout coarseEraseControlGroup;

  @NonNull
  public final TextView coarseEraseLabelView;

  @NonNull
  public final FrameLayout coarseLockableContent;

  @NonNull
  public final LinearLayout coarseLockableContentInner;

  @NonNull
  public final View coarseLockedMaskView;

  @NonNull
  public final ColorSelectView colorSelectView;

  @NonNull
  public final TextView colorTitleView;

  @NonNull
  public final PenModeSwitchView penModeSwitchView;

  /**
   * bind does not look this up by ID but sets it to the root view itself, so it is always the
   * object that getRoot() returns.
   */
  @NonNull
  public final LinearLayout penPanelContent;

  @NonNull
  public final PenToolSelectView penToolSelectView;

  @NonNull
  public final TextView penToolTitleView;

  @NonNull
  public final StrokeSelectView strokeSelectView;

  @NonNull
  public final TextView strokeTitleView;

  @NonNull
  public final SwitchCompat switchCoarseEraseInPenPanel;

  /**
   * Only bind calls this, and only after every reference has been found, so no field of a
   * constructed instance is null.
   */
  private PopupPenpanel02Binding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout coarseEraseControlGroup, @NonNull TextView coarseEraseLabelView,
      @NonNull FrameLayout coarseLockableContent, @NonNull LinearLayout coarseLockableContentInner,
      @NonNull View coarseLockedMaskView, @NonNull ColorSelectView colorSelectView,
      @NonNull TextView colorTitleView, @NonNull PenModeSwitchView penModeSwitchView,
      @NonNull LinearLayout penPanelContent, @NonNull PenToolSelectView penToolSelectView,
      @NonNull TextView penToolTitleView, @NonNull StrokeSelectView strokeSelectView,
      @NonNull TextView strokeTitleView, @NonNull SwitchCompat switchCoarseEraseInPenPanel) {
    this.rootView = rootView;
    this.coarseEraseControlGroup = coarseEraseControlGroup;
    this.coarseEraseLabelView = coarseEraseLabelView;
    this.coarseLockableContent = coarseLockableContent;
    this.coarseLockableContentInner = coarseLockableContentInner;
    this.coarseLockedMaskView = coarseLockedMaskView;
    this.colorSelectView = colorSelectView;
    this.colorTitleView = colorTitleView;
    this.penModeSwitchView = penModeSwitchView;
    this.penPanelContent = penPanelContent;
    this.penToolSelectView = penToolSelectView;
    this.penToolTitleView = penToolTitleView;
    this.strokeSelectView = strokeSelectView;
    this.strokeTitleView = strokeTitleView;
    this.switchCoarseEraseInPenPanel = switchCoarseEraseInPenPanel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must add getRoot() to a view
   * hierarchy itself.
   */
  @NonNull
  public static PopupPenpanel02Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 使用指定的 LayoutInflater 填充视图层次结构并创建新的 Binding 对象。
   * 如果 attachToParent 为 true，则将所填充的视图层次结构添加到 parent 中。
   */
  @NonNull
  public static PopupPenpanel02Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToParent to false lets the inflater build layout params
    // from parent without adding the view yet. The addView below does the attaching, so parent
    // must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.popup_penpanel02, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both paths send the new root through bind, so a layout that lacks a required ID fails here
    // rather than later.
    return bind(root);
  }

  /**
   * 将根视图与新的 Binding 对象绑定；缺少所需视图时抛出 NullPointerException。
   */
  @NonNull
  public static PopupPenpanel02Binding bind(@NonNull View rootView) {
    // Assigned just before each lookup, so after a break it still holds the ID that was not found.
    int id;
    // A break leaves this labeled block, skips the constructor and falls through to the throw
    // below; the return inside the block is the only way to succeed.
    missingId: {
      id = R.id.coarseEraseControlGroup;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // rather than throwing when the ID is absent.
      LinearLayout coarseEraseControlGroup = ViewBindings.findChildViewById(rootView, id);
      if (coarseEraseControlGroup == null) {
        break missingId;
      }

      id = R.id.coarseEraseLabelView;
      TextView coarseEraseLabelView = ViewBindings.findChildViewById(rootView, id);
      if (coarseEraseLabelView == null) {
        break missingId;
      }

      id = R.id.coarseLockableContent;
      FrameLayout coarseLockableContent = ViewBindings.findChildViewById(rootView, id);
      if (coarseLockableContent == null) {
        break missingId;
      }

      id = R.id.coarseLockableContentInner;
      LinearLayout coarseLockableContentInner = ViewBindings.findChildViewById(rootView, id);
      if (coarseLockableContentInner == null) {
        break missingId;
      }

      id = R.id.coarseLockedMaskView;
      View coarseLockedMaskView = ViewBindings.findChildViewById(rootView, id);
      if (coarseLockedMaskView == null) {
        break missingId;
      }

      id = R.id.colorSelectView;
      ColorSelectView colorSelectView = ViewBindings.findChildViewById(rootView, id);
      if (colorSelectView == null) {
        break missingId;
      }

      id = R.id.colorTitleView;
      TextView colorTitleView = ViewBindings.findChildViewById(rootView, id);
      if (colorTitleView == null) {
        break missingId;
      }

      id = R.id.penModeSwitchView;
      PenModeSwitchView penModeSwitchView = ViewBindings.findChildViewById(rootView, id);
      if (penModeSwitchView == null) {
        break missingId;
      }

      // The root is used directly instead of looked up; the cast throws ClassCastException if the
      // bound view is not a LinearLayout.
      LinearLayout penPanelContent = (LinearLayout) rootView;

      id = R.id.penToolSelectView;
      PenToolSelectView penToolSelectView = ViewBindings.findChildViewById(rootView, id);
      if (penToolSelectView == null) {
        break missingId;
      }

      id = R.id.penToolTitleView;
      TextView penToolTitleView = ViewBindings.findChildViewById(rootView, id);
      if (penToolTitleView == null) {
        break missingId;
      }

      id = R.id.strokeSelectView;
      StrokeSelectView strokeSelectView = ViewBindings.findChildViewById(rootView, id);
      if (strokeSelectView == null) {
        break missingId;
      }

      id = R.id.strokeTitleView;
      TextView strokeTitleView = ViewBindings.findChildViewById(rootView, id);
      if (strokeTitleView == null) {
        break missingId;
      }

      id = R.id.switchCoarseEraseInPenPanel;
      SwitchCompat switchCoarseEraseInPenPanel = ViewBindings.findChildViewById(rootView, id);
      if (switchCoarseEraseInPenPanel == null) {
        break missingId;
      }

      // Reached only when all 13 lookups have succeeded.
      return new PopupPenpanel02Binding((LinearLayout) rootView, coarseEraseControlGroup,
          coarseEraseLabelView, coarseLockableContent, coarseLockableContentInner,
          coarseLockedMaskView, colorSelectView, colorTitleView, penModeSwitchView, penPanelContent,
          penToolSelectView, penToolTitleView, strokeSelectView, strokeTitleView,
          switchCoarseEraseInPenPanel);
    }
    // Example: if the first five lookups succeed but colorSelectView is absent, id still holds
    // R.id.colorSelectView and the message reads "Missing required view with ID:
    // <package>:id/colorSelectView". Lookups after the first failure are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
