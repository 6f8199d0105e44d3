/*
 * Gives typed access to the views of the popup_penpanel layout: a root LinearLayout, a
 * ColorSelectView, a StrokeSelectView and two FrameLayouts named fountainPen and normalPen.
 * inflate builds the layout and passes it to bind. bind runs four ID lookups in order and reports
 * the first absent one with a NullPointerException.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorSelectView;
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView;

/**
 * Binding 类用于保存对根布局中所有具有 ID 的视图的引用，并为应用程序提供一种直接访问它们的方法。
 */
public final class PopupPenpanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorSelectView colorSelectView;

  @NonNull
  public final FrameLayout fountainPen;

  @NonNull
  public final FrameLayout normalPen;

  /**
   * Same object as rootView; bind takes it from the root instead of looking it up by ID.
   */
  @NonNull
  public final LinearLayout penPanelContent;

  @NonNull
  public final StrokeSelectView strokeSelectView;

  /**
   * Called only from bind, once all four lookups have returned non-null views.
   */
  private PopupPenpanelBinding(@NonNull LinearLayout rootView,
      @NonNull ColorSelectView colorSelectView, @NonNull FrameLayout fountainPen,
      @NonNull FrameLayout normalPen, @NonNull LinearLayout penPanelContent,
      @NonNull StrokeSelectView strokeSelectView) {
    this.rootView = rootView;
    this.colorSelectView = colorSelectView;
    this.fountainPen = fountainPen;
    this.normalPen = normalPen;
    this.penPanelContent = penPanelContent;
    this.strokeSelectView = strokeSelectView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupPenpanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 使用指定的 LayoutInflater 填充视图层次结构并创建新的 Binding 对象。
   * 如果 attachToParent 为 true，则将所填充的视图层次结构添加到 parent 中。
   */
  @NonNull
  public static PopupPenpanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated without attaching and then added manually, so parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_penpanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 将根视图与新的 Binding 对象绑定；缺少所需视图时抛出 NullPointerException。
   */
  @NonNull
  public static PopupPenpanelBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block exits with break on the first null lookup, which leaves id set to the
    // missing ID for the message below.
    missingId: {
      id = R.id.colorSelectView;
      ColorSelectView colorSelectView = ViewBindings.findChildViewById(rootView, id);
      if (colorSelectView == null) {
        break missingId;
      }

      // The resource ID uses underscores (fountain_pen) while the field is fountainPen, so
      // renaming the ID in the layout requires changing this reference too.
      id = R.id.fountain_pen;
      FrameLayout fountainPen = ViewBindings.findChildViewById(rootView, id);
      if (fountainPen == null) {
        break missingId;
      }

      id = R.id.normal_pen;
      FrameLayout normalPen = ViewBindings.findChildViewById(rootView, id);
      if (normalPen == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a LinearLayout;
      // strokeSelectView is not looked up in that case.
      LinearLayout penPanelContent = (LinearLayout) rootView;

      id = R.id.strokeSelectView;
      StrokeSelectView strokeSelectView = ViewBindings.findChildViewById(rootView, id);
      if (strokeSelectView == null) {
        break missingId;
      }

      return new PopupPenpanelBinding((LinearLayout) rootView, colorSelectView, fountainPen,
          normalPen, penPanelContent, strokeSelectView);
    }
    // Example: if normal_pen is missing, the message ends in ":id/normal_pen" and strokeSelectView
    // is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
