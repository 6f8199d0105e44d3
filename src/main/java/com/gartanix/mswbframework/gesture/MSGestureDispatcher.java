/*
 * Holds a list of switchable gestures, at most one of them active, plus interceptor gestures that
 * see every touch event first. onTouchEvent offers each event to the interceptors in order and
 * only passes it to the active gesture if none consumes it. setActiveGesture stops the old gesture
 * and starts the new one. User info is pushed into gestures when they are added or updated, and
 * the page when attachPage is called.
 */
package com.gartanix.mswbframework.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.page.MSPage;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势事件分发类
 */

public class MSGestureDispatcher {
    private static final String TAG = "MSGestureDispatcher";
    private MSUserInfo msUserInfo;
    private List<MSGesture> gestureList;
    private List<MSGesture> interceptorGestureList;
    /**
     * Index into gestureList of the active gesture; -1 or any out-of-range value means none, and
     * touches then return false.
     */
    private int currentEnableGestureIndex = -1;
    private OnGestureChangeListener onGestureChangeListener;


    public MSUserInfo getUserInfo() {
        return msUserInfo;
    }

    public void setUserInfo(MSUserInfo msUserInfo) {
        this.msUserInfo = msUserInfo;
    }


    public MSGestureDispatcher() {
        this.gestureList = new ArrayList<>();
        this.interceptorGestureList = new ArrayList<>();
    }

    /**
     * Only the switchable gestures are stopped and removed; interceptors stay registered.
     */
    public void release() {
        for (MSGesture gesture : gestureList) {
            gesture.stop();
        }
        gestureList.clear();
        currentEnableGestureIndex = -1;
    }

    public void addGesture(MSGesture gesture) {
        // setUserInfo must be called first, since calling clone() on a null user info throws
        // NullPointerException; direct children get a clone only if they have none yet.
        gesture.setUserInfo(getUserInfo().clone());
        List<MSGesture> array = gesture.getChildGesture();
        for (MSGesture ms : array
                ) {
            if (null == ms.getUserInfo()) {
                ms.setUserInfo(getUserInfo().clone());
            }
        }
        gestureList.add(gesture);
    }

    public List<MSGesture> getGestureList() {
        return gestureList;
    }

    public void updateUserInfo() {
        for (MSGesture msGesture : gestureList
                ) {
            // Only top-level gestures are updated here; their children keep the info they already
            // had.
            msGesture.setUserInfo(msUserInfo.clone());
        }
    }

    public void addInterceptorGesture(MSGesture gesture) {
        interceptorGestureList.add(gesture);
    }

    public void attachPage(MSPage page) {
        for (int i = 0; i < gestureList.size(); i++) {
            gestureList.get(i).attachPage(page);
        }
        for (int i = 0; i < interceptorGestureList.size(); i++) {
            interceptorGestureList.get(i).attachPage(page);
        }
    }

    public void disableGesture() {
        currentEnableGestureIndex = -1;
    }

    public MSGesture getActiveGesture() {
        if (currentEnableGestureIndex >= 0 && currentEnableGestureIndex < gestureList.size()) {
            return gestureList.get(currentEnableGestureIndex);
        }
        return null;
    }

    public int getCurrentGestureIndex() {
        return currentEnableGestureIndex;
    }

    public MSGesture getGesture(int index) {
        if (index >= 0 && index < gestureList.size()) {
            return gestureList.get(index);
        }
        return null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        for (int i = 0; i < interceptorGestureList.size(); i++) {
            if (interceptorGestureList.get(i).onTouchEvent(event)) {
                // When an interceptor takes the final UP, the active gesture is cancelled, because
                // earlier events of that stroke may have reached it.
                if (event.getAction() == MotionEvent.ACTION_UP && getActiveGesture() != null) {
                    getActiveGesture().cancel();
                }
                return true;
            }
        }
        if (currentEnableGestureIndex < 0 || currentEnableGestureIndex >= gestureList.size()) {
            return false;
        }
        return gestureList.get(currentEnableGestureIndex).dispatchEvent(event);
    }

    public boolean setActiveGesture(int index) {
        // Selecting the already active index does nothing and returns false, so the gesture is not
        // restarted.
        if (index == currentEnableGestureIndex) {
            return false;
        }
        if (currentEnableGestureIndex >= 0 && currentEnableGestureIndex < gestureList.size()) {
            gestureList.get(currentEnableGestureIndex).stop();
            gestureList.get(currentEnableGestureIndex).setEnable(false);
        }
        // An out-of-range index still stops and disables the previous gesture and notifies the
        // listener with the requested index, but returns false.
        if (index < 0 || index >= gestureList.size()) {
            if (null != onGestureChangeListener) onGestureChangeListener.onGestureStateChange(currentEnableGestureIndex, index);
            return false;
        }
        if (null != onGestureChangeListener) onGestureChangeListener.onGestureStateChange(currentEnableGestureIndex, index);
        // The listener is told before the index changes, and only then is the new gesture enabled
        // and started.
        currentEnableGestureIndex = index;
        gestureList.get(index).setEnable(true);
        gestureList.get(currentEnableGestureIndex).start();
        return true;
    }

    public void setOnGestureChangeListener(OnGestureChangeListener onGestureChangeListener) {
        this.onGestureChangeListener = onGestureChangeListener;
    }
}
