/*
 * Binds the whiteboard fragment layout, giving typed access to its action menu and shadow
 * container, loading HUD, laser ImageView, two drawing surfaces and three toolbar views. inflate
 * loads R.layout.fragment_whiteboard and passes the root to bind. bind looks up nine children by
 * id in a fixed order and builds the instance only when all are found; otherwise it throws
 * NullPointerException with the first missing resource name. flParent is not looked up: it is the
 * root FrameLayout itself, so flParent and getRoot() return the same object. A SurfaceView and a
 * TextureView are both required, so binding fails unless the layout contains both.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.ColorSelectView;
import com.gartanix.mswhiteboardsdk.view.LoadingHUD;
import com.gartanix.mswhiteboardsdk.view.SelectedGraphicsToolBar;
import com.gartanix.mswhiteboardsdk.view.ShadowContainer;
import com.gartanix.mswhiteboardsdk.view.ToolbarColorWheel;
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionMenuView;

public final class FragmentWhiteboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WBActionMenuView actionView;

  @NonNull
  public final ShadowContainer actionViewShadow;

  /**
   * Holds the same object as rootView. bind assigns it from the cast root rather than by id
   * lookup.
   */
  @NonNull
  public final FrameLayout flParent;

  @NonNull
  public final LoadingHUD loadingHud;

  @NonNull
  public final ImageView mouseLaser;

  /**
   * Both surfaces must be present at bind time; this one is a SurfaceView and the next is a
   * TextureView despite its name.
   */
  @NonNull
  public final SurfaceView surfaceViewSurface;

  @NonNull
  public final TextureView surfaceViewTexture;

  @NonNull
  public final ColorSelectView toolbarColorSelect;

  @NonNull
  public final ToolbarColorWheel toolbarColorWheel;

  @NonNull
  public final SelectedGraphicsToolBar toolbarSelected;

  private FragmentWhiteboardBinding(@NonNull FrameLayout rootView,
      @NonNull WBActionMenuView actionView, @NonNull ShadowContainer actionViewShadow,
      @NonNull FrameLayout flParent, @NonNull LoadingHUD loadingHud,
      @NonNull ImageView mouseLaser, @NonNull SurfaceView surfaceViewSurface,
      @NonNull TextureView surfaceViewTexture, @NonNull ColorSelectView toolbarColorSelect,
      @NonNull ToolbarColorWheel toolbarColorWheel,
      @NonNull SelectedGraphicsToolBar toolbarSelected) {
    this.rootView = rootView;
    this.actionView = actionView;
    this.actionViewShadow = actionViewShadow;
    this.flParent = flParent;
    this.loadingHud = loadingHud;
    this.mouseLaser = mouseLaser;
    this.surfaceViewSurface = surfaceViewSurface;
    this.surfaceViewTexture = surfaceViewTexture;
    this.toolbarColorSelect = toolbarColorSelect;
    this.toolbarColorWheel = toolbarColorWheel;
    this.toolbarSelected = toolbarSelected;
  }

@NonNull
@Override
public FrameLayout getRoot() {
  // Returns the same FrameLayout that flParent holds.
  return rootView;
}

@NonNull
public static FragmentWhiteboardBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentWhiteboardBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Attach is forced false so that the inflater returns this layout's root, not the parent, and
  // bind can cast it. The parent is still passed for layout params. The optional attach follows
  // through addView, which needs a non-null parent.
  View root = inflater.inflate(R.layout.fragment_whiteboard, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentWhiteboardBinding bind(@NonNull View rootView) {
  // The body of this method is generated in a way you would not otherwise write.
  int id;
  missingId: {
    // id is set before each lookup and left unchanged on a break. If actionView is found but
    // actionView_shadow is missing, id is R.id.actionView_shadow when control leaves the block,
    // and the message names it.
    id = R.id.actionView;
    final WBActionMenuView actionView = ViewBindings.findChildViewById(rootView, id);
    if (actionView == null) {
      break missingId;
    }

    id = R.id.actionView_shadow;
    final ShadowContainer actionViewShadow = ViewBindings.findChildViewById(rootView, id);
    if (actionViewShadow == null) {
      break missingId;
    }

    // The root is cast here, before the remaining lookups. A root that is not a FrameLayout
    // therefore throws ClassCastException even when a later child such as loading_hud is also
    // missing.
    final FrameLayout flParent = (FrameLayout) rootView;

    id = R.id.loading_hud;
    final LoadingHUD loadingHud = ViewBindings.findChildViewById(rootView, id);
    if (loadingHud == null) {
      break missingId;
    }

    id = R.id.mouse_laser;
    final ImageView mouseLaser = ViewBindings.findChildViewById(rootView, id);
    if (mouseLaser == null) {
      break missingId;
    }

    // The SurfaceView and TextureView lookups are independent; a layout with only one of them
    // fails at the other's id.
    id = R.id.surface_view_surface;
    final SurfaceView surfaceViewSurface = ViewBindings.findChildViewById(rootView, id);
    if (surfaceViewSurface == null) {
      break missingId;
    }

    id = R.id.surface_view_texture;
    final TextureView surfaceViewTexture = ViewBindings.findChildViewById(rootView, id);
    if (surfaceViewTexture == null) {
      break missingId;
    }

    id = R.id.toolbar_color_select;
    final ColorSelectView toolbarColorSelect = ViewBindings.findChildViewById(rootView, id);
    if (toolbarColorSelect == null) {
      break missingId;
    }

    id = R.id.toolbar_color_wheel;
    final ToolbarColorWheel toolbarColorWheel = ViewBindings.findChildViewById(rootView, id);
    if (toolbarColorWheel == null) {
      break missingId;
    }

    id = R.id.toolbar_selected;
    final SelectedGraphicsToolBar toolbarSelected = ViewBindings.findChildViewById(rootView, id);
    if (toolbarSelected == null) {
      break missingId;
    }

    // Reached only after all nine lookups succeed. The second cast of rootView cannot fail here,
    // because the same cast already succeeded above.
    return new FragmentWhiteboardBinding((FrameLayout) rootView, actionView, actionViewShadow,
        flParent, loadingHud, mouseLaser, surfaceViewSurface, surfaceViewTexture,
        toolbarColorSelect, toolbarColorWheel, toolbarSelected);
  }
  // The message uses the full resource name of the id that failed. For example, if only
  // mouse_laser is absent, the exception names mouse_laser.
  final String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
