/*
 * Stand-in for the log upload endpoint: POST /logan-web/logan/upload.json takes one day's log file
 * as the body, with fileDate, appId and deviceId as headers, and stores it as
 * <data dir>/logs/<appId>/<deviceId>/<fileDate>.log (a later upload of that day replaces it).
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class LogUpload {

    static void register(StandIns s) {
        File root = new File(s.dataDir, "logs");
        s.http.createContext("/logan-web/logan/upload.json", ex -> {
            String date = ex.getRequestHeaders().getFirst("fileDate");
            if (!"POST".equals(ex.getRequestMethod()) || date == null || date.isEmpty()) {
                StandIns.send(ex, 400, "application/json", "{\"code\":400}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(root, name(ex.getRequestHeaders().getFirst("appId")) + "/"
                    + name(ex.getRequestHeaders().getFirst("deviceId")) + "/" + name(date) + ".log");
            file.getParentFile().mkdirs();
            try (InputStream in = ex.getRequestBody()) {
                Files.write(file.toPath(), in.readAllBytes());
            }
            StandIns.send(ex, 200, "application/json", "{\"code\":200,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        });
    }

    /** A header value as one safe path segment. */
    private static String name(String value) {
        String s = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() || s.startsWith(".") ? "_" + s : s;
    }
}
