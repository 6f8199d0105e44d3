/*
 * Lazily created singleton SdtLogic callback that discards every signal-detection report.
 */
package com.gartanix.mars;

import com.tencent.mars.sdt.SdtLogic;

public class StdCallback implements SdtLogic.ICallBack {

    public static StdCallback getInstance() {
        return StdCallbackHelper.INSTANCE;
    }

    private StdCallback() {
    }

    @Override
    public void reportSignalDetectResults(String results) {
    }

    /**
     * Holder idiom: INSTANCE is built once, when getInstance first loads this class.
     */
    private static class StdCallbackHelper {

        private static final StdCallback INSTANCE = new StdCallback();
    }
}
