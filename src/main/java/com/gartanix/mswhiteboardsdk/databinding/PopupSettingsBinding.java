/*
 * Gives typed access to the three WBActionItemView entries (aboutItem, bgItem, thresItem) of the
 * popup_settings layout, whose root is a LinearLayout. Both inflate overloads end in bind, which
 * looks the items up in that order and throws a NullPointerException naming the first one it
 * cannot find.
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
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionItemView;

/**
 * Binding 类用于保存对根布局中所有具有 ID 的视图的引用，并为应用程序提供一种直接访问它们的方法。
 */
public final class PopupSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WBActionItemView aboutItem;

  @NonNull
  public final WBActionItemView bgItem;

  @NonNull
  public final WBActionItemView thresItem;

  /**
   * Called only from bind, after every item has been resolved.
   */
  private PopupSettingsBinding(@NonNull LinearLayout rootView, @NonNull WBActionItemView aboutItem,
      @NonNull WBActionItemView bgItem, @NonNull WBActionItemView thresItem) {
    this.rootView = rootView;
    this.aboutItem = aboutItem;
    this.bgItem = bgItem;
    this.thresItem = thresItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 使用指定的 LayoutInflater 填充视图层次结构并创建新的 Binding 对象。
   * 如果 attachToParent 为 true，则将所填充的视图层次结构添加到 parent 中。
   */
  @NonNull
  public static PopupSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching and added manually below, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.popup_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 将根视图与新的 Binding 对象绑定；缺少所需视图时抛出 NullPointerException。
   */
  @NonNull
  public static PopupSettingsBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it names the missing item.
    int id;
    missingId: {
      id = R.id.about_item;
      WBActionItemView aboutItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutItem == null) {
        break missingId;
      }

      id = R.id.bg_item;
      WBActionItemView bgItem = ViewBindings.findChildViewById(rootView, id);
      if (bgItem == null) {
        break missingId;
      }

      id = R.id.thres_item;
      WBActionItemView thresItem = ViewBindings.findChildViewById(rootView, id);
      if (thresItem == null) {
        break missingId;
      }

      // The root is cast only here, after the three lookups, so a root that is not a LinearLayout
      // passes the lookups and then fails with ClassCastException.
      return new PopupSettingsBinding((LinearLayout) rootView, aboutItem, bgItem, thresItem);
    }
    // Example: with bg_item absent, the break happens at the second lookup and the message ends in
    // ":id/bg_item"; thres_item is not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
