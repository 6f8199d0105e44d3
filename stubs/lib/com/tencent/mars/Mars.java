package com.tencent.mars;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for Tencent Mars (not served by a registry): the entry of its native library. There is
 * no native code to load or start here: the transport is plain Java in {@link com.tencent.mars.stn.StnLogic}.
 */
public class Mars {

    public static void loadDefaultMarsLibrary() {
    }

    public static void init(Context context, Handler handler) {
    }

    public static void onCreate(boolean isFirstStartup) {
    }

    public static void onDestroy() {
    }
}
