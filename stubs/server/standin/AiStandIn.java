/*
 * Stand-in for the AI services. GET /config answers the image-generation routing config the app
 * asks for (X-Config-Key, X-App-Name, X-Scenario), valid for an hour and signed with the
 * stand-in's own RSA key pair: RSA-PSS SHA-256 over the canonical JSON (keys sorted, no spaces)
 * of every field but "signature"; the app's res/raw/ai_config_public_key.pem is its public key.
 * The config routes to one of three image providers (field `provider`: qwen, doubao, openai, or
 * null for a region without image generation), each computing a picture from the uploaded
 * drawing, in the protocol the app's client speaks:
 *  - DashScope under /api/v1: a vision model that describes the sketch, and image2image
 *    synthesis as an asynchronous task fetched from /api/v1/tasks/ID;
 *  - Doubao: POST /api/v3/images/generations (JSON, answers picture URLs);
 *  - OpenAI-style: POST /v1/images/edits (multipart, answers base64 pictures).
 * The picture: the strokes as outlines, the areas they close filled, on a soft background, in
 * colours taken from the prompt. Pictures are served under /api/results/.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AiStandIn {
    /** The stand-in's signing key (PKCS#8); its public half is the app's ai_config_public_key. */
    private static final String PRIVATE_KEY = ""
            + "MIIEzGZOATYSBeeeisrW3o1YKZBMKJWYFSYfcbKuPaFDLyYMDTG/JKxvrVtPQ0AA1BoA131vPjfi62jpt22c1N8H4us3Ng+B"
            + "jOPpdPMUS0/v9x5AlMcjNoN57uouzwETgo61rSSlbEuqeI8ZsDDQ8yE1ZWmkJGQUQT69PDLU15zZhDRBxVAoE59F0RtZ7lpi"
            + "i0x9jw773vyN42O42WiLayl1+L5POrQ50+e3xvCbBlj/U0ZIIH7HeE2dtGch+r34mSWJlCSngYzUnTGYR1a8UaBDFQ58qUir"
            + "nbQc8nCpgPTqmqT31xpGntLrP8JwE+GM4c9mKhhx9kejrVIPAlywbrgJelkkrtviWV9HQH6xubeFm42Kog20zUcH/P6PvTrq"
            + "qi7F4OtQAfSJEYODtrXZXKQ25Ydh4bvIIlFw3D/jC1f4B/BM4PzIW115TxYpO6Fn8mgYeB/HZRkC3s0LnZvwFcozXrYpfCFj"
            + "nds2rT9NPGX1zgHWUNHFy5j4ylJa0nljICDF5WpyVYWBXvszFkw1MJLN84N/TfGJACd5lzrhN8/1gSITOgVy6KdAwFQTpJ9l"
            + "m/XLFLi9n/jYM4ZCWTttmXlt31GwLHBBaTXJHYK/S8oGSFR2/X+YVCmeNYKuQoaS2GHEipprlWPTfs7lV3LusYgKy08oar++"
            + "17Ej2GDHLYEWFcMfRnA2+UpGdEgtXeLrmMZF/iB9l7lip9G7ddZW2JIzUYr0cDOYPkNIVXP3QTNBhUXtCXKW3X353U25hqi+"
            + "tYgeIo1JckBc7D05/rDBBjQ3Eiq76469yLlSKJKoaZY9U33mgb2awc8fBBbSmqysJy5YSFMESwWw8CKkcgZQ4gPSdPt6BhyS"
            + "gTrKu8jEFput5E5W6fg53N6mLtFJEH+oKrHp+cTafRkscTfb6P/qiErQFnAXfSIOts4/TL4uhQvOZoBVT98Q+nWrksoIxqAY"
            + "hGmoqY5gVf194+Rs5BCG0HZsyIeM+b1PPUZzy9KbZqm1vw42CEGGDPLJzV7rZvCYVTt1njQc2GXilcz82y/V0xUBl/niDi8z"
            + "nFY6SZlcK8ZNldVHPBHQ72AYiL8OU6xlkuEi34nDwkKXlN9Gil45azA+bF7b1CDt0Z0hSGA3ASG0Xc3U+9E6q4wvLL9LdHpj"
            + "xfyNhWHbanhkWI+Hh/zmvDc5ep3bRHaDsImLd7KowX+2ZwH0Laa2UUksij4cKVCeH1XoOVcVcZOTJpXJkNrLhsteaEGPeeg2"
            + "Z7twi6cMOaxENVLXRu8nb6ecJiQBsEkYgd6Q1p6Pqr1AB5RsZP3a05fNczNw69JFWpJ0VKoyi1+wDGfTvMXITco7bvMiHZ17"
            + "XZQG95ZXEbtR6xzwk4/TuP09jx9uesHTXGcrQr63jGwZT96V1CVA6kcTcaUW5FFNxTyhJiFX9Nx0Y/EB83mHUn2dXzuKParS"
            + "x9DHOvJWmBTfU780EAOjIgTJadtpR44Pfj0U/cAKxuAVU18mQIbz8oVmltMNVsJD7KiyzI3yjin7NcS5glJEJaHePO34JHYL"
            + "Kb9EsDYEA2nNpDMDQRzp9r+SyxcJ2FbRw6g9G8BFvazFowK5jSEqMvDGhi7X8IFTFAXUAdvYH57dR7mIOFm01y==";
    private static final Gson GSON = new Gson();
    private static final String SCENARIO = "image-generation";
    private static final String RESULTS = "/api/results/";

    /** The provider the config names: qwen, doubao, openai, or null (no image generation there). */
    public static volatile String provider = "qwen";
    public static volatile String region = "CN";

    private final File root;
    /** The provider keys handed out in configs; the providers take only these. */
    private final Set<String> apiKeys = ConcurrentHashMap.newKeySet();
    /**
     * Task id to picture URL; entries stay for the life of the process, whereas DashScope keeps
     * task results only for a limited time.
     */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    private AiStandIn(File root) {
        this.root = root;
    }

    static void register(StandIns s) {
        AiStandIn ai = new AiStandIn(new File(s.dataDir, "ai"));
        s.http.createContext("/config", ai::config);
        s.http.createContext("/api/v1/services/aigc/multimodal-generation/generation", ai::describe);
        s.http.createContext("/api/v1/services/aigc/image2image/image-synthesis", ai::synthesize);
        s.http.createContext("/api/v1/tasks/", ai::task);
        s.http.createContext("/api/v3/images/generations", ai::doubao);
        s.http.createContext("/v1/images/edits", ai::openAi);
        s.http.createContext(RESULTS, ex -> {
            String name = ex.getRequestURI().getPath().substring(RESULTS.length());
            File file = new File(ai.root, name);
            if (!name.matches("[\\w-]+\\.\\w+") || !file.isFile()) {
                StandIns.send(ex, 404, "text/plain", new byte[0]);
            } else {
                StandIns.send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            }
        });
    }

    private void config(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("X-Config-Key");
        String app = ex.getRequestHeaders().getFirst("X-App-Name");
        if (key == null || key.isBlank() || app == null || app.isBlank()
                || !SCENARIO.equals(ex.getRequestHeaders().getFirst("X-Scenario"))) {
            Forms.json(ex, 401, "{\"message\":\"unknown config key or scenario\"}");
            return;
        }
        JsonObject model = new JsonObject();
        model.addProperty("scenario", SCENARIO);
        String p = provider;
        if (p == null) {
            model.add("model", JsonNull.INSTANCE);
        } else {
            String apiKey = "sk-standin-" + UUID.randomUUID();
            apiKeys.add(apiKey);
            String base = Forms.base(ex);
            model.addProperty("protocol", "http");
            model.addProperty("provider", p);
            model.addProperty("url", base + (p.equals("doubao") ? "/api/v3/images/generations"
                    : p.equals("openai") ? "/v1/images/edits" : "/api/v1/services/aigc/image2image/image-synthesis"));
            model.addProperty("model", p.equals("doubao") ? "seedream-standin" : p.equals("openai")
                    ? "image-edit-standin" : "sketch-to-image-standin");
            model.addProperty("apiKey", apiKey);
        }
        JsonArray models = new JsonArray();
        models.add(model);
        JsonObject config = new JsonObject();
        config.addProperty("appName", app);
        config.addProperty("userRegion", region);
        config.addProperty("expiresAt", System.currentTimeMillis() + 3600_000L);
        config.add("models", models);
        Forms.json(ex, 200, signed(config));
    }

    /** The config as JSON with its "signature" field added. */
    public static String signed(JsonObject config) {
        try {
            byte[] der = Base64.getDecoder().decode(PRIVATE_KEY);
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Signature signer = Signature.getInstance("RSASSA-PSS");
            signer.initSign(key);
            signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            JsonObject copy = config.deepCopy();
            copy.remove("signature");
            signer.update(canonical(copy).getBytes(StandardCharsets.UTF_8));
            copy.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
            return new GsonBuilder().serializeNulls().create().toJson(copy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keys sorted, no whitespace, arrays in order, values as Gson writes them. */
    private static String canonical(JsonElement e) {
        if (e.isJsonObject()) {
            List<String> keys = new ArrayList<>(e.getAsJsonObject().keySet());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String k : keys) {
                out.append(out.length() > 1 ? "," : "").append(GSON.toJson(k)).append(':')
                        .append(canonical(e.getAsJsonObject().get(k)));
            }
            return out.append('}').toString();
        }
        if (e.isJsonArray()) {
            StringBuilder out = new StringBuilder("[");
            for (JsonElement item : e.getAsJsonArray()) {
                out.append(out.length() > 1 ? "," : "").append(canonical(item));
            }
            return out.append(']').toString();
        }
        return e.isJsonNull() ? "null" : GSON.toJson(e);
    }

    /** The vision model: any key; answers a description of the sketch as the prompt. */
    private void describe(HttpExchange ex) throws IOException {
        // Any non-empty bearer token passes here, not only keys handed out by config, while
        // DashScope rejects keys it did not issue.
        if (bearer(ex).isEmpty()) {
            dashScopeError(ex, 401, "InvalidApiKey", "No API-key provided.");
            return;
        }
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String imageUrl = null;
        for (JsonElement part : body.getAsJsonObject("input").getAsJsonArray("messages").get(0)
                .getAsJsonObject().getAsJsonArray("content")) {
            if (part.getAsJsonObject().has("image")) {
                imageUrl = part.getAsJsonObject().get("image").getAsString();
            }
        }
        // fetch goes through java.net.URL, which has no handler for data: URIs, so a base64 image,
        // which DashScope's vision models also take, gets this 400 here.
        BufferedImage sketch = imageUrl == null ? null : fetch(imageUrl);
        if (sketch == null) {
            dashScopeError(ex, 400, "InvalidParameter", "The image can not be read.");
            return;
        }
        JsonObject text = new JsonObject();
        // The text comes from counting ink pixels and closed areas, not from a vision model; a
        // square outline on white, for example, gives "a hand-drawn compact line drawing with 1
        // closed area, ...".
        text.addProperty("text", new Sketch(sketch).describe());
        // usage always claims one input and one output token; DashScope reports the actual counts.
        Forms.json(ex, 200, "{\"request_id\":\"" + UUID.randomUUID() + "\",\"output\":{\"choices\":[{"
                + "\"finish_reason\":\"stop\",\"message\":{\"role\":\"assistant\",\"content\":[" + text
                + "]}}]},\"usage\":{\"input_tokens\":1,\"output_tokens\":1}}");
    }

    /** image2image: paints at once and answers a task that the task endpoint reports done. */
    private void synthesize(HttpExchange ex) throws IOException {
        if (!apiKeys.contains(bearer(ex))) {
            dashScopeError(ex, 401, "InvalidApiKey", "Invalid API-key provided.");
            return;
        }
        JsonObject input = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("input");
        BufferedImage sketch = fetch(input.get("sketch_image_url").getAsString());
        if (sketch == null) {
            dashScopeError(ex, 400, "InvalidParameter", "The sketch image can not be read.");
            return;
        }
        // The picture is painted and saved before answering, so the task is finished at once
        // although the answer says PENDING; DashScope runs the job later and its task endpoint
        // reports PENDING or RUNNING first. The X-DashScope-Async header DashScope requires is not
        // checked.
        String url = Forms.base(ex) + RESULTS + save(paint(sketch, sketch.getWidth(), sketch.getHeight(),
                input.get("prompt").getAsString()), "png");
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, url);
        Forms.json(ex, 200, "{\"request_id\":\"" + UUID.randomUUID() + "\",\"output\":{\"task_id\":\"" + taskId
                + "\",\"task_status\":\"PENDING\"}}");
    }

    private void task(HttpExchange ex) throws IOException {
        String taskId = ex.getRequestURI().getPath().substring("/api/v1/tasks/".length());
        String url = tasks.get(taskId);
        // A wrong key and an unknown id both answer 404 here, and every known task is SUCCEEDED;
        // DashScope answers 401 for a wrong key.
        if (!apiKeys.contains(bearer(ex)) || url == null) {
            dashScopeError(ex, 404, "InvalidParameter", "Task not found.");
            return;
        }
        Forms.json(ex, 200, "{\"request_id\":\"" + UUID.randomUUID() + "\",\"output\":{\"task_id\":\"" + taskId
                + "\",\"task_status\":\"SUCCEEDED\",\"results\":[{\"url\":\"" + url
                + "\"}]},\"usage\":{\"image_count\":1}}");
    }

    private void doubao(HttpExchange ex) throws IOException {
        if (!apiKeys.contains(bearer(ex))) {
            Forms.json(ex, 401, "{\"error\":{\"message\":\"invalid api key\",\"code\":\"AuthenticationError\"}}");
            return;
        }
        JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        BufferedImage sketch = fetch(body.get("image").getAsString());
        int[] size = size(body.get("size").getAsString());
        if (sketch == null || size == null) {
            Forms.json(ex, 400, "{\"error\":{\"message\":\"bad image or size\",\"code\":\"InvalidParameter\"}}");
            return;
        }
        String url = Forms.base(ex) + RESULTS + save(paint(sketch, size[0], size[1],
                body.get("prompt").getAsString()), "png");
        Forms.json(ex, 200, "{\"model\":" + GSON.toJson(body.get("model").getAsString()) + ",\"created\":"
                + System.currentTimeMillis() / 1000 + ",\"data\":[{\"url\":\"" + url + "\",\"size\":\""
                + size[0] + "x" + size[1] + "\"}]}");
    }

    private void openAi(HttpExchange ex) throws IOException {
        if (!apiKeys.contains(bearer(ex))) {
            Forms.json(ex, 401, "{\"error\":{\"message\":\"Incorrect API key provided\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        Map<String, Forms.Part> parts = Forms.multipart(ex);
        // Only the field image[] is read, and a repeated one keeps its last part; OpenAI's
        // endpoint also takes a single image field, and several image[] parts for some models.
        Forms.Part image = parts.get("image[]");
        BufferedImage sketch = image == null ? null : ImageIO.read(new ByteArrayInputStream(image.data));
        // size is required here and may be any WxH with sides 16..4096; OpenAI makes size optional
        // and allows only a few fixed sizes per model.
        int[] size = parts.containsKey("size") ? size(parts.get("size").text()) : null;
        if (sketch == null || size == null) {
            Forms.json(ex, 400, "{\"error\":{\"message\":\"bad image or size\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        // A missing prompt becomes empty here, where OpenAI requires one.
        String prompt = parts.containsKey("prompt") ? parts.get("prompt").text() : "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The answer is always JPEG here; OpenAI's b64_json defaults to PNG.
        ImageIO.write(paint(sketch, size[0], size[1], prompt), "jpeg", out);
        Forms.json(ex, 200, "{\"created\":" + System.currentTimeMillis() / 1000 + ",\"data\":[{\"b64_json\":\""
                + Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}]}");
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    private static void dashScopeError(HttpExchange ex, int status, String code, String message) throws IOException {
        Forms.json(ex, status, "{\"request_id\":\"" + UUID.randomUUID() + "\",\"code\":\"" + code
                + "\",\"message\":\"" + message + "\"}");
    }

    /** "WxH" within 16..4096 a side, or null. */
    private static int[] size(String value) {
        String[] wh = value.split("x");
        try {
            int w = Integer.parseInt(wh[0].trim()), h = Integer.parseInt(wh[1].trim());
            return w >= 16 && h >= 16 && w <= 4096 && h <= 4096 ? new int[]{w, h} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private String save(BufferedImage picture, String format) throws IOException {
        root.mkdirs();
        String name = UUID.randomUUID() + "." + format;
        ImageIO.write(picture, format, new File(root, name));
        return name;
    }

    /** The picture for a sketch, fitted into width x height. */
    static BufferedImage paint(BufferedImage source, int width, int height, String prompt) {
        BufferedImage fitted = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = fitted.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min(width / (double) source.getWidth(), height / (double) source.getHeight());
        int w = (int) Math.round(source.getWidth() * scale), h = (int) Math.round(source.getHeight() * scale);
        g.drawImage(source, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        Sketch sketch = new Sketch(fitted);
        // Real providers draw with a generative model; here the same sketch, size and prompt
        // always give the same picture, its hue being the prompt's hashCode low 16 bits over
        // 65536, so in [0, 1).
        float hue = (prompt.hashCode() & 0xffff) / 65536f;
        int line = Color.HSBtoRGB(hue, 0.8f, 0.35f);
        for (int y = 0; y < height; y++) {
            int sky = Color.HSBtoRGB(hue + 0.5f, 0.1f + 0.25f * y / height, 1f - 0.1f * y / height);
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                fitted.setRGB(x, y, sketch.ink[i] ? line : sketch.outside[i] ? sky
                        : Color.HSBtoRGB(hue, 0.55f, 0.8f + 0.2f * x / width));
            }
        }
        return fitted;
    }

    /** A drawing read as ink (dark pixels) and the outside reachable from the border without ink. */
    static final class Sketch {
        final int width;
        final int height;
        final boolean[] ink;
        final boolean[] outside;

        Sketch(BufferedImage image) {
            width = image.getWidth();
            height = image.getHeight();
            ink = new boolean[width * height];
            outside = new boolean[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = image.getRGB(x, y);
                    int alpha = rgb >>> 24;
                    int lum = ((rgb >> 16 & 255) * 3 + (rgb >> 8 & 255) * 6 + (rgb & 255)) / 10;
                    ink[y * width + x] = alpha > 128 && lum < 160;
                }
            }
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            for (int x = 0; x < width; x++) {
                visit(x, 0, queue);
                visit(x, height - 1, queue);
            }
            for (int y = 0; y < height; y++) {
                visit(0, y, queue);
                visit(width - 1, y, queue);
            }
            while (!queue.isEmpty()) {
                int i = queue.poll(), x = i % width, y = i / width;
                visit(x + 1, y, queue);
                visit(x - 1, y, queue);
                visit(x, y + 1, queue);
                visit(x, y - 1, queue);
            }
        }

        private void visit(int x, int y, ArrayDeque<Integer> queue) {
            int i = y * width + x;
            if (x >= 0 && y >= 0 && x < width && y < height && !ink[i] && !outside[i]) {
                outside[i] = true;
                queue.add(i);
            }
        }

        /** Counts the closed areas and the ink, and tells the drawing's shape in words. */
        String describe() {
            boolean[] seen = outside.clone();
            int areas = 0, inked = 0, minX = width, minY = height, maxX = -1, maxY = -1;
            for (int i = 0; i < ink.length; i++) {
                if (ink[i]) {
                    inked++;
                    minX = Math.min(minX, i % width);
                    maxX = Math.max(maxX, i % width);
                    minY = Math.min(minY, i / width);
                    maxY = Math.max(maxY, i / width);
                } else if (!seen[i]) {
                    areas++;
                    ArrayDeque<Integer> queue = new ArrayDeque<>();
                    seen[i] = true;
                    queue.add(i);
                    while (!queue.isEmpty()) {
                        int j = queue.poll(), x = j % width, y = j / width;
                        int[][] next = {{x + 1, y}, {x - 1, y}, {x, y + 1}, {x, y - 1}};
                        for (int[] n : next) {
                            int k = n[1] * width + n[0];
                            if (n[0] >= 0 && n[1] >= 0 && n[0] < width && n[1] < height && !ink[k] && !seen[k]) {
                                seen[k] = true;
                                queue.add(k);
                            }
                        }
                    }
                }
            }
            double aspect = maxX < 0 ? 1 : (maxX - minX + 1) / (double) (maxY - minY + 1);
            return "a hand-drawn " + (aspect > 1.3 ? "wide" : aspect < 0.77 ? "tall" : "compact")
                    + " line drawing with " + areas + " closed area" + (areas == 1 ? "" : "s") + ", "
                    + (100 * inked / Math.max(1, ink.length)) + "% ink, flat colours";
        }
    }
}
