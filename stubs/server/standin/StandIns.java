/*
 * The stand-in servers, one small program on 127.0.0.1 for runs and tests (the real servers can't
 * be had here). It serves each endpoint group over the JDK's HTTP server on one port (default
 * 18080) and starts the Mars relay (standin.Relay) on its own ports. Point the app at it with the
 * system property whiteboard.server=http://127.0.0.1:PORT (com.gartanix.Defines).
 * Run: java -cp <test classes> standin.StandIns [port] [data dir]
 * Files served and received live under the data dir (default target/standin).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class StandIns {
    public final HttpServer http;
    public final File dataDir;

    private StandIns(HttpServer http, File dataDir) {
        this.http = http;
        this.dataDir = dataDir;
    }

    /** Starts the HTTP endpoints on 127.0.0.1:port (0 picks a free port). */
    public static StandIns start(int port, File dataDir) throws IOException {
        StandIns s = new StandIns(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), dataDir);
        // one line per endpoint group
        UpdateServer.register(s);
        LogUpload.register(s);
        RestStandIn.register(s);
        AiStandIn.register(s);
        OssStandIn.register(s);
        ShareStandIn.register(s);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        return s;
    }

    private static String ensured;

    /**
     * For tests and runs in one process: makes sure this process's stand-ins answer at
     * whiteboard.server, starting them on its port, or on a free one where it is unset or taken
     * (by another program, whose answers can't be relied on), and gives their base.
     */
    public static synchronized String ensure() throws IOException {
        String base = System.getProperty("whiteboard.server");
        if (base == null || !base.equals(ensured)) {
            int port = base == null ? 0 : Math.max(0, URI.create(base).getPort());
            File dir = Files.createTempDirectory("standin").toFile();
            StandIns s;
            try {
                s = start(port, dir);
            } catch (BindException taken) {
                s = start(0, dir);
            }
            ensured = s.base();
            System.setProperty("whiteboard.server", ensured);
        }
        return ensured;
    }

    /** The value for whiteboard.server, e.g. http://127.0.0.1:18080. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataDir = new File(args.length > 1 ? args[1] : "target/standin");
        UpdateServer.seedOcrModel(dataDir);
        StandIns s = start(port, dataDir);
        System.out.println("stand-ins on " + s.base() + ", data in " + dataDir.getAbsolutePath());
        Relay.start(Relay.LONG_LINK_PORT, Relay.SHORT_LINK_PORT);
        System.out.println("Mars relay on 127.0.0.1:" + Relay.LONG_LINK_PORT + " and :" + Relay.SHORT_LINK_PORT);
    }
}
