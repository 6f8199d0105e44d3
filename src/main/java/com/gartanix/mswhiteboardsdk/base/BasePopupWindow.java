/*
 * Builds a PopupWindow around a layout and ViewModel that subclasses supply. Construction runs
 * initWindow, which inflates the layout and binds an activity-scoped ViewModel found from the
 * subclass's first generic argument. It then sizes the window, sets the background and the dim,
 * and calls init and subscribe. The show methods skip a finishing activity and afterwards re-apply
 * immersive system UI flags through onShow; dismiss restores the activity window's alpha to 1. The
 * selected and clicked helpers swap icons and text colours on touch, focus and click, using
 * setViewGroupColor for the direct children of a ViewGroup.
 */
package com.gartanix.mswhiteboardsdk.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.gartanix.mswhiteboardsdk.R;

import java.lang.reflect.ParameterizedType;

/**
 * MVVM 设计基类
 */
public abstract class BasePopupWindow<VM extends AndroidViewModel, VDB extends ViewDataBinding> extends CompatPopupWindow {
    /**
     * Applied to the popup's content view only by showAtLocation, and only for a non-resident
     * popup. Compared with fullScreenImmersive's set, it lacks SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.
     */
    private static final int FULL_SCREEN_FLAG = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    /**
     * Cast to Activity by the dim and show code, so construction needs an Activity context. It is
     * cast to FragmentActivity when the ViewModel is fetched; if that cast fails inside
     * initWindow's try, vm stays null.
     */
    protected Context mContext;
    /**
     * Null when the layout yields no data binding; in that case the plain mContentView is what the
     * window shows.
     */
    public VDB b;
    protected VM vm;
    /**
     * Inflated separately from b, so when b is non-null this tree is not the one shown in the
     * window.
     */
    protected View mContentView;
    public  static int WINDOW_SPACE = R.dimen.xm4;
    /**
     * Window alpha applied to the host activity during construction. It is read before init()
     * runs, so a later setAlpha does not change the dim already applied.
     */
    float alpha = 1.0f;
    /**
     * Popup width used whenever getW() returns 0.
     */
    int w =  WindowManager.LayoutParams.WRAP_CONTENT;
    /**
     * When false, showAtLocation also gives the content view full-screen flags and makes the popup
     * focusable.
     */
    private boolean mResident = true;
    /**
     * Stays 0 until the delayed read in initWindow runs 200 ms after construction. It is also 0 if
     * the shown content view has not been laid out by then.
     */
    public int measurementHeight;
    View vOutSide;

    //初始化布局
    protected abstract int setContentView();

    public BasePopupWindow(Context context) {
        super(context);
        initWindow(context, false);
    }

    public BasePopupWindow(Context context, boolean isDrawOverlays) {
        super(context);
        initWindow(context, isDrawOverlays);
    }

