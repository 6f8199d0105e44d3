/*
 * Holds typed references to the snapshot popup's four views and its WhiteboardViewModel variable,
 * and leaves the actual binding work to a concrete subclass. Callers get an instance in one of two
 * ways: by inflating R.layout.popup_snapshot through an inflate overload, or by wrapping an
 * already inflated view with bind. Every path ends in a ViewDataBinding static helper, which
 * builds the concrete binding for that layout. getViewModel returns whatever setViewModel last
 * stored, or null before any call.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView;
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel;

public abstract class PopupSnapshotBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bubbleContainer;

  @NonNull
  public final BubbleBackgroundView bubbleView;

  @NonNull
  public final RecyclerView recyclerViewSnapshots;

  @NonNull
  public final FrameLayout snapshotLoadingOverlay;

  @Bindable
  protected WhiteboardViewModel mViewModel;

  /**
   * The four views arrive already located by the subclass. _localFieldCount tells the base class
   * how many observable fields it watches.
   */
  protected PopupSnapshotBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout bubbleContainer, BubbleBackgroundView bubbleView,
      RecyclerView recyclerViewSnapshots, FrameLayout snapshotLoadingOverlay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bubbleContainer = bubbleContainer;
    this.bubbleView = bubbleView;
    this.recyclerViewSnapshots = recyclerViewSnapshots;
    this.snapshotLoadingOverlay = snapshotLoadingOverlay;
  }

  /**
   * This is abstract so the concrete binding decides what storing the model does. getViewModel
   * reads the protected field that this setter fills.
   */
  public abstract void setViewModel(@Nullable WhiteboardViewModel viewModel);

  @Nullable
  public WhiteboardViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static PopupSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component. When root is given, it also supplies the layout
    // parameters for the inflated view.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PopupSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PopupSnapshotBinding>inflateInternal(inflater, R.layout.popup_snapshot, root, attachToRoot, component);
  }

  @NonNull
  public static PopupSnapshotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PopupSnapshotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the view is inflated detached and without parent layout parameters,
    // and the caller must add getRoot() itself.
    return ViewDataBinding.<PopupSnapshotBinding>inflateInternal(inflater, R.layout.popup_snapshot, null, false, component);
  }

  public static PopupSnapshotBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PopupSnapshotBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view belonging to R.layout.popup_snapshot, the layout id that bind is
    // asked to match.
    return (PopupSnapshotBinding)bind(component, view, R.layout.popup_snapshot);
  }
}
