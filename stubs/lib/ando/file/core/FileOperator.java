// Stand-in for the FileOperator library (ando.file.core), which no registry serves: only the
// members this project calls. init keeps the application so FileDirectory can find its folders.
package ando.file.core;

import android.app.Application;

public final class FileOperator {
    private static Application application;

    private FileOperator() {
    }

    public static void init(Application app, boolean isDebug) {
        application = app;
    }

    public static Application getApplication() {
        if (application == null) {
            throw new IllegalStateException("FileOperator.init has not been called");
        }
        return application;
    }
}
