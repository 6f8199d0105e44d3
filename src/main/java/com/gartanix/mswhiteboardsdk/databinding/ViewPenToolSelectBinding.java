/*
 * Binds the pen tool selection layout to typed references for its seven PenToolItemView children;
 * the layout's root is a GridLayout. Callers either inflate the layout through one of the two
 * inflate methods or pass an already inflated view to bind. Every path ends in bind, which looks
 * up each child by id and builds the instance only when all of them are present. The fields are
 * final and set once in the private constructor, so a binding always reflects the view tree it was
 * built from.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.PenToolItemView;

/**
 * View binding implementation for layout: view_pen_tool_select.xml
 */
public final class ViewPenToolSelectBinding implements ViewBinding {
  /**
   * Same object as penToolRoot; it is kept private and exposed through getRoot, as the ViewBinding
   * contract requires.
   */
  @NonNull
  private final GridLayout rootView;

  @NonNull
  public final PenToolItemView highlightpen;

  @NonNull
  public final PenToolItemView inkpen;

  /**
   * Not found by a child lookup: bind sets it to the root view itself cast to GridLayout, so it
   * and getRoot return the same instance.
   */
  @NonNull
  public final GridLayout penToolRoot;

  @NonNull
  public final PenToolItemView toolAI;

  @NonNull
  public final PenToolItemView toolLaser;

  @NonNull
  public final PenToolItemView toolPen;

  @NonNull
  public final PenToolItemView toolShape;

  @NonNull
  public final PenToolItemView toolText;

  private ViewPenToolSelectBinding(@NonNull GridLayout rootView,
      @NonNull PenToolItemView highlightpen, @NonNull PenToolItemView inkpen,
      @NonNull GridLayout penToolRoot, @NonNull PenToolItemView toolAI,
      @NonNull PenToolItemView toolLaser, @NonNull PenToolItemView toolPen,
      @NonNull PenToolItemView toolShape, @NonNull PenToolItemView toolText) {
    this.rootView = rootView;
    this.highlightpen = highlightpen;
    this.inkpen = inkpen;
    this.penToolRoot = penToolRoot;
    this.toolAI = toolAI;
    this.toolLaser = toolLaser;
    this.toolPen = toolPen;
    this.toolShape = toolShape;
    this.toolText = toolText;
  }

  @Override
  @NonNull
  public GridLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPenToolSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached; the caller must add it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPenToolSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout params suited to it, but always with attach
    // set to false, so attaching is done just below by addView; when attachToParent is true,
    // parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.view_pen_tool_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPenToolSelectBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Children are checked in a fixed order, so if several are missing the error names the first
    // of them, highlightpen before inkpen and so on.
    missingId: {
      id = R.id.highlightpen;
      PenToolItemView highlightpen = ViewBindings.findChildViewById(rootView, id);
      if (highlightpen == null) {
        break missingId;
      }

      id = R.id.inkpen;
      PenToolItemView inkpen = ViewBindings.findChildViewById(rootView, id);
      if (inkpen == null) {
        break missingId;
      }

      // The root must itself be a GridLayout; any other root type fails here with a
      // ClassCastException rather than the missing-view error.
      GridLayout penToolRoot = (GridLayout) rootView;

      id = R.id.toolAI;
      PenToolItemView toolAI = ViewBindings.findChildViewById(rootView, id);
      if (toolAI == null) {
        break missingId;
      }

      id = R.id.toolLaser;
      PenToolItemView toolLaser = ViewBindings.findChildViewById(rootView, id);
      if (toolLaser == null) {
        break missingId;
      }

      id = R.id.toolPen;
      PenToolItemView toolPen = ViewBindings.findChildViewById(rootView, id);
      if (toolPen == null) {
        break missingId;
      }

      id = R.id.toolShape;
      PenToolItemView toolShape = ViewBindings.findChildViewById(rootView, id);
      if (toolShape == null) {
        break missingId;
      }

      id = R.id.toolText;
      PenToolItemView toolText = ViewBindings.findChildViewById(rootView, id);
      if (toolText == null) {
        break missingId;
      }

      return new ViewPenToolSelectBinding((GridLayout) rootView, highlightpen, inkpen,
          penToolRoot, toolAI, toolLaser, toolPen, toolShape, toolText);
    }
    // getResourceName turns the numeric id left by the failing lookup into its full resource name,
    // so the message identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
