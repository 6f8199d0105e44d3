/*
 * Callback that receives a new gesture state and the sender's identifier.
 */
package com.gartanix.mswbframework.gesture;

public interface OnGestureChangeListener {
    void onGestureStateChange(int state, int senderID);
}