    /**
     * Tests whether the event point, in the view's own coordinates, lies outside its bounds; the
     * edges count as inside. For a 100 by 40 view, x = -3 gives true, while x = 100, y = 40 gives
     * false.
     */
    private boolean isOutterUp(MotionEvent event, View v) {
        final float x = event.getX();
        final float y = event.getY();
        final float w = v.getWidth();
        final float h = v.getHeight();
        final boolean outsideView;
        if (x < 0 || x > w || y < 0 || y > h)
            outsideView = true;
        else
            outsideView = false;
        return outsideView;
    }
    //切换为默认 ICON 并获取焦点
    public void defaultIcon(View view, int defaultViewIcon){
        if(view instanceof ImageView){
            ((ImageView)view).setImageResource(defaultViewIcon);
        }
        if(view instanceof ViewGroup){
            setViewGroupColor(defaultViewIcon, R.color.white, true, ((ViewGroup)view));
        }
        if(view instanceof TextView){
            ((TextView)view).setTextColor(mContext.getResources().getColor(R.color.white));
        }
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }
    // 选中时变成白色  按下时的动画改变  未选中事候状态改变（点其它地区）   图标改变  点击事件
    public void selected(View view, int defaultViewIcon, int selectViewIcon, OnClickListener onClickListener) {
        // ACTION_DOWN switches to the selected look.
        view.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(v instanceof ImageView){
                    ((ImageView)v).setImageResource(selectViewIcon);
                }
                if(v instanceof ViewGroup){
                    setViewGroupColor(selectViewIcon, R.color.white, true, ((ViewGroup)v));
                }
                if(v instanceof TextView){
                    ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.white));
                }
            } if( isOutterUp(event, v)){
                if(!v.isFocusableInTouchMode()){
                    if(v instanceof ImageView){
                        v.setFocusableInTouchMode(false);
                        ((ImageView)v).setImageResource(defaultViewIcon);
                    }
                    if(v instanceof ViewGroup){
                        v.setFocusableInTouchMode(false);
                        setViewGroupColor(defaultViewIcon, R.color.colorGray, false, (ViewGroup) v);
                    }
                    if(v instanceof TextView){
                        ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.colorGray));
                    }

                }

            }
            // Returning false leaves the event to the view's own handling, so the click listener
            // below still fires.
            return false;
        });
        view.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if(v instanceof ImageView){
                if(hasFocus){
                    ((ImageView)v).setImageResource(selectViewIcon);
                }else{
                    // Clearing the flag means only another click can focus the view again, and it
                    // lets the outside-touch branch reset the view.
                    v.setFocusableInTouchMode(false);
                    ((ImageView)v).setImageResource(defaultViewIcon);
                }
            }
            if(v instanceof ViewGroup){
                if(hasFocus){
                    setViewGroupColor(selectViewIcon, R.color.white, true, ((ViewGroup)v));
                }else{
                    v.setFocusableInTouchMode(false);
                    setViewGroupColor(defaultViewIcon, R.color.colorGray, false, ((ViewGroup)v));
                }
            }
            if(v instanceof TextView){
                if(!hasFocus){
                    v.setFocusableInTouchMode(false);
                }
                ((TextView) v).setTextColor(hasFocus ? mContext.getResources().getColor(R.color.white) : mContext.getResources().getColor(R.color.colorGray));
            }
        });
        view.setOnClickListener((View v) -> {
            // Focusing here fires the focus listener above, which shows the selected look before
            // the callback runs.
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            onClickListener.onClick();
        });
    }

    /**
     * No-argument callback used by selected and clicked, separate from View.OnClickListener.
     */
    public interface OnClickListener {
        public void onClick();
    }
    // 按下时显示选中状态，松开或移出后恢复默认状态
    public void clicked(View view, int defaultViewIcon, int selectViewIcon, OnClickListener onClickListener) {
        view.setOnClickListener((View v) -> onClickListener.onClick());
        view.setOnTouchListener((View v, MotionEvent event) -> {
            // 按下时的动画改变
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(v instanceof ImageView){
                    ((ImageView)v).setImageResource(selectViewIcon);
                }
                if(v instanceof ViewGroup){
                    setViewGroupColor(selectViewIcon, R.color.white, true, ((ViewGroup)v));
                }
                if(v instanceof TextView){
                    ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.white));
                }
            }
            // 松开事件发生后
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || isOutterUp(event, v)) {
                // The reset is posted with delay 0, so it runs after the current touch dispatch,
                // click included, on this thread's Looper.
                new Handler().postDelayed(() ->{
                            if(v instanceof ImageView){
                                ((ImageView)v).setImageResource(defaultViewIcon);
                            }
                            if(v instanceof ViewGroup){
                                setViewGroupColor(defaultViewIcon, R.color.colorGray, false, ((ViewGroup)v));
                            }
                            if (v instanceof TextView){
                                ((TextView)v).setTextColor(mContext.getResources().getColor(R.color.colorGray));
                            }
                        }
                        , 0);
            }
            return false;
        });
    }
    /**
     * Only direct children change, and nested views keep their look. ImageView children get the
     * drawable; TextView children get the colour that igColor names as a colour resource id.
     */
    public void setViewGroupColor(int drawable, int igColor, boolean hasFocus, ViewGroup v){
        for(int i = 0; i < v.getChildCount(); i++){
            if(v.getChildAt(i) instanceof ImageView){
                ((ImageView)v.getChildAt(i)).setImageResource(drawable);
            }
            if(v.getChildAt(i) instanceof TextView){
                ((TextView)v.getChildAt(i)).setTextColor(mContext.getResources().getColor(igColor));
            }
        }
    }

    /**
     * Read only by showAtLocation, so it affects the next call to that method.
     */
    public void setResident(boolean resident) {
        mResident = resident;
    }

    /**
     * Called from the base constructor after b and vm are set and before subscribe. Subclass field
     * initializers and constructor bodies have not run yet at that point, so subclass fields still
     * hold their default values.
     */
    protected abstract void init();

    //初始变量ID
    protected abstract int initVariableId();

    //订阅
    protected abstract void subscribe();

    /**
     * Runs once per instance from the constructors. The steps are ordered so that init and
     * subscribe find b, vm, the size, the background and the dim already in place.
     */
    private void initWindow(Context context, boolean mIsDrawOverlays)  {
        mContext = context;
        setElevation(0);
        LayoutInflater mLayoutInflater;
        // With isDrawOverlays the inflater comes straight from the system service; otherwise
        // LayoutInflater.from(context) is used.
        if(mIsDrawOverlays) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else {
            mLayoutInflater = LayoutInflater.from(context);
        }

        mContentView = mLayoutInflater.inflate(setContentView(), null, false);
        // Inflates the same layout a second time as a data binding. The null checks below cover a
        // layout that yields no binding.
        b = DataBindingUtil.inflate(LayoutInflater.from(context), setContentView(), null, false);
        setContentView(b ==null ? mContentView : b.getRoot());
        try{
            if(b!=null) {
                // Binding expressions observe LiveData with this popup as lifecycle owner, and
                // CompatPopupWindow supplies that lifecycle.
                b.setLifecycleOwner(this);
                @SuppressWarnings("unchecked")
                Class<VM> vmClass = (Class<VM>) (((ParameterizedType) (this.getClass().getGenericSuperclass())).getActualTypeArguments()[0]);
                // Scoped to the host FragmentActivity, so popups in one activity that ask for the
                // same ViewModel class get the same instance.
                vm = ViewModelProviders.of((FragmentActivity) this.mContext).get(vmClass);
                b.setVariable(initVariableId(), vm);
            }
        }catch (Exception e){
        }
        // Example: a getW() of 0 keeps w, which is WRAP_CONTENT, while a getW() of 600 sets a
        // width of 600 pixels.
        this.setWidth(getW()==0 ? w : getW());
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sets the alpha of the whole activity window, not of a separate dim layer; the dismiss
        // listener below puts it back to 1.
        setBackgroundAlpha(((Activity) mContext), alpha);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this.mContext, setColorDrawable())));
        setOutsideTouchable(touchable());
        this.setOnDismissListener(() -> setBackgroundAlpha(((Activity) mContext), 1));
        outSideClick();
        init();
        subscribe();
        // Reads the shown content view. If it has not been laid out within 200 ms, the value
        // read is 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                measurementHeight = (b == null ? mContentView : b.getRoot()).getMeasuredHeight();
            }
        }, 200);
    }
    /**
     * Override to give a fixed width in pixels. It is called from the constructor, so it cannot
     * rely on subclass fields.
     */
    public int getW(){ return 0; }

    private void outSideClick(){
    }
    /**
     * Changes the alpha attribute of the activity's window, which affects everything in that
     * window, from 0 for transparent to 1 for opaque.
     */
    public static void setBackgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Hides the soft keyboard for the window that holds view.
     */
    protected void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Resolves a string resource through the context given at construction.
     */
    public String stringRes(int idRes){
        return this.mContext.getResources().getString(idRes);
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }
    @Override
    public int getHeight(){
        // This is the laid-out height of the shown content view, 0 before layout, not the value
        // passed to setHeight.
        return getContentView().getHeight();
    }
    /**
     * Colour resource id for the popup background, read once in the constructor; it is transparent
     * unless overridden.
     */
    protected int setColorDrawable(){
        return R.color.colorTransparent;
    }
    /**
     * Only stores the field; the dim is applied from it in the constructor alone.
     */
    protected void setAlpha(float alpha) {
        this.alpha = alpha;
    }
    protected boolean setFocusable() {
        return true;
    }

    //点击 PopupWindow 外部可将其关闭（点击事件不会拦截）
    protected boolean touchable() {
        return true;
    }

    /**
     * After the popup is shown, the activity window is made non-focusable, its decor view gets the
     * immersive flags, and then focusability is restored.
     */
    protected void onShow() {
        ((Activity) mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        fullScreenImmersive(((Activity) mContext).getWindow().getDecorView());
        ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        // Unlike the drop-down variants, this checks only isFinishing, so a non-Activity context
        // throws a ClassCastException here.
        if (!((Activity) mContext).isFinishing()) {
            super.showAtLocation(parent, gravity, x, y);
            onShow();
            // A non-resident popup gets full-screen content and becomes focusable. update() then
            // applies the changed focusability to the window already shown.
            if (!mResident) {
                getContentView().setSystemUiVisibility(FULL_SCREEN_FLAG);
                setFocusable(true);
            }
            update();
        }
    }
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (isValidContext() && !((Activity) mContext).isFinishing()) {
            super.showAsDropDown(anchor, xoff, yoff);
            onShow();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (isValidContext() && !((Activity) mContext).isFinishing()) {
            super.showAsDropDown(anchor);
            onShow();
        }
    }

    /**
     * True only for an Activity that is not destroyed; the drop-down show methods check it before
     * casting mContext.
     */
    private boolean isValidContext(){
        return (mContext instanceof Activity && !((Activity) mContext).isDestroyed());
    }
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        if (isValidContext() && !((Activity) mContext).isFinishing()) {
            super.showAsDropDown(anchor, xoff, yoff, gravity);
            onShow();
        }
    }
    /**
     * Sets FULL_SCREEN_FLAG's flags plus SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN on the activity's decor
     * view.
     */
    private void fullScreenImmersive(View view) {
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }
}
