/*
 * Declares the data-binding contract for the popup_pagedelcheck layout: four typed views plus one
 * bindable WhiteboardViewModel variable. The class is abstract, and a concrete subclass supplies
 * setViewModel and the binding logic. Every static inflate and bind overload passes the same
 * layout resource to the ViewDataBinding helpers. The overloads without a component argument use
 * DataBindingUtil's default component, and the deprecated overloads accept an explicit one.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView;
import com.gartanix.mswhiteboardsdk.viewmodel.state.WhiteboardViewModel;

public abstract class PopupPagedelcheckBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bubbleContainerDelPage;

  @NonNull
  public final BubbleBackgroundView bubbleViewDelPage;

  @NonNull
  public final TextView cancelItem;

  @NonNull
  public final TextView delItem;

  /**
   * The variable the layout declares. Subclasses write it in setViewModel, and getViewModel reads
   * it back.
   */
  @Bindable
  protected WhiteboardViewModel mViewModel;

  /**
   * Called by the concrete subclass with views it has already resolved. The base ViewDataBinding
   * receives the binding component, the root and the count of observed local fields.
   */
  protected PopupPagedelcheckBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout bubbleContainerDelPage, BubbleBackgroundView bubbleViewDelPage,
      TextView cancelItem, TextView delItem) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bubbleContainerDelPage = bubbleContainerDelPage;
    this.bubbleViewDelPage = bubbleViewDelPage;
    this.cancelItem = cancelItem;
    this.delItem = delItem;
  }

  /**
   * Abstract, so each generated subclass decides whether storing the model also triggers a rebind.
   */
  public abstract void setViewModel(@Nullable WhiteboardViewModel viewModel);

  @Nullable
  public WhiteboardViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Delegates to the component-taking overload with the default component, so both paths inflate
   * the same layout.
   */
  @NonNull
  public static PopupPagedelcheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * inflateInternal inflates popup_pagedelcheck under root, attaching it only if attachToRoot is
   * true, and returns the matching binding.
   */
  @NonNull
  @Deprecated
  public static PopupPagedelcheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<PopupPagedelcheckBinding>inflateInternal(inflater, R.layout.popup_pagedelcheck, root, attachToRoot, component);
  }

  @NonNull
  public static PopupPagedelcheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PopupPagedelcheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<PopupPagedelcheckBinding>inflateInternal(inflater, R.layout.popup_pagedelcheck, null, false, component);
  }

  /**
   * Uses the default component. The view must be the root of a popup_pagedelcheck layout.
   */
  public static PopupPagedelcheckBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static PopupPagedelcheckBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolves the binding for the view with the given layout ID and casts the result to this
    // type.
    return (PopupPagedelcheckBinding)bind(component, view, R.layout.popup_pagedelcheck);
  }
}
