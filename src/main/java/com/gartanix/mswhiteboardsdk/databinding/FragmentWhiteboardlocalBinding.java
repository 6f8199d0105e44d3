/*
 * Holds direct references to the views of the fragment_whiteboardlocal layout, so callers can
 * reach them without repeated lookups. The inflate overloads create the layout and hand its root
 * to bind. bind looks up each child by id and throws a NullPointerException naming the first
 * absent id; otherwise it passes every view to the private constructor. getRoot returns the same
 * root that bind received, and that root is also stored as flParent.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswbframework.instrument.draw.MSInstrumentOverlayView;
import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.AiLoadingView;
import com.gartanix.mswhiteboardsdk.view.ColorSelectView;
import com.gartanix.mswhiteboardsdk.view.LoadingHUD;
import com.gartanix.mswhiteboardsdk.view.SelectedGraphicsToolBar;
import com.gartanix.mswhiteboardsdk.view.ShadowContainer;
import com.gartanix.mswhiteboardsdk.view.ToolbarColorWheel;
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionMenuView;

public final class FragmentWhiteboardlocalBinding implements ViewBinding {
  /**
   * Root of the layout, returned by getRoot; bind casts the passed view to FrameLayout, so any
   * other root type fails with ClassCastException before construction.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WBActionMenuView actionViewLocal;

  @NonNull
  public final ShadowContainer actionViewShadow;

  @NonNull
  public final ShadowContainer actionViewShadow02;

  /**
   * Same object as rootView: bind assigns it by casting the root rather than by a child lookup, so
   * no id check guards it.
   */
  @NonNull
  public final FrameLayout flParent;

  @NonNull
  public final MSInstrumentOverlayView instrumentOverlayLocal;

  @NonNull
  public final LinearLayout joinMeetingBtn;

  @NonNull
  public final AiLoadingView loadingAigcHud;

  @NonNull
  public final LoadingHUD loadingHudLocal;

  @NonNull
  public final SurfaceView surfaceViewLocal;

  @NonNull
  public final ColorSelectView toolbarColorSelect;

  @NonNull
  public final ToolbarColorWheel toolbarColorWheel;

  @NonNull
  public final SelectedGraphicsToolBar toolbarSelected;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * was found; the final fields are not reassigned after this.
   */
  private FragmentWhiteboardlocalBinding(@NonNull FrameLayout rootView,
      @NonNull WBActionMenuView actionViewLocal, @NonNull ShadowContainer actionViewShadow,
      @NonNull ShadowContainer actionViewShadow02, @NonNull FrameLayout flParent,
      @NonNull MSInstrumentOverlayView instrumentOverlayLocal, @NonNull LinearLayout joinMeetingBtn,
      @NonNull AiLoadingView loadingAigcHud, @NonNull LoadingHUD loadingHudLocal,
      @NonNull SurfaceView surfaceViewLocal, @NonNull ColorSelectView toolbarColorSelect,
      @NonNull ToolbarColorWheel toolbarColorWheel,
      @NonNull SelectedGraphicsToolBar toolbarSelected) {
    this.rootView = rootView;
    this.actionViewLocal = actionViewLocal;
    this.actionViewShadow = actionViewShadow;
    this.actionViewShadow02 = actionViewShadow02;
    this.flParent = flParent;
    this.instrumentOverlayLocal = instrumentOverlayLocal;
    this.joinMeetingBtn = joinMeetingBtn;
    this.loadingAigcHud = loadingAigcHud;
    this.loadingHudLocal = loadingHudLocal;
    this.surfaceViewLocal = surfaceViewLocal;
    this.toolbarColorSelect = toolbarColorSelect;
    this.toolbarColorWheel = toolbarColorWheel;
    this.toolbarSelected = toolbarSelected;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates without a parent, so the root gets no layout parameters from a
   * container and is not attached anywhere.
   */
  @NonNull
  public static FragmentWhiteboardlocalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot fixed at false, so the parent, when given, only supplies layout
   * parameters; attaching is then done explicitly with addView. Passing attachToParent true with a
   * null parent reaches parent.addView and throws NullPointerException.
   */
  @NonNull
  public static FragmentWhiteboardlocalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_whiteboardlocal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup writes its id into id before searching, so when a lookup returns null and breaks
   * out of the labeled block, id still names that missing view. Lookups run in the order written,
   * so with several views absent the error reports the first one; for example, a layout lacking
   * both join_meeting_btn and toolbar_selected reports join_meeting_btn.
   */
  @NonNull
  public static FragmentWhiteboardlocalBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.actionView_local;
      WBActionMenuView actionViewLocal = ViewBindings.findChildViewById(rootView, id);
      if (actionViewLocal == null) {
        break missingId;
      }

      id = R.id.actionView_shadow;
      ShadowContainer actionViewShadow = ViewBindings.findChildViewById(rootView, id);
      if (actionViewShadow == null) {
        break missingId;
      }

      id = R.id.actionView_shadow_02;
      ShadowContainer actionViewShadow02 = ViewBindings.findChildViewById(rootView, id);
      if (actionViewShadow02 == null) {
        break missingId;
      }

      // Taken from the root itself rather than searched for, so it sits between lookups without
      // affecting which id a failure reports.
      FrameLayout flParent = (FrameLayout) rootView;

      id = R.id.instrument_overlay_local;
      MSInstrumentOverlayView instrumentOverlayLocal = ViewBindings.findChildViewById(rootView, id);
      if (instrumentOverlayLocal == null) {
        break missingId;
      }

      id = R.id.join_meeting_btn;
      LinearLayout joinMeetingBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinMeetingBtn == null) {
        break missingId;
      }

      id = R.id.loading_aigc_hud;
      AiLoadingView loadingAigcHud = ViewBindings.findChildViewById(rootView, id);
      if (loadingAigcHud == null) {
        break missingId;
      }

      id = R.id.loading_hud_local;
      LoadingHUD loadingHudLocal = ViewBindings.findChildViewById(rootView, id);
      if (loadingHudLocal == null) {
        break missingId;
      }

      id = R.id.surface_view_local;
      SurfaceView surfaceViewLocal = ViewBindings.findChildViewById(rootView, id);
      if (surfaceViewLocal == null) {
        break missingId;
      }

      id = R.id.toolbar_color_select;
      ColorSelectView toolbarColorSelect = ViewBindings.findChildViewById(rootView, id);
      if (toolbarColorSelect == null) {
        break missingId;
      }

      id = R.id.toolbar_color_wheel;
      ToolbarColorWheel toolbarColorWheel = ViewBindings.findChildViewById(rootView, id);
      if (toolbarColorWheel == null) {
        break missingId;
      }

      id = R.id.toolbar_selected;
      SelectedGraphicsToolBar toolbarSelected = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSelected == null) {
        break missingId;
      }

      return new FragmentWhiteboardlocalBinding((FrameLayout) rootView, actionViewLocal,
          actionViewShadow, actionViewShadow02, flParent, instrumentOverlayLocal, joinMeetingBtn,
          loadingAigcHud, loadingHudLocal, surfaceViewLocal, toolbarColorSelect, toolbarColorWheel,
          toolbarSelected);
    }
    // Reached only by a break; the resource name of the failing id becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
