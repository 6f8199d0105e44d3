package com.tencent.mars.sdt;

/**
 * Stand-in for Tencent Mars (not served by a registry): signal detection. No detection runs, so
 * the callback gets no results.
 */
public class SdtLogic {
    private static ICallBack callBack;

    public static void setCallBack(ICallBack callBack) {
        SdtLogic.callBack = callBack;
    }

    public interface ICallBack {
        void reportSignalDetectResults(String results);
    }
}
