/*
 * Binds the view_action_menu layout to typed references so callers reach its twenty-four child
 * views without repeated lookups. Either inflate overload creates the layout and passes its root
 * to bind, which finds every child by ID. bind then either hands all of them to the private
 * constructor or throws on the first one that is absent. The finished object holds only final
 * fields, so the references stay fixed for its lifetime. getRoot returns the outer LinearLayout
 * that a caller adds to a hierarchy or sets as content.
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
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionAnnotationItemView;
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionCloseItemView;
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionItemView;

/**
 * Instances come only from bind, because the constructor is private, so every public field is
 * non-null once construction succeeds and callers need no null checks.
 */
public final class ViewActionMenuBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding interface requires; its type
   * is LinearLayout because bind casts the supplied root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * animContainer is the first ID bind checks, so a layout lacking it fails before any other child
   * is examined.
   */
  @NonNull
  public final LinearLayout animContainer;

  @NonNull
  public final WBActionAnnotationItemView annotationItem;

  @NonNull
  public final WBActionItemView clearItem;

  @NonNull
  public final WBActionCloseItemView closeItem;

  @NonNull
  public final WBActionItemView earseItem;

  /**
   * lineOne, lineTwo, lineThree, lineFour and lineTools are typed as plain View, so only View
   * members are reachable on them without a cast.
   */
  @NonNull
  public final View lineFour;

  @NonNull
  public final WBActionItemView lineItem;

  @NonNull
  public final View lineOne;

  @NonNull
  public final View lineThree;

  @NonNull
  public final View lineTools;

  @NonNull
  public final View lineTwo;

  @NonNull
  public final WBActionItemView newItem;

  @NonNull
  public final WBActionItemView pagelistItem;

  @NonNull
  public final WBActionItemView penItem;

  @NonNull
  public final WBActionItemView penTextItem;

  @NonNull
  public final WBActionItemView redoItem;

  @NonNull
  public final WBActionItemView saveItem;

  /**
   * scaleItem is the only menu entry typed as a plain ImageView rather than one of the WBAction
   * item view classes.
   */
  @NonNull
  public final ImageView scaleItem;

  @NonNull
  public final WBActionItemView selectItem;

  @NonNull
  public final WBActionItemView settingItem;

  @NonNull
  public final WBActionItemView shapeItem;

  @NonNull
  public final WBActionItemView toolsItem;

  @NonNull
  public final WBActionItemView touchItem;

  @NonNull
  public final WBActionItemView undoItem;

  /**
   * Takes the root followed by the children in the same alphabetical-by-ID order that bind uses
   * for its lookups. Most arguments share the WBActionItemView type, so swapping two of them would
   * still compile and bind the wrong views.
   */
  private ViewActionMenuBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout animContainer,
      @NonNull WBActionAnnotationItemView annotationItem, @NonNull WBActionItemView clearItem,
      @NonNull WBActionCloseItemView closeItem, @NonNull WBActionItemView earseItem,
      @NonNull View lineFour, @NonNull WBActionItemView lineItem, @NonNull View lineOne,
      @NonNull View lineThree, @NonNull View lineTools, @NonNull View lineTwo,
      @NonNull WBActionItemView newItem, @NonNull WBActionItemView pagelistItem,
      @NonNull WBActionItemView penItem, @NonNull WBActionItemView penTextItem,
      @NonNull WBActionItemView redoItem, @NonNull WBActionItemView saveItem,
      @NonNull ImageView scaleItem, @NonNull WBActionItemView selectItem,
      @NonNull WBActionItemView settingItem, @NonNull WBActionItemView shapeItem,
      @NonNull WBActionItemView toolsItem, @NonNull WBActionItemView touchItem,
      @NonNull WBActionItemView undoItem) {
    this.rootView = rootView;
    this.animContainer = animContainer;
    this.annotationItem = annotationItem;
    this.clearItem = clearItem;
    this.closeItem = closeItem;
    this.earseItem = earseItem;
    this.lineFour = lineFour;
    this.lineItem = lineItem;
    this.lineOne = lineOne;
    this.lineThree = lineThree;
    this.lineTools = lineTools;
    this.lineTwo = lineTwo;
    this.newItem = newItem;
    this.pagelistItem = pagelistItem;
    this.penItem = penItem;
    this.penTextItem = penTextItem;
    this.redoItem = redoItem;
    this.saveItem = saveItem;
    this.scaleItem = scaleItem;
    this.selectItem = selectItem;
    this.settingItem = settingItem;
    this.shapeItem = shapeItem;
    this.toolsItem = toolsItem;
    this.touchItem = touchItem;
    this.undoItem = undoItem;
  }

  /**
   * Returns the same LinearLayout that was passed into bind, typed narrowly so callers avoid a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so LayoutInflater has no parent to build LayoutParams from and the
   * root's layout_ attributes in the XML are not applied; the caller supplies params when adding
   * the view.
   */
  @NonNull
  public static ViewActionMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewActionMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, even when a parent is given. The parent still supplies the
    // root's LayoutParams, and the inflater returns the inflated root rather than the parent,
    // which is what bind needs.
    View root = inflater.inflate(R.layout.view_action_menu, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException, so a null
    // parent is only valid together with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose descendants carry all the required IDs and whose root is a
   * LinearLayout, not only on views produced by inflate here.
   */
  @NonNull
  public static ViewActionMenuBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block sends every failed lookup to one error path, with id still holding the ID
    // that was not found; a complete pass returns from inside the block and never reaches the
    // throw.
    missingId: {
      id = R.id.anim_container;
      // findChildViewById searches the descendants below the root, not the root itself, and
      // returns null when nothing matches; the lookups run in order and stop at the first miss.
      LinearLayout animContainer = ViewBindings.findChildViewById(rootView, id);
      if (animContainer == null) {
        break missingId;
      }

      id = R.id.annotation_item;
      WBActionAnnotationItemView annotationItem = ViewBindings.findChildViewById(rootView, id);
      if (annotationItem == null) {
        break missingId;
      }

      id = R.id.clear_item;
      WBActionItemView clearItem = ViewBindings.findChildViewById(rootView, id);
      if (clearItem == null) {
        break missingId;
      }

      id = R.id.close_item;
      WBActionCloseItemView closeItem = ViewBindings.findChildViewById(rootView, id);
      if (closeItem == null) {
        break missingId;
      }

      id = R.id.earse_item;
      WBActionItemView earseItem = ViewBindings.findChildViewById(rootView, id);
      if (earseItem == null) {
        break missingId;
      }

      id = R.id.line_four;
      View lineFour = ViewBindings.findChildViewById(rootView, id);
      if (lineFour == null) {
        break missingId;
      }

      id = R.id.line_item;
      WBActionItemView lineItem = ViewBindings.findChildViewById(rootView, id);
      if (lineItem == null) {
        break missingId;
      }

      id = R.id.line_one;
      View lineOne = ViewBindings.findChildViewById(rootView, id);
      if (lineOne == null) {
        break missingId;
      }

      id = R.id.line_three;
      View lineThree = ViewBindings.findChildViewById(rootView, id);
      if (lineThree == null) {
        break missingId;
      }

      id = R.id.line_tools;
      View lineTools = ViewBindings.findChildViewById(rootView, id);
      if (lineTools == null) {
        break missingId;
      }

      id = R.id.line_two;
      View lineTwo = ViewBindings.findChildViewById(rootView, id);
      if (lineTwo == null) {
        break missingId;
      }

      id = R.id.new_item;
      WBActionItemView newItem = ViewBindings.findChildViewById(rootView, id);
      if (newItem == null) {
        break missingId;
      }

      id = R.id.pagelist_item;
      WBActionItemView pagelistItem = ViewBindings.findChildViewById(rootView, id);
      if (pagelistItem == null) {
        break missingId;
      }

      id = R.id.pen_item;
      WBActionItemView penItem = ViewBindings.findChildViewById(rootView, id);
      if (penItem == null) {
        break missingId;
      }

      id = R.id.pen_text_item;
      WBActionItemView penTextItem = ViewBindings.findChildViewById(rootView, id);
      if (penTextItem == null) {
        break missingId;
      }

      id = R.id.redo_item;
      WBActionItemView redoItem = ViewBindings.findChildViewById(rootView, id);
      if (redoItem == null) {
        break missingId;
      }

      id = R.id.save_item;
      WBActionItemView saveItem = ViewBindings.findChildViewById(rootView, id);
      if (saveItem == null) {
        break missingId;
      }

      id = R.id.scale_item;
      ImageView scaleItem = ViewBindings.findChildViewById(rootView, id);
      if (scaleItem == null) {
        break missingId;
      }

      id = R.id.select_item;
      WBActionItemView selectItem = ViewBindings.findChildViewById(rootView, id);
      if (selectItem == null) {
        break missingId;
      }

      id = R.id.setting_item;
      WBActionItemView settingItem = ViewBindings.findChildViewById(rootView, id);
      if (settingItem == null) {
        break missingId;
      }

      id = R.id.shape_item;
      WBActionItemView shapeItem = ViewBindings.findChildViewById(rootView, id);
      if (shapeItem == null) {
        break missingId;
      }

      id = R.id.tools_item;
      WBActionItemView toolsItem = ViewBindings.findChildViewById(rootView, id);
      if (toolsItem == null) {
        break missingId;
      }

      id = R.id.touch_item;
      WBActionItemView touchItem = ViewBindings.findChildViewById(rootView, id);
      if (touchItem == null) {
        break missingId;
      }

      id = R.id.undo_item;
      WBActionItemView undoItem = ViewBindings.findChildViewById(rootView, id);
      if (undoItem == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root class fails here with
      // ClassCastException, even after all child lookups have succeeded.
      return new ViewActionMenuBinding((LinearLayout) rootView, animContainer, annotationItem,
          clearItem, closeItem, earseItem, lineFour, lineItem, lineOne, lineThree, lineTools,
          lineTwo, newItem, pagelistItem, penItem, penTextItem, redoItem, saveItem, scaleItem,
          selectItem, settingItem, shapeItem, toolsItem, touchItem, undoItem);
    }
    // getResourceName turns the stored int into a full resource name. For example, if
    // anim_container exists but annotation_item does not, id was last set to R.id.annotation_item
    // and the message ends in id/annotation_item.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
