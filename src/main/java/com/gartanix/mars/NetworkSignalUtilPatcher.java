/*
 * Reads the static context and listener fields of Mars's NetworkSignalUtil class by reflection,
 * unregisters that PhoneStateListener from the TelephonyManager, and then clears the field. Every
 * failure along the way, such as a missing class or field or a null context, is printed and
 * swallowed, so the caller gets no sign that it failed.
 */
package com.gartanix.mars;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

/**
 * Workaround to remove PhoneStateListener registration from third-party Mars NetworkSignalUtil.
 */
public class NetworkSignalUtilPatcher {

    public static void unregisterPhoneStateListener(Context fallbackContext) {
        try {
            Class<?> clazz = Class.forName("com.tencent.mars.comm.NetworkSignalUtil");

            Field contextField = clazz.getDeclaredField("context");
            contextField.setAccessible(true);
            // The field is static, so null is passed as the receiver; the caller's context is used
            // only when the library has stored none.
            Context ctx = (Context) contextField.get(null);
            if (ctx == null) {
                ctx = fallbackContext;
            }

            TelephonyManager mTelephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

            Field listenerField = clazz.getDeclaredField("phoneStateListener");
            listenerField.setAccessible(true);

            final Object listenerObj = listenerField.get(null);
            // instanceof also rejects null, so nothing is unregistered if no listener exists, and
            // nulling the field afterwards makes a repeat call do nothing.
            if (listenerObj instanceof PhoneStateListener) {
                mTelephonyManager.listen((PhoneStateListener) listenerObj, PhoneStateListener.LISTEN_NONE);
                listenerField.set(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
