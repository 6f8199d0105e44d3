/*
 * Binds the upgrde_force_upgrde layout's cancel text, title, subtitle and upgrade tip to final
 * fields, following the same inflate-then-bind path as the other binding here. bind resolves the
 * four children by id and constructs the binding only when every one is found. Otherwise it throws
 * and names the first id that is missing.
 */
package com.gartanix.whiteboardlocal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.whiteboardlocal.R;

public final class UpgrdeForceUpgrdeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancelUpdate;

  @NonNull
  public final TextView downloadSubTitle;

  @NonNull
  public final TextView downloadTitle;

  @NonNull
  public final TextView tvUpgradeTip;

  private UpgrdeForceUpgrdeBinding(@NonNull LinearLayout rootView, @NonNull TextView cancelUpdate,
      @NonNull TextView downloadSubTitle, @NonNull TextView downloadTitle,
      @NonNull TextView tvUpgradeTip) {
    this.rootView = rootView;
    this.cancelUpdate = cancelUpdate;
    this.downloadSubTitle = downloadSubTitle;
    this.downloadTitle = downloadTitle;
    this.tvUpgradeTip = tvUpgradeTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpgrdeForceUpgrdeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpgrdeForceUpgrdeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is left to the check below.
    View root = inflater.inflate(R.layout.upgrde_force_upgrde, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or addView throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpgrdeForceUpgrdeBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    missingId: {
      // This id is checked first, so a layout missing both cancel_update and tv_upgrade_tip
      // reports cancel_update.
      id = R.id.cancel_update;
      TextView cancelUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cancelUpdate == null) {
        break missingId;
      }

      id = R.id.downloadSubTitle;
      TextView downloadSubTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadSubTitle == null) {
        break missingId;
      }

      id = R.id.downloadTitle;
      TextView downloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (downloadTitle == null) {
        break missingId;
      }

      id = R.id.tv_upgrade_tip;
      TextView tvUpgradeTip = ViewBindings.findChildViewById(rootView, id);
      if (tvUpgradeTip == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout, the type getRoot returns.
      return new UpgrdeForceUpgrdeBinding((LinearLayout) rootView, cancelUpdate, downloadSubTitle,
          downloadTitle, tvUpgradeTip);
    }
    // Reached only by a break, when id still holds the lookup that failed; the resource name turns
    // it into a readable package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
