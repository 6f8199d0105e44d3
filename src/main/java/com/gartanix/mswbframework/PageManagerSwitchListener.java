/*
 * Receives the outgoing and incoming page managers on a switch; the outgoing one may be null.
 */
package com.gartanix.mswbframework;

import com.gartanix.mswbframework.page.MSPageManager;

public interface PageManagerSwitchListener {
    void onPageManagerChange(MSPageManager oldPageManager, MSPageManager newPageManager);
}
