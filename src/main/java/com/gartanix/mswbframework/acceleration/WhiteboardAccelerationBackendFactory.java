/*
 * Chooses the acceleration backend for a device manufacturer from the integer code that
 * BuildConstants.getAccelerateBackend returns. Codes 1, 2 and 4 select the Rp, Fa and Rk backends,
 * and any other code gives the no-op backend, so create never returns null.
 */
package com.gartanix.mswbframework.acceleration;

import android.content.Context;

import com.BuildConstants;

public class WhiteboardAccelerationBackendFactory {
    private static final String TAG = "AccelBackendFactory";

    private static final String HUANGLONG_BOOTSTRAP_CLASS =
            "com.gartanix.mswbframework.acceleration.HuanglongAccelerationBootstrap";
    private static final String HUANGLONG_BACKEND_CLASS =
            "com.gartanix.mswbframework.acceleration.HuanglongWhiteboardAccelerationBackend";

    private WhiteboardAccelerationBackendFactory() {
    }

    public static WhiteboardAccelerationBackend create(String manufacturer) {
        int type = BuildConstants.getAccelerateBackend(manufacturer);
        if (type == 1) {
            return new RpWhiteboardAccelerationBackend();
        }
        if (type == 2) {
            return new FaWhiteboardAccelerationBackend();
        }
        if (type == 4) {
            return new RkHandwriteWhiteboardAccelerationBackend();
        }
        return new NoOpWhiteboardAccelerationBackend();
    }

    /**
     * Returns at once for a null context; otherwise it makes the same code lookup as create,
     * discards the result and creates no backend.
     */
    public static void prewarmIfNeeded(String manufacturer, Context context) {
        if (context == null) {
            return;
        }
        BuildConstants.getAccelerateBackend(manufacturer);
    }
}
