/*
 * Copies an AI-produced image from a web URL, a file: URI or a plain path into a local directory,
 * stores it under a content-addressed name and returns its absolute path. materialize resolves the
 * source to a readable file and downloads remote sources through Glide. commit then streams the
 * file into a hidden pending file while hashing it, checks that it decodes as an image and renames
 * it to its hash-based name. The pending file is removed when commit exits, and the download
 * handle is released after commit finishes or fails.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class AiGeneratedImageMaterializer {

    /**
     * Copy buffer size; MAX_IMAGE_BYTES caps the copied data at 64 MiB.
     */
    private static final int BUFFER_BYTES = 32_768;
    private static final long MAX_IMAGE_BYTES = 64L * 1024L * 1024L;

    private final Context appContext;
    private final File targetDirectory;

    AiGeneratedImageMaterializer(Context context, File targetDirectory) {
        this.appContext = context.getApplicationContext();
        this.targetDirectory = targetDirectory;
    }

    String materialize(String source) throws Exception {
        if (source == null || source.trim().isEmpty()) {
            throw new IOException("AI image source is empty");
        }
        ensureTargetDirectory();
        FutureTarget<File> downloadTarget = null;
        final File sourceFile;
        // The scheme check ignores case; get() blocks until Glide finishes the download, so
        // materialize must not run on the main thread.
        if (isRemote(source)) {
            downloadTarget = Glide.with(appContext)
                    .downloadOnly()
                    .load(source)
                    .submit();
            sourceFile = downloadTarget.get();
        } else if (source.startsWith("file:")) {
            sourceFile = new File(URI.create(source));
        } else {
            sourceFile = new File(source);
        }
        try {
            if (!sourceFile.isFile() || !sourceFile.canRead()) {
                throw new IOException("AI image source is not readable");
            }
            // The extension comes from the original source string, not from the name of the
            // downloaded cache file.
            return commit(sourceFile, extensionFor(source)).getAbsolutePath();
        } finally {
            if (downloadTarget != null) {
                downloadTarget.cancel(true);
            }
        }
    }

    private File commit(File source, String extension) throws Exception {
        // The pending file sits in the target directory itself, so the final step is a rename
        // within one directory, not a copy.
        File pending = new File(targetDirectory, ".pending-" + UUID.randomUUID());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            long total = 0L;
            try (FileInputStream input = new FileInputStream(source);
                 FileOutputStream output = new FileOutputStream(pending)) {
                byte[] buffer = new byte[BUFFER_BYTES];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    total += count;
                    // The limit is checked before writing, so the chunk that crosses it is never
                    // written to the pending file.
                    if (total > MAX_IMAGE_BYTES) {
                        throw new IOException("AI image exceeds the local size limit");
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Forces the bytes to storage before the file is validated and renamed.
                output.getFD().sync();
            }
            // The decode reads only the bounds; empty files or data BitmapFactory cannot read
            // leave width or height at zero or below.
            if (total == 0L || !isDecodableImage(pending)) {
                throw new IOException("AI result is not a decodable image");
            }
            // Files are named by content hash, so an existing file of equal size is reused
            File target = new File(targetDirectory, toHex(digest.digest()) + "." + extension);
            if (target.isFile() && target.length() == total) {
                return target;
            }
            // A same-named file of a different length is deleted so the rename can take its place.
            if (target.exists() && !target.delete()) {
                throw new IOException("Cannot replace the local AI image");
            }
            if (!pending.renameTo(target)) {
                throw new IOException("Cannot commit the local AI image");
            }
            return target;
        } finally {
            // After a successful rename the pending name no longer exists, so this only removes
            // leftovers from failures.
            if (pending.exists()) {
                pending.delete();
            }
        }
    }

    private void ensureTargetDirectory() throws IOException {
        if (!targetDirectory.isDirectory() && !targetDirectory.mkdirs()) {
            throw new IOException("Cannot create the local AI image directory");
        }
    }

    private static boolean isDecodableImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    private static boolean isRemote(String source) {
        String value = source.toLowerCase(Locale.ROOT);
        return value.startsWith("http://") || value.startsWith("https://");
    }

    private static String extensionFor(String source) {
        String clean = source;
        int query = clean.indexOf('?');
        if (query >= 0) {
            clean = clean.substring(0, query);
        }
        int fragment = clean.indexOf('#');
        if (fragment >= 0) {
            clean = clean.substring(0, fragment);
        }
        int dot = clean.lastIndexOf('.');
        if (dot >= 0 && dot < clean.length() - 1) {
            String extension = clean.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")
                    || extension.equals("webp") || extension.equals("gif") || extension.equals("bmp")) {
                return extension;
            }
        }
        return "img";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xff stops negative bytes from printing as sign-extended values; a
            // SHA-256 digest gives 64 hex characters.
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }
}
