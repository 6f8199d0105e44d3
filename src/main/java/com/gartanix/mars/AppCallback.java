/*
 * Gives the Mars app layer one shared callback that answers every query with fixed defaults rather
 * than real app, account or device data.
 */
package com.gartanix.mars;

import com.tencent.mars.app.AppLogic;

public class AppCallback implements AppLogic.ICallBack {
    public static AppCallback getInstance() {
        return AppCallbackHelper.INSTANCE;
    }

    private AppCallback() {

    }

    @Override
    public String getAppFilePath() {
        return "";
    }

    @Override
    public AppLogic.AccountInfo getAccountInfo() {
        return new AppLogic.AccountInfo();
    }

    @Override
    public int getClientVersion() {
        return 0;
    }

    @Override
    public AppLogic.DeviceInfo getDeviceType() {
        return new AppLogic.DeviceInfo("", "1");
    }

    /**
     * Lazy holder: INSTANCE is built the first time getInstance touches this class.
     */
    private static class AppCallbackHelper {
        private final static AppCallback INSTANCE = new AppCallback();
    }
}
