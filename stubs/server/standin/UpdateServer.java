/*
 * Stand-in for the update server: GET /restapi/checkNew?app=NAME answers the newest version
 * published for NAME, and /files/... serves its file. A version is published as the one file in
 * <data dir>/update/NAME/<versionName>/; the answer names that file with its real size and MD5.
 * An app with nothing published gets 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static final String OCR_APP = "ViiWhiteBoardOcr";

    static void register(StandIns s) {
        File root = new File(s.dataDir, "update");
        s.http.createContext("/restapi/checkNew", ex -> checkNew(ex, root));
        s.http.createContext("/files/", ex -> {
            File file = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath().substring(7), "UTF-8"));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                StandIns.send(ex, 404, "text/plain", new byte[0]);
            } else {
                StandIns.send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        });
    }

    private static void checkNew(HttpExchange ex, File root) throws IOException {
        String app = Forms.query(ex).getOrDefault("app", "");
        File newest = null;
        File[] versions = app.isEmpty() ? null : new File(root, app).listFiles(File::isDirectory);
        for (File v : versions == null ? new File[0] : versions) {
            File[] files = v.listFiles(File::isFile);
            if (files != null && files.length > 0 && (newest == null || compareVersion(v.getName(), newest.getName()) > 0)) {
                newest = v;
            }
        }
        if (newest == null) {
            Forms.json(ex, 404, "{}");
            return;
        }
        File file = newest.listFiles(File::isFile)[0];
        String url = Forms.base(ex) + "/files/" + enc(app) + "/"
                + enc(newest.getName()) + "/" + enc(file.getName());
        String json = "{\"versionName\":\"" + newest.getName() + "\",\"fileName\":\"" + file.getName()
                + "\",\"md5\":\"" + Forms.md5(Files.readAllBytes(file.toPath())) + "\",\"fileSize\":" + file.length()
                + ",\"desc\":\"\",\"urls\":[\"" + url + "\"],\"patchUrls\":[]}";
        Forms.json(ex, 200, json);
    }

    /** Compares the numbers in two version names in order, e.g. 1.2.0(20270101) > 1.1.5(20260901). */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    /**
     * Publishes an OCR model version for the app's recognizers, unless one is published: a zip of
     * the model files the OCR native stand-in loads (ocr.param, ocr.bin), naming the version.
     */
    public static File seedOcrModel(File dataDir) throws IOException {
        File dir = new File(dataDir, "update/" + OCR_APP);
        File[] published = dir.listFiles();
        if (published != null && published.length > 0) {
            return null;
        }
        return publishOcrModel(dataDir, "1.0.0(20260901)");
    }

    public static File publishOcrModel(File dataDir, String versionName) throws IOException {
        File zip = new File(dataDir, "update/" + OCR_APP + "/" + versionName + "/" + OCR_APP + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"ocr.param", "ocr.bin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("stand-in OCR model " + versionName + " " + name + "\n").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
