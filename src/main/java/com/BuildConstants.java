/*
 * Maps a device model string to a pen acceleration backend code, and reports whether that code is
 * nonzero.
 */
package com;

/**
 * Device constants: which pen acceleration backend a device model has. 0 none, 1 Rp
 * (com.rp.wbjni), 2 Fa (com.ctv.Jni), 3 Huanglong, 4 RK/982 handwrite (MeetDraw).
 */
public final class BuildConstants {
    private BuildConstants() {
    }

    public static int getAccelerateBackend(String model) {
        if (model == null) {
            return 0;
        }
        // Huanglong is matched whole and ignoring case, while the markers below are case-sensitive
        // substrings: "HUANGLONG" gives 3, but "RK3588_S" gives 0.
        if ("huanglong".equalsIgnoreCase(model)) {
            return 3;
        }
        // The same model markers MeetDraw uses to pick its implementation.
        if (model.contains("3576") || model.contains("rk3588_s") || model.contains("YS-EM3588")
                || model.contains("982")) {
            return 4;
        }
        return 0;
    }

    public static boolean isAccelerateDevice(String model) {
        return getAccelerateBackend(model) != 0;
    }
}
