/*
 * Lazily created singleton holding two user settings, note mode and name-label display, both true
 * by default. The fields are plain booleans with no synchronization.
 */
package com.gartanix.mswbframework;

public class MSSettingManager {
    private boolean isOpenNoteMode = true;
    private boolean isShowNameLabel = true;
    private MSSettingManager(){

    }

    public static MSSettingManager getInstance(){
        return SingletonHelper.INSTANCE;
    }

    public boolean isOpenNoteMode() {
        return isOpenNoteMode;
    }

    public void setOpenNoteMode(boolean openNoteMode) {
        isOpenNoteMode = openNoteMode;
    }

    public boolean isShowNameLabel() {
        return isShowNameLabel;
    }

    public void setShowNameLabel(boolean showNameLabel) {
        isShowNameLabel = showNameLabel;
    }

    private static class SingletonHelper {
        /**
         * The JVM creates this instance when SingletonHelper is first initialized, which happens
         * on the first getInstance call; class initialization makes that creation thread-safe.
         */
        private static final MSSettingManager INSTANCE = new MSSettingManager();
    }

}
