/*
 * Process-wide holder of one flag that starts false, can be set by any caller, and returns to
 * false on releaseResources.
 */
package com.gartanix.mswbframework.wbdrawer.message;

public class MSWBSettingManager {

    private MSWBSettingManager() {
    }

    private boolean isCachedMsg = false;

    /**
     * The JVM builds the instance once, when getInstance first loads this holder class.
     */
    private static class SingletonHolder {
        private static final MSWBSettingManager INSTANCE = new MSWBSettingManager();
    }

    public static MSWBSettingManager getInstance() {
        return MSWBSettingManager.SingletonHolder.INSTANCE;
    }

    public boolean isCachedMsg() {
        return isCachedMsg;
    }

    public void setCachedMsg(boolean cachedMsg) {
        isCachedMsg = cachedMsg;
    }

    /**
     * 真正的释放资源的方法
     */
    public void releaseResources() {
        isCachedMsg = false;
    }
}
