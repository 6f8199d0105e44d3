/*
 * Updater helpers: read the installed version name, fetch JSON text over HTTP with retries,
 * install a package by one of three routes, run shell commands under su, and clear files or
 * directory trees. installApp dispatches on InstallWay. Each install route returns a string
 * resource id describing the outcome instead of a boolean.
 */
package com.sylarix.upgrade.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.sylarix.upgrade.bean.InstallWay;
import com.gartanix.whiteboardlocal.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUtil {

    public static String getVersionName(Context context) {
        // Returned when the package lookup fails; a found package with a null versionName returns
        // null instead.
        String strPackageVersionName = "1.0.0.20010101_release";
        int ver = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), ver);
            if (null != pi) {
                strPackageVersionName = pi.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return strPackageVersionName;
    }

    /**
     * Makes up to ten GET attempts and returns the body of the first 200 response, or an empty
     * string after all ten fail. Only an exception sleeps before the next attempt, count seconds
     * each time (1 s up to 9 s, 45 s in total). A non-200 status retries at once, and since
     * redirects are not followed, a 3xx counts as a failure.
     */
    public static String getJsonContent(String url_path) {
        int count = 0;
        URL url = null;
        HttpURLConnection httpURLConnection = null;

        while (++count <= 10) {
            try {
                url = new URL(url_path);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setInstanceFollowRedirects(false);
                httpURLConnection.setRequestProperty("accept", "application/json");
                httpURLConnection.setConnectTimeout(6000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                int code = httpURLConnection.getResponseCode();
                if (code == 200) {
                    return readInputStream(httpURLConnection
                            .getInputStream());
                }

            } catch (Exception e) {
                if (count < 10) {
                    try {
                        Thread.sleep(count * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }

        }

        return "";
    }

    /**
     * Reads in 1 KB chunks until end of stream and always closes the stream. On a read error it
     * returns what was read so far, decoded with the platform default charset.
     */
    private static String readInputStream(InputStream is) {
        byte[] data = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            while ((len = is.read(data)) != -1) {
                bos.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bos.toString();
    }


    /**
     * DEFAULT falls through to the intent install; a null installWay throws NullPointerException
     * from the switch.
     */
    public static int installApp(String apkName, Context context, InstallWay installWay) {

        switch (installWay) {
            case SILENT:
                return silentInstallApp(apkName);
            case P34A0:
                return p34a0InstallApp(apkName, context);
            default:
                return install(apkName, context);
        }
    }


    /**
     * 通过 com.cultraview.autoinstaller 服务静默安装
     */
    private static int p34a0InstallApp(String name, Context context) {
        // Starts an external installer service by explicit class name, with the APK path in the
        // apk_path extra. It reports install_ok as soon as the start request is made.
        Intent intent = new Intent();
        intent.setClassName("com.cultraview.autoinstaller", "com.cultraview.autoinstaller.installService");
        intent.putExtra("apk_path", name);
        context.startService(intent);
        return R.string.install_ok;
    }

    /**
     * 通过 su 执行 pm install 静默安装
     */
    private static int silentInstallApp(String name) {
        // A missing file returns install_invalid_uri without running any command.
        File apkfile = new File(name);
        if (!apkfile.exists())
            return R.string.install_invalid_uri;

        StringBuilder sbResult = new StringBuilder(512);

        // 单引号包裹路径，防止路径中的特殊字符被 shell 解释
        String quotedPath = "'" + apkfile.toString().replace("'", "'\\''") + "'";
        // Success needs su to exit 0 and the collected output to lack "Failure". A Failure is
        // mapped to a resource by its error code in this order, otherwise to install_faild.
        if (executeSuCommand("pm install -r " + quotedPath, sbResult)) {
            String resp = sbResult.toString();
            if (resp.contains("Failure")) {
                if (resp.contains("INSTALL_FAILED_VERSION_DOWNGRADE"))
                    return R.string.install_faild_ver;
                else if (resp.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES"))
                    return R.string.install_faild_cert;
                else if (resp.contains("INSTALL_FAILED_INVALID_URI"))
                    return R.string.install_invalid_uri;
                else if (resp.contains("INSTALL_FAILED_INVALID_APK"))
                    return R.string.install_invalid_apk;
                else
                    return R.string.install_faild;
            }
        } else {
            return R.string.install_faild;
        }

        return R.string.install_ok;
    }

    /**
     * Writes the command to a root shell's stdin and closes it so the shell exits, then waits. A
     * nonzero exit returns false with nothing collected. On exit 0 the error-stream lines are
     * appended without separators and true is returned. An exception gives false, and the process
     * is destroyed in every case.
     */
    public static boolean executeSuCommand(String cmd, StringBuilder result) {
        Process process = null;
        boolean ret = false;
        try {
            process = Runtime.getRuntime().exec("su");
            PrintWriter os = new PrintWriter(process.getOutputStream());
            os.println("LD_LIBRARY_PATH=endorb:/systemb ");
            os.println(cmd);
            os.flush();
            os.close();

            int value = process.waitFor();
            if (value != 0)
                return false;

            BufferedReader input = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String line;
            while ((line = input.readLine()) != null) {
                result.append(line);
            }
            input.close();

            ret = (value == 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
        return ret;
    }

    /**
     * Same shell sequence without collecting output; returns true only when su exits 0.
     */
    public static boolean executeSuCommand(String cmd) {
        Process process = null;
        boolean ret = false;
        try {
            process = Runtime.getRuntime().exec("su");
            PrintWriter os = new PrintWriter(process.getOutputStream());
            os.println("LD_LIBRARY_PATH=endorb:/systemb ");
            os.println(cmd);
            os.flush();
            os.close();

            int value = process.waitFor();
            ret = (value == 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null)
                process.destroy();
        }
        return ret;
    }

    /**
     * Opens the system package installer in a new task. From API 24 the file is exposed through a
     * FileProvider whose authority is the package name plus ".FileProvider", so getUriForFile
     * fails unless that provider is declared. Earlier versions use a file URI. Returns install_ok
     * once the activity is started.
     */
    public static int install(String filePath, Context context) {
        // 安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        File apkFile = new File(filePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            String authority = context.getPackageName() + ".FileProvider";
            Uri uri = FileProvider.getUriForFile(context, authority, apkFile);
           Log.i("自动更新","打印一下uri -> "+uri);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
        return R.string.install_ok;
    }


    /**
     * Deletes a file, or for a directory deletes the files inside it recursively. The directories
     * themselves, at every level, are left in place. Null or missing input returns at once, and
     * any exception is printed and swallowed.
     */
    public static void deleteFile(File file) {
        try {
            if (file == null || !file.exists()) {
                return;
            }

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (null == files || files.length <= 0) {
                    return;
                }

                for (File childFile : files) {
                    if (!childFile.exists()) {
                        continue;
                    }
                    if (childFile.isDirectory()) {
                        deleteFile(childFile);
                    } else {
                        childFile.delete();
                    }
                }
            } else {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
