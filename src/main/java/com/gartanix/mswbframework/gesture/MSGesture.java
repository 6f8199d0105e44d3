package com.gartanix.mswbframework.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.page.MSPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势基类，所有手势实现的父类。
 * <p>
 * 主要功能：
 * 1. 统一管理手势事件的分发。
 * 2. 管理子手势（Child Gesture）的生命周期与事件传递。
 * 3. 持有当前所属的数据页（MSPage）及用户信息（MSUserInfo）。
 * </p>
 */
public abstract class MSGesture {
    /** 日志标签 */
    private static final String TAG = "MSGesture";
    
    /** 当前手势所属的数据页对象 */
    protected MSPage page;
    
    /** 当前手势所有者的用户信息 */
    private MSUserInfo msUserInfo;
    
    /** 子手势列表，管理嵌套的子手势 */
    private List<MSGesture> childGestureArray = new ArrayList<>();

    /** 手势是否处于使能状态 */
    protected boolean isEnable;

    /** 标识当前手势是否处于远程模式（Remote Mode）。 */
    private boolean isRemoteMode;

    private String mzNumber;

    /**
     * 获取当前手势的用户信息。
     *
     * @return MSUserInfo 实例
     */
    public MSUserInfo getUserInfo() {
        return msUserInfo;
    }

    /**
     * 设置当前手势的用户信息。
     *
     * @param userInfo 用户信息对象
     */
    public void setUserInfo(MSUserInfo userInfo) {
        msUserInfo = userInfo;
    }

    /**
     * 添加子手势，并绑定到当前父手势。
     * <p>
     * 如果子手势的 userInfo 为空，则克隆当前父手势的 userInfo 作为默认值；
     * 如果当前存在关联的 Page，则将页面绑定到新增的子手势中。
     * </p>
     *
     * @param gesture 要添加的子手势
     */
    public void addChildGesture(MSGesture gesture) {
        // The child takes a clone of the parent's user info only when it has none of its own.
        // Existing child info is kept.
        if (gesture.getUserInfo() == null && getUserInfo() != null) {
            gesture.setUserInfo(getUserInfo().clone());
        }
        childGestureArray.add(gesture);
        // Children added before any page is attached receive it later through attachPage.
        if (page != null) {
            gesture.attachPage(page);
        }
    }

    /**
     * 绑定数据页到当前手势及其子手势。
     *
     * @param page 当前手势关联的数据页
     */
    public void attachPage(MSPage page) {
        this.page = page;
        // Recurses so that every descendant gets the same page.
        for (int i = 0; i < childGestureArray.size(); ++i) {
            childGestureArray.get(i).attachPage(this.page);
        }
    }

    /**
     * 取消当前手势的处理逻辑，默认不做任何处理。
     */
    public void cancel() {
    }

    /**
     * 分发触摸事件。
     *
     * @param event 触摸事件参数
     * @return 如果手势或子手势消耗了事件则返回 true
     */
    public boolean dispatchEvent(MotionEvent event) {
        // This gesture handles the event first. Children see it only if onTouchEvent returns
        // false.
        boolean handle = onTouchEvent(event);
        if (!handle) {
            handle = dispatchTouchEvent2Child(event);
        }
        return handle;
    }

    /**
     * 将事件分发给子手势列表。
     *
     * @param event 触摸事件参数
     * @return 如果某个子手势消耗了事件则返回 true
     */
    public boolean dispatchTouchEvent2Child(MotionEvent event) {
        // Children are tried in insertion order, and the first enabled child that consumes the
        // event stops dispatch. A disabled child's whole subtree is skipped.
        for (int i = 0; i < childGestureArray.size(); ++i) {
            MSGesture gesture = childGestureArray.get(i);
            if (gesture.isEnable()) {
                if (gesture.dispatchEvent(event)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取指定下标的子手势。
     *
     * @param i 下标索引
     * @return MSGesture 实例，不存在则返回 null
     */
    public MSGesture getChildGesture(int i) {
        return i < childGestureArray.size() && i >= 0
                ? childGestureArray.get(i)
                : null;
    }

    /**
     * 获取子手势列表。
     *
     * @return 子手势列表
     */
    public List<MSGesture> getChildGesture() {
        // Returns the live list, so changes made by callers alter dispatch order and membership
        // directly.
        return childGestureArray;
    }

    /**
     * 获取子手势数量。
     *
     * @return 子手势数量
     */
    public int getChildGestureSize() {
        return childGestureArray.size();
    }

    /**
     * 判断当前手势是否处于使能状态。
     *
     * @return true 表示使能，false 表示禁用
     */
    public boolean isEnable() {
        return isEnable;
    }

    /**
     * 设置当前手势的使能状态，并在状态改变时自动触发对应的 start 或 stop 方法。
     *
     * @param enable 对应的使能状态
     */
    public void setEnable(boolean enable) {
        // start and stop run only on a real transition and before isEnable changes. Inside start()
        // isEnable is still false, and inside stop() it is still true.
        if (isEnable != enable) {
            if (!isEnable) {
                start();
            } else {
                stop();
            }
        }
        isEnable = enable;
    }

    /**
     * 停止当前手势及其子手势的处理行为。
     */
    public void stop() {
        // Subclasses that override stop without calling super skip this cascade to children.
        for (int i = 0; i < childGestureArray.size(); ++i) {
            childGestureArray.get(i).stop();
        }
    }

    /**
     * 开始当前手势的处理逻辑。
     * <p>由子类具体实现。</p>
     */
    public abstract void start();

    /**
     * 处理触摸事件的回调方法。
     * <p>由子类具体实现。</p>
     *
     * @param event 触摸事件参数
     * @return 如果该手势消耗了事件则返回 true
     */
    public abstract boolean onTouchEvent(MotionEvent event);
}
