// Stand-in for the FileOperator library (ando.file.core), which no registry serves: only the
// members this project calls.
package ando.file.core;

import java.io.File;

public final class FileDirectory {
    private FileDirectory() {
    }

    /** The application's cache directory, as set up by FileOperator.init. */
    public static File getCacheDir() {
        return FileOperator.getApplication().getCacheDir();
    }
}
