/*
 * Stand-in for the share short-code service: GET /whiteBoard/getCode?myurls=URL,URL,... keeps the
 * list of uploaded files under a new short code and answers {"shortCode":CODE}; the link in the QR
 * code, GET /whiteBoard/preview2?shortCode=CODE&type=1|2, resolves the code to a page that links
 * each file (pictures shown, a PDF linked).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareStandIn {
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    static void register(StandIns s) {
        ShareStandIn share = new ShareStandIn();
        s.http.createContext("/whiteBoard/getCode", share::getCode);
        s.http.createContext("/whiteBoard/preview2", share::preview);
    }

    private void getCode(HttpExchange ex) throws IOException {
        String urls = Forms.query(ex).getOrDefault("myurls", "");
        if (urls.isBlank()) {
            Forms.json(ex, 400, "{\"message\":\"myurls is empty\"}");
            return;
        }
        StringBuilder code = new StringBuilder();
        do {
            code.setLength(0);
            for (int i = 0; i < 8; i++) {
                code.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
        } while (codes.putIfAbsent(code.toString(), urls.split(",")) != null);
        Forms.json(ex, 200, "{\"shortCode\":\"" + code + "\"}");
    }

    private void preview(HttpExchange ex) throws IOException {
        Map<String, String> query = Forms.query(ex);
        String[] urls = codes.get(query.getOrDefault("shortCode", ""));
        if (urls == null) {
            StandIns.send(ex, 404, "text/html; charset=utf-8", "<p>Unknown code</p>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body>\n");
        for (String url : urls) {
            String href = url.replace("&", "&amp;").replace("\"", "&quot;");
            page.append("<a href=\"").append(href).append("\">")
                    .append("2".equals(query.get("type")) ? "PDF" : "<img src=\"" + href + "\" width=\"100%\">")
                    .append("</a>\n");
        }
        StandIns.send(ex, 200, "text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
