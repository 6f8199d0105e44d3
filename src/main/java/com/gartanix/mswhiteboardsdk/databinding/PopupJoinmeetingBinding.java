/*
 * Gives typed access to the views of the popup_joinmeeting layout: its clickable rows, their icons
 * and their texts. Callers either inflate the layout through one of the two inflate methods or
 * pass an already inflated root to bind. Both paths end in bind, which looks up each required
 * child and calls the private constructor only if every lookup succeeds. If a child is missing,
 * the lookup stops at the first gap and throws a NullPointerException naming that ID. The root
 * must be a LinearLayout, because it is cast to one and exposed both by getRoot and as rootLayout.
 */
package com.gartanix.mswhiteboardsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gartanix.mswhiteboardsdk.R;

public final class PopupJoinmeetingBinding implements ViewBinding {
  /**
   * Root of the inflated layout. The same object is also published as the public rootLayout field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clickableArea1;

  @NonNull
  public final LinearLayout clickableArea2;

  @NonNull
  public final LinearLayout cloudMeeting;

  @NonNull
  public final ImageView icon1;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final LinearLayout joinMeeting;

  /**
   * This view is not looked up by ID. bind assigns the root itself here, so it is always the same
   * object that getRoot returns.
   */
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final TextView text1;

  @NonNull
  public final TextView text2;

  /**
   * Stores the views that bind has already checked for null. The constructor is private, so
   * instances only come from bind.
   */
  private PopupJoinmeetingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout clickableArea1, @NonNull LinearLayout clickableArea2,
      @NonNull LinearLayout cloudMeeting, @NonNull ImageView icon1, @NonNull ImageView icon2,
      @NonNull LinearLayout joinMeeting, @NonNull LinearLayout rootLayout,
      @NonNull TextView text1, @NonNull TextView text2) {
    this.rootView = rootView;
    this.clickableArea1 = clickableArea1;
    this.clickableArea2 = clickableArea2;
    this.cloudMeeting = cloudMeeting;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.joinMeeting = joinMeeting;
    this.rootLayout = rootLayout;
    this.text1 = text1;
    this.text2 = text2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupJoinmeetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot set to false, so the inflater only takes layout parameters from
   * parent. The root is then added by hand if attachToParent is true, and in that case parent must
   * be non-null.
   */
  @NonNull
  public static PopupJoinmeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_joinmeeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupJoinmeetingBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so that after a break the error message names exactly the view
    // that was missing.
    int id;
    // Each lookup searches the root's child views. The first null result breaks out of this
    // labeled block to the error path below, so the constructor is never reached with a missing
    // view.
    missingId: {
      id = R.id.clickable_area1;
      LinearLayout clickableArea1 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (clickableArea1 == null) {
        break missingId;
      }

      id = R.id.clickable_area2;
      LinearLayout clickableArea2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (clickableArea2 == null) {
        break missingId;
      }

      id = R.id.cloud_meeting;
      LinearLayout cloudMeeting = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (cloudMeeting == null) {
        break missingId;
      }

      id = R.id.icon1;
      ImageView icon1 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.icon2;
      ImageView icon2 = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon2 == null) {
        break missingId;
      }

      id = R.id.join_meeting;
      LinearLayout joinMeeting = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (joinMeeting == null) {
        break missingId;
      }

      // The root is cast instead of searched for, because the child search does not match the root
      // view itself.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.text1;
      TextView text1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.text2;
      TextView text2 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (text2 == null) {
        break missingId;
      }

      return new PopupJoinmeetingBinding((LinearLayout) rootView, clickableArea1, clickableArea2,
          cloudMeeting, icon1, icon2, joinMeeting, rootLayout, text1, text2);
    }
    // Reached only through a break. It turns the numeric ID into its full resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
