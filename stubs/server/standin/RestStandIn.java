/*
 * Stand-in for the whiteboard REST API (restapi/v1/lac/..., the paths of WhiteboardApiService):
 * the background pictures (drawn once into <data dir>/rest/bg), custom backgrounds per mzNumber
 * (upload, list, delete), picture upload signed with appKey = MD5(appCode + timestamp + secret), and
 * the daily AI picture quota per device: addAICreatePicCount counts each use, and
 * isAICreatePicOverload answers true once a device has used aiDailyLimit pictures that day. Stored
 * and drawn pictures are served under /restapi/v1/files/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class RestStandIn {
    private static final String API = "/restapi/v1/lac/";
    private static final String FILES = "/restapi/v1/files/";
    /** The secret of each app code the service knows (the app's placeholders). */
    private static final Map<String, String> APP_SECRETS = Map.of(
            "YOUR_APP_CODE", "YOUR_APP_SECRET", "whiteboard", "YOUR_UPLOAD_SECRET");
    private static final String[][] BACKGROUNDS = {
            {"Dawn", "#FFE0B2", "#FF8A65"}, {"Sea", "#B3E5FC", "#0277BD"}, {"Meadow", "#DCEDC8", "#558B2F"}};

    /** The AI pictures a device may make per day. */
    public static volatile int aiDailyLimit = 20;

    private final File root;
    private final Map<String, List<String[]>> customs = new ConcurrentHashMap<>();
    private final Map<String, Integer> aiCounts = new ConcurrentHashMap<>();

    private RestStandIn(File root) {
        this.root = root;
    }

    static void register(StandIns s) throws IOException {
        RestStandIn rest = new RestStandIn(new File(s.dataDir, "rest"));
        rest.drawBackgrounds();
        s.http.createContext(API, rest::handle);
        s.http.createContext(FILES, ex -> {
            File file = new File(rest.root, ex.getRequestURI().getPath().substring(FILES.length()));
            boolean inside = file.getCanonicalPath().startsWith(rest.root.getCanonicalPath() + File.separator);
            if (!inside || !file.isFile()) {
                StandIns.send(ex, 404, "text/plain", new byte[0]);
            } else {
                StandIns.send(ex, 200, file.getName().endsWith(".png") ? "image/png" : "image/jpeg",
                        Files.readAllBytes(file.toPath()));
            }
        });
    }

    private void handle(HttpExchange ex) throws IOException {
        String base = Forms.base(ex) + FILES;
        switch (ex.getRequestURI().getPath().substring(API.length())) {
            case "whiteboardBGs": {
                StringBuilder list = new StringBuilder();
                for (int i = 0; i < BACKGROUNDS.length; i++) {
                    File f = new File(root, "bg/bg" + i + ".png");
                    list.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"name\":\"")
                            .append(BACKGROUNDS[i][0]).append("\",\"originalUrl\":\"").append(base).append("bg/bg")
                            .append(i).append(".png\",\"previewUrl\":\"").append(base).append("bg/bg").append(i)
                            .append(".png\",\"filesizeOriginal\":").append(f.length()).append(",\"filesizePreview\":")
                            .append(f.length()).append(",\"createdAt\":").append(f.lastModified()).append('}');
                }
                ok(ex, "[" + list + "]");
                break;
            }
            case "getCustomWhiteboardBGs": {
                String mz = Forms.query(ex).getOrDefault("mzNumber", "");
                StringBuilder list = new StringBuilder();
                for (String[] c : customs.getOrDefault(mz, List.of())) {
                    list.append(list.length() == 0 ? "" : ",").append(custom(c, mz, base));
                }
                ok(ex, "{\"data\":[" + list + "]}");
                break;
            }
            case "uploadCustomWhiteboardBG": {
                Map<String, Forms.Part> parts = Forms.multipart(ex);
                Forms.Part file = parts.get("file");
                String mz = parts.containsKey("mzNumber") ? parts.get("mzNumber").text() : "";
                if (file == null || file.data.length == 0 || mz.isEmpty()) {
                    fail(ex, "缺少文件或 mzNumber");
                    return;
                }
                String[] c = {UUID.randomUUID().toString(), store("custom", file)};
                customs.computeIfAbsent(mz, k -> new ArrayList<>()).add(c);
                ok(ex, "{\"id\":\"" + c[0] + "\",\"url\":\"" + base + c[1] + "\"}");
                break;
            }
            case "delCustomWhiteboardBG": {
                StringBuilder results = new StringBuilder();
                for (String id : Forms.query(ex).getOrDefault("ids", "").split(",")) {
                    boolean removed = false;
                    for (List<String[]> list : customs.values()) {
                        removed |= list.removeIf(c -> c[0].equals(id) && new File(root, c[1]).delete());
                    }
                    results.append(results.length() == 0 ? "" : ",")
                            .append("{\"id\":\"").append(id).append("\",\"result\":").append(removed).append('}');
                }
                ok(ex, "[" + results + "]");
                break;
            }
            case "uploadWhiteboardPic": {
                Map<String, Forms.Part> parts = Forms.multipart(ex);
                Forms.Part file = parts.get("file");
                if (!signed(text(parts, "appCode"), text(parts, "timestamp"), text(parts, "appKey"))) {
                    fail(ex, "appKey 校验失败");
                } else if (file == null || file.data.length == 0) {
                    fail(ex, "缺少文件");
                } else {
                    String path = store("pic", file);
                    ok(ex, "{\"id\":\"" + path.substring(4, path.lastIndexOf('.')) + "\",\"url\":\"" + base + path + "\"}");
                }
                break;
            }
            case "isAICreatePicOverload":
            case "addAICreatePicCount": {
                Map<String, String> form = Forms.form(ex);
                String device = form.getOrDefault("deviceID", "");
                if (!signed(form.get("appCode"), form.get("timestamp"), form.get("appKey")) || device.isEmpty()) {
                    fail(ex, "appKey 校验失败");
                    return;
                }
                String key = device + "/" + LocalDate.now();
                if (ex.getRequestURI().getPath().endsWith("addAICreatePicCount")) {
                    ok(ex, "{\"count\":" + aiCounts.merge(key, 1, Integer::sum) + "}");
                } else {
                    ok(ex, "{\"isOverload\":" + (aiCounts.getOrDefault(key, 0) >= aiDailyLimit) + "}");
                }
                break;
            }
            default:
                StandIns.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private static String custom(String[] c, String mz, String base) {
        return "{\"id\":\"" + c[0] + "\",\"mzNumber\":\"" + mz + "\",\"url\":\"" + base + c[1] + "\"}";
    }

    private static String text(Map<String, Forms.Part> parts, String name) {
        return parts.containsKey(name) ? parts.get(name).text() : null;
    }

    private static boolean signed(String appCode, String timestamp, String appKey) {
        String secret = appCode == null ? null : APP_SECRETS.get(appCode);
        return secret != null && timestamp != null && Forms.md5(appCode + timestamp + secret).equals(appKey);
    }

    /** Keeps an uploaded picture under dir, with its own extension; returns its path under root. */
    private String store(String dir, Forms.Part file) throws IOException {
        String name = file.fileName == null ? "" : file.fileName;
        String ext = name.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
        String path = dir + "/" + UUID.randomUUID() + ext;
        File target = new File(root, path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), file.data);
        return path;
    }

    private void drawBackgrounds() throws IOException {
        new File(root, "bg").mkdirs();
        for (int i = 0; i < BACKGROUNDS.length; i++) {
            File f = new File(root, "bg/bg" + i + ".png");
            if (!f.isFile()) {
                BufferedImage img = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setPaint(new GradientPaint(0, 0, Color.decode(BACKGROUNDS[i][1]), 1920, 1080,
                        Color.decode(BACKGROUNDS[i][2])));
                g.fillRect(0, 0, 1920, 1080);
                g.dispose();
                ImageIO.write(img, "png", f);
            }
        }
    }

    private static void ok(HttpExchange ex, String data) throws IOException {
        Forms.json(ex, 200, "{\"status\":true,\"msg\":\"ok\",\"data\":" + data + "}");
    }

    private static void fail(HttpExchange ex, String message) throws IOException {
        Forms.json(ex, 200, "{\"status\":false,\"msg\":\"" + message + "\",\"data\":null}");
    }
}
