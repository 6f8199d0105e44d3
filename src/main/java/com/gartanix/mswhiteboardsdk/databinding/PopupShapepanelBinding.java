/*
 * Gives typed access to the views of the popup_shapepanel layout: a color selector, a stroke
 * selector, three figure_panel ImageViews, eight shape ImageViews and eight FrameLayout wrappers
 * named after the same eight shapes. inflate builds the layout and passes it to bind. bind
 * performs 21 ID lookups in a fixed order and throws a NullPointerException naming the first one
 * that is absent. The private constructor sets every field once, and all of them are final.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
public final class PopupShapepanelBinding implements ViewBinding {
  /**
   * Same object as shapePanelContent; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ColorSelectView colorSelectView;

  /**
   * The three figure_panel items are looked up before any shape item, so a missing one among them
   * is reported first.
   */
  @NonNull
  public final ImageView figurePanelOpaqueItem;

  @NonNull
  public final ImageView figurePanelTranslucentItem;

  @NonNull
  public final ImageView figurePanelTransparentItem;

  @NonNull
  public final ImageView panelCapsuleItem;

  @NonNull
  public final ImageView panelCircleItem;

  /**
   * Named panelHexagonId to match the resource ID panel_hexagon_id, unlike the *_item IDs of most
   * other shapes; panelPentagonId follows the same pattern.
   */
  @NonNull
  public final ImageView panelHexagonId;

  @NonNull
  public final ImageView panelParallelogramItem;

  @NonNull
  public final ImageView panelPentagonId;

  @NonNull
  public final ImageView panelRhombusItem;

  @NonNull
  public final ImageView panelSquareItem;

  @NonNull
  public final ImageView panelTriangleItem;

  /**
   * Not found by ID; bind sets it to the root view itself.
   */
  @NonNull
  public final LinearLayout shapePanelContent;

  @NonNull
  public final StrokeSelectView strokeSelectView;

  /**
   * The eight wrapper fields are the last lookups in bind, so they are checked only after every
   * other view has been found.
   */
  @NonNull
  public final FrameLayout wrapperCapsule;

  @NonNull
  public final FrameLayout wrapperCircle;

  @NonNull
  public final FrameLayout wrapperHexagon;

  @NonNull
  public final FrameLayout wrapperParallelogram;

  @NonNull
  public final FrameLayout wrapperPentagon;

  @NonNull
  public final FrameLayout wrapperRhombus;

  @NonNull
  public final FrameLayout wrapperSquare;

  @NonNull
  public final FrameLayout wrapperTriangle;

  /**
   * Takes 23 arguments in a fixed order that bind matches. Many share a type (ImageView or
   * FrameLayout), so swapped arguments would still compile while binding the wrong view.
   */
  private PopupShapepanelBinding(@NonNull LinearLayout rootView,
      @NonNull ColorSelectView colorSelectView, @NonNull ImageView figurePanelOpaqueItem,
      @NonNull ImageView figurePanelTranslucentItem, @NonNull ImageView figurePanelTransparentItem,
      @NonNull ImageView panelCapsuleItem, @NonNull ImageView panelCircleItem,
      @NonNull ImageView panelHexagonId, @NonNull ImageView panelParallelogramItem,
      @NonNull ImageView panelPentagonId, @NonNull ImageView panelRhombusItem,
      @NonNull ImageView panelSquareItem, @NonNull ImageView panelTriangleItem,
      @NonNull LinearLayout shapePanelContent, @NonNull StrokeSelectView strokeSelectView,
      @NonNull FrameLayout wrapperCapsule, @NonNull FrameLayout wrapperCircle,
      @NonNull FrameLayout wrapperHexagon, @NonNull FrameLayout wrapperParallelogram,
      @NonNull FrameLayout wrapperPentagon, @NonNull FrameLayout wrapperRhombus,
      @NonNull FrameLayout wrapperSquare, @NonNull FrameLayout wrapperTriangle) {
    this.rootView = rootView;
    this.colorSelectView = colorSelectView;
    this.figurePanelOpaqueItem = figurePanelOpaqueItem;
    this.figurePanelTranslucentItem = figurePanelTranslucentItem;
    this.figurePanelTransparentItem = figurePanelTransparentItem;
    this.panelCapsuleItem = panelCapsuleItem;
    this.panelCircleItem = panelCircleItem;
    this.panelHexagonId = panelHexagonId;
    this.panelParallelogramItem = panelParallelogramItem;
    this.panelPentagonId = panelPentagonId;
    this.panelRhombusItem = panelRhombusItem;
    this.panelSquareItem = panelSquareItem;
    this.panelTriangleItem = panelTriangleItem;
    this.shapePanelContent = shapePanelContent;
    this.strokeSelectView = strokeSelectView;
    this.wrapperCapsule = wrapperCapsule;
    this.wrapperCircle = wrapperCircle;
    this.wrapperHexagon = wrapperHexagon;
    this.wrapperParallelogram = wrapperParallelogram;
    this.wrapperPentagon = wrapperPentagon;
    this.wrapperRhombus = wrapperRhombus;
    this.wrapperSquare = wrapperSquare;
    this.wrapperTriangle = wrapperTriangle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller must place getRoot() in a hierarchy.
   */
  @NonNull
  public static PopupShapepanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * 使用指定的 LayoutInflater 填充视图层次结构并创建新的 Binding 对象。
   * 如果 attachToParent 为 true，则将所填充的视图层次结构添加到 parent 中。
   */
  @NonNull
  public static PopupShapepanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent supplies layout params while attachToParent is forced to false; the manual
    // addView below then needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_shapepanel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * 将根视图与新的 Binding 对象绑定；缺少所需视图时抛出 NullPointerException。
   */
  @NonNull
  public static PopupShapepanelBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it identifies the view that was missing.
    int id;
    // Any break jumps past the constructor call to the throw at the end; only the return inside
    // this block succeeds.
    missingId: {
      id = R.id.colorSelectView;
      // findChildViewById searches the root's descendants and yields null instead of throwing when
      // the ID is absent.
      ColorSelectView colorSelectView = ViewBindings.findChildViewById(rootView, id);
      if (colorSelectView == null) {
        break missingId;
      }

      id = R.id.figure_panel_opaque_item;
      ImageView figurePanelOpaqueItem = ViewBindings.findChildViewById(rootView, id);
      if (figurePanelOpaqueItem == null) {
        break missingId;
      }

      id = R.id.figure_panel_translucent_item;
      ImageView figurePanelTranslucentItem = ViewBindings.findChildViewById(rootView, id);
      if (figurePanelTranslucentItem == null) {
        break missingId;
      }

      id = R.id.figure_panel_transparent_item;
      ImageView figurePanelTransparentItem = ViewBindings.findChildViewById(rootView, id);
      if (figurePanelTransparentItem == null) {
        break missingId;
      }

      id = R.id.panel_capsule_item;
      ImageView panelCapsuleItem = ViewBindings.findChildViewById(rootView, id);
      if (panelCapsuleItem == null) {
        break missingId;
      }

      id = R.id.panel_circle_item;
      ImageView panelCircleItem = ViewBindings.findChildViewById(rootView, id);
      if (panelCircleItem == null) {
        break missingId;
      }

      id = R.id.panel_hexagon_id;
      ImageView panelHexagonId = ViewBindings.findChildViewById(rootView, id);
      if (panelHexagonId == null) {
        break missingId;
      }

      id = R.id.panel_parallelogram_item;
      ImageView panelParallelogramItem = ViewBindings.findChildViewById(rootView, id);
      if (panelParallelogramItem == null) {
        break missingId;
      }

      id = R.id.panel_pentagon_id;
      ImageView panelPentagonId = ViewBindings.findChildViewById(rootView, id);
      if (panelPentagonId == null) {
        break missingId;
      }

      id = R.id.panel_rhombus_item;
      ImageView panelRhombusItem = ViewBindings.findChildViewById(rootView, id);
      if (panelRhombusItem == null) {
        break missingId;
      }

      id = R.id.panel_square_item;
      ImageView panelSquareItem = ViewBindings.findChildViewById(rootView, id);
      if (panelSquareItem == null) {
        break missingId;
      }

      id = R.id.panel_triangle_item;
      ImageView panelTriangleItem = ViewBindings.findChildViewById(rootView, id);
      if (panelTriangleItem == null) {
        break missingId;
      }

      // This cast happens before the strokeSelectView lookup, so a root that is not a LinearLayout
      // throws ClassCastException before any wrapper is checked.
      LinearLayout shapePanelContent = (LinearLayout) rootView;

      id = R.id.strokeSelectView;
      StrokeSelectView strokeSelectView = ViewBindings.findChildViewById(rootView, id);
      if (strokeSelectView == null) {
        break missingId;
      }

      id = R.id.wrapper_capsule;
      FrameLayout wrapperCapsule = ViewBindings.findChildViewById(rootView, id);
      if (wrapperCapsule == null) {
        break missingId;
      }

      id = R.id.wrapper_circle;
      FrameLayout wrapperCircle = ViewBindings.findChildViewById(rootView, id);
      if (wrapperCircle == null) {
        break missingId;
      }

      id = R.id.wrapper_hexagon;
      FrameLayout wrapperHexagon = ViewBindings.findChildViewById(rootView, id);
      if (wrapperHexagon == null) {
        break missingId;
      }

      id = R.id.wrapper_parallelogram;
      FrameLayout wrapperParallelogram = ViewBindings.findChildViewById(rootView, id);
      if (wrapperParallelogram == null) {
        break missingId;
      }

      id = R.id.wrapper_pentagon;
      FrameLayout wrapperPentagon = ViewBindings.findChildViewById(rootView, id);
      if (wrapperPentagon == null) {
        break missingId;
      }

      id = R.id.wrapper_rhombus;
      FrameLayout wrapperRhombus = ViewBindings.findChildViewById(rootView, id);
      if (wrapperRhombus == null) {
        break missingId;
      }

      id = R.id.wrapper_square;
      FrameLayout wrapperSquare = ViewBindings.findChildViewById(rootView, id);
      if (wrapperSquare == null) {
        break missingId;
      }

      id = R.id.wrapper_triangle;
      FrameLayout wrapperTriangle = ViewBindings.findChildViewById(rootView, id);
      if (wrapperTriangle == null) {
        break missingId;
      }

      // Reached only when all 21 lookups succeeded; the root is passed twice, as rootView and as
      // shapePanelContent.
      return new PopupShapepanelBinding((LinearLayout) rootView, colorSelectView,
          figurePanelOpaqueItem, figurePanelTranslucentItem, figurePanelTransparentItem,
          panelCapsuleItem, panelCircleItem, panelHexagonId, panelParallelogramItem,
          panelPentagonId, panelRhombusItem, panelSquareItem, panelTriangleItem, shapePanelContent,
          strokeSelectView, wrapperCapsule, wrapperCircle, wrapperHexagon, wrapperParallelogram,
          wrapperPentagon, wrapperRhombus, wrapperSquare, wrapperTriangle);
    }
    // Example: if every view before wrapper_circle is found but wrapper_circle is not, id holds
    // R.id.wrapper_circle and the message ends in ":id/wrapper_circle". The later wrappers are
    // never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
