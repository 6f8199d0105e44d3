package com.tencent.mars.app;

/**
 * Stand-in for Tencent Mars (not served by a registry): the app callback and its value types.
 */
public class AppLogic {
    private static ICallBack callBack;

    /**
     * Nothing here reads the stored callback. Mars's native core calls it.
     */
    public static void setCallBack(ICallBack callBack) {
        AppLogic.callBack = callBack;
    }

    public interface ICallBack {
        String getAppFilePath();

        AccountInfo getAccountInfo();

        int getClientVersion();

        DeviceInfo getDeviceType();
    }

    public static class AccountInfo {
    }

    public static class DeviceInfo {
        public final String deviceName;
        public final String deviceType;

        public DeviceInfo(String deviceName, String deviceType) {
            this.deviceName = deviceName;
            this.deviceType = deviceType;
        }
    }
}
