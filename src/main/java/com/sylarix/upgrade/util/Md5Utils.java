/*
 * Hashes a file with MessageDigest in 8 KB chunks, so the file never has to fit in memory, and
 * hex-encodes the 16-byte digest.
 */
package com.sylarix.upgrade.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file as 32 lower-case hex digits, leading zeros kept. A file that can't be read gives
 * "", which matches no published MD5.
 */
public class Md5Utils {

    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // The mask gives 0..255, so each byte yields exactly two digits: 10 gives 0a and
                // -1 gives ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing file, a read error and an absent MD5 provider all end here.
            e.printStackTrace();
            return "";
        }
    }
}
