/*
 * Turns the soft_download_apk layout into one object whose fields hold its download button, title
 * and subtitle texts, percent text, upgrade tip and progress bar, so callers need no view lookups
 * of their own. Either inflate overload builds the view tree and passes it to bind. bind finds
 * each child by id and only then calls the private constructor, so a binding exists only when all
 * six views were found. getRoot returns the root that bind cast to LinearLayout.
 */
package com.gartanix.whiteboardlocal.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.whiteboardlocal.R;

public final class SoftDownloadApkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView downloadBtn;

  @NonNull
  public final TextView downloadSubTitle;

  @NonNull
  public final TextView downloadTitle;

  @NonNull
  public final TextView percentNum;

  @NonNull
  public final TextView tvUpgradeTip;

  @NonNull
  public final ProgressBar updateProgress;

  private SoftDownloadApkBinding(@NonNull LinearLayout rootView, @NonNull TextView downloadBtn,
      @NonNull TextView downloadSubTitle, @NonNull TextView downloadTitle,
      @NonNull TextView percentNum, @NonNull TextView tvUpgradeTip,
      @NonNull ProgressBar updateProgress) {
    this.rootView = rootView;
    this.downloadBtn = downloadBtn;
    this.downloadSubTitle = downloadSubTitle;
    this.downloadTitle = downloadTitle;
    this.percentNum = percentNum;
    this.tvUpgradeTip = tvUpgradeTip;
    this.updateProgress = updateProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SoftDownloadApkBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes have nothing to resolve against, and the
    // root stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SoftDownloadApkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params that suit it, while false leaves the
    // attaching to the check below.
    View root = inflater.inflate(R.layout.soft_download_apk, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here, so callers that
      // ask to attach must pass a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SoftDownloadApkBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    missingId: {
      // Lookups run in a fixed order and stop at the first miss, so if both percentNum and
      // update_progress are absent, the error names only percentNum.
      id = R.id.download_btn;
      TextView downloadBtn = ViewBindings.findChildViewById(rootView, id);
      if (downloadBtn == null) {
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

      id = R.id.percentNum;
      TextView percentNum = ViewBindings.findChildViewById(rootView, id);
      if (percentNum == null) {
        break missingId;
      }

      id = R.id.tv_upgrade_tip;
      TextView tvUpgradeTip = ViewBindings.findChildViewById(rootView, id);
      if (tvUpgradeTip == null) {
        break missingId;
      }

      id = R.id.update_progress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new SoftDownloadApkBinding((LinearLayout) rootView, downloadBtn, downloadSubTitle,
          downloadTitle, percentNum, tvUpgradeTip, updateProgress);
    }
    // getResourceName gives the id in full package:type/name form, so the message names the view
    // instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
