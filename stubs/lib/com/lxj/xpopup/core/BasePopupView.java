/*
 * Stand-in for the XPopup library (com.lxj.xpopup, not served by a registry): the base of every
 * popup. The popup is a FrameLayout holding the layout of getImplLayoutId(); show() inflates it
 * once, calls onCreate, and puts it on screen in a Dialog (centred popups) or a PopupWindow beside
 * popupInfo.atView (attached popups). dismiss() closes the window, then calls onDismiss and
 * onDestroy.
 */
package com.lxj.xpopup.core;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lxj.xpopup.enums.PopupAnimation;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private View contentView;
    private boolean created;
    private boolean showing;
    private boolean closing;
    private Dialog dialog;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** 0 leaves the size to the layout. */
    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    protected void onCreate() {
    }

    protected void beforeShow() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    protected void onDestroy() {
    }

    /** The inflated layout, null before the first show. */
    public View getContentView() {
        return contentView;
    }

    public BasePopupView show() {
        if (showing) {
            return this;
        }
        if (!created) {
            created = true;
            if (getImplLayoutId() != 0) {
                contentView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
                addView(contentView);
            }
            onCreate();
        }
        beforeShow();
        showing = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        showInWindow();
        // onShow runs here before the show animation starts. XPopup calls onShow only once its
        // show animation has ended.
        onShow();
        initAndStartAnimation();
        focusEditText();
        return this;
    }

    /** Puts the popup on screen; the base shows it centred in a dialog. */
    void showInWindow() {
        dialog = new Dialog(getContext()) {
            @Override
            public void cancel() {
                // Back and outside touches go through dismiss(), which subclasses may intercept.
                BasePopupView.this.dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(this);
        dialog.setCancelable(!Boolean.FALSE.equals(popupInfo.isDismissOnBackPressed));
        dialog.setCanceledOnTouchOutside(!Boolean.FALSE.equals(popupInfo.isDismissOnTouchOutside));
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(sizeOrWrap(getPopupWidth()), sizeOrWrap(getPopupHeight()));
            if (Boolean.FALSE.equals(popupInfo.hasShadowBg)) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        dialog.show();
    }

    /** Takes the popup off the screen. */
    void closeWindow() {
        if (dialog != null) {
            Dialog shown = dialog;
            dialog = null;
            shown.dismiss();
        }
    }

    public void dismiss() {
        if (!showing || closing) {
            return;
        }
        closing = true;
        // The popup closes at once, with no exit animation, and onDismiss follows straight away.
        // XPopup runs a dismiss animation first and calls onDismiss after it.
        closeWindow();
        showing = false;
        closing = false;
        onDismiss();
        onDestroy();
    }

    protected void initAndStartAnimation() {
        final boolean fromLeft = popupInfo.popupAnimation == PopupAnimation.ScrollAlphaFromLeft;
        // Every popup gets the same 200 ms fade with a 24 dp slide here. XPopup gives each
        // animation type its own animator.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);
        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();
            setAlpha(fraction);
            float shift = (1f - fraction) * getResources().getDisplayMetrics().density * 24;
            if (fromLeft) {
                setTranslationX(-shift);
            } else if (popupInfo.popupAnimation != null) {
                setTranslationY(shift);
            }
        });
        animator.start();
    }

    static int sizeOrWrap(int size) {
        return size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void focusEditText() {
        if (!popupInfo.autoFocusEditText) {
            return;
        }
        EditText editText = findEditText(this);
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        if (Boolean.TRUE.equals(popupInfo.autoOpenSoftInput)) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
