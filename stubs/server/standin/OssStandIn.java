/*
 * Stand-in for the OSS used to share files: GET /oss/token is the STS service (status "200",
 * temporary accessKeyId, accessKeySecret, securityToken and expiration, the bucket and the domain
 * to upload to, which is this server), and the server itself takes the object store's requests
 * from the OSS SDK: PUT /BUCKET/KEY with a token it handed out stores the file under
 * <data dir>/oss/BUCKET/KEY, GET gives it back. The bucket's public address serves the shared
 * files: GET /whiteboard/NAME is the object whiteboard/NAME.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStandIn {
    public static final String BUCKET = "wbshare";

    private final File root;
    /** accessKeyId -> securityToken of each credential handed out. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private OssStandIn(File root) {
        this.root = root;
    }

    static void register(StandIns s) {
        OssStandIn oss = new OssStandIn(new File(s.dataDir, "oss"));
        s.http.createContext("/oss/token", oss::token);
        s.http.createContext("/" + BUCKET + "/", ex -> oss.object(ex, ex.getRequestURI().getPath().substring(BUCKET.length() + 2)));
        s.http.createContext("/whiteboard/", ex -> {
            if ("GET".equals(ex.getRequestMethod())) {
                oss.object(ex, ex.getRequestURI().getPath().substring(1));
            } else {
                StandIns.send(ex, 405, "text/plain", new byte[0]);
            }
        });
    }

    private void token(HttpExchange ex) throws IOException {
        String id = "STS.standin" + UUID.randomUUID().toString().replace("-", "");
        String token = UUID.randomUUID().toString();
        tokens.put(id, token);
        Forms.json(ex, 200, "{\"status\":\"200\",\"accessKeyId\":\"" + id + "\",\"accessKeySecret\":\""
                + UUID.randomUUID() + "\",\"securityToken\":\"" + token + "\",\"expiration\":\""
                + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "\",\"bucket\":\""
                + BUCKET + "\",\"domain\":\"" + Forms.base(ex) + "\"}");
    }

    private void object(HttpExchange ex, String key) throws IOException {
        File file = new File(root, BUCKET + "/" + key);
        if (key.isEmpty() || !file.getCanonicalPath().startsWith(new File(root, BUCKET).getCanonicalPath() + File.separator)) {
            StandIns.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
        if ("PUT".equals(ex.getRequestMethod())) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String id = auth != null && auth.startsWith("OSS ") && auth.indexOf(':') > 4 ? auth.substring(4, auth.indexOf(':')) : "";
            String token = tokens.get(id);
            // A PUT is accepted on the key id and security token alone, and the signature after
            // the colon in Authorization is never checked, unlike OSS, which rejects a request
            // whose signature does not match the access key secret.
            if (token == null || !token.equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
                StandIns.send(ex, 403, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>"
                        + "InvalidAccessKeyId</Code><Message>The OSS Access Key Id you provided does not exist."
                        + "</Message></Error>").getBytes());
                return;
            }
            byte[] data = ex.getRequestBody().readAllBytes();
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
                ex.getResponseHeaders().set("ETag", "\"" + String.format("%032X", new java.math.BigInteger(1, md5)) + "\"");
                ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(md5));
            } catch (Exception e) {
                throw new IOException(e);
            }
            StandIns.send(ex, 200, "application/xml", new byte[0]);
        } else if ("GET".equals(ex.getRequestMethod()) && file.isFile()) {
            // The content type here is guessed from the name (.pdf, else image/png), unlike OSS,
            // which returns the Content-Type stored with the object when it was put.
            StandIns.send(ex, 200, file.getName().endsWith(".pdf") ? "application/pdf" : "image/png",
                    Files.readAllBytes(file.toPath()));
        } else {
            // A missing object gets an empty body here, unlike OSS, which answers with an XML
            // error whose code is NoSuchKey.
            StandIns.send(ex, 404, "application/xml", new byte[0]);
        }
    }
}
