/*
 * Plain holder for the single action a send message carries.
 */
package com.gartanix.mswbframework.wbdrawer.message;

import com.gartanix.mswbframework.action.MSAction;

public class MSWBDrawerSendActionData {
    public MSAction msAction;
}
