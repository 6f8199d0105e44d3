/*
 * Callback contract telling a listener when the laser pointer becomes active or inactive.
 */
package com.gartanix.mswhiteboardsdk.manager;

public interface ILaserMouseInterface {
    void onLaserMouseActive();
    void onLaserMouseUnActive();
}
