/*
 * Reads this app's installed APK and a patch file fully into memory, runs jbsdiff on them, and
 * streams the result to a new file, mapping patch-format errors to -1.
 */
package com.gartanix.mtalk.util;

import android.content.Context;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Incremental update: applies a bsdiff patch to the installed APK of this app.
 */
public class PatchUtil {

    /**
     * Writes the patched APK to newApkPath. Returns 0 on success, -1 when the patch is not a valid
     * bsdiff patch; read and write errors are thrown.
     */
    public static int applyPatchToOwn(Context context, String newApkPath, String patchPath) throws IOException {
        byte[] oldApk = Files.readAllBytes(new File(context.getApplicationInfo().sourceDir).toPath());
        byte[] patch = Files.readAllBytes(new File(patchPath).toPath());
        // The output file is created or truncated before patching starts, so after a -1 it holds
        // whatever was written up to that point.
        try (OutputStream out = new FileOutputStream(newApkPath)) {
            Patch.patch(oldApk, patch, out);
            return 0;
        } catch (CompressorException | InvalidHeaderException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
