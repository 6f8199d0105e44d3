// Stand-in for the whiteboard relay server (see the class comment below).
package standin;

import com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessage;
import com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessageListRequest;
import com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessageListResponse;
import com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessageListUploadRequest;
import com.gartanix.mars.proto.Main.CmdID;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the whiteboard relay server that remote boards (WhiteboardFragment over Mars) talk
 * to, on 127.0.0.1.
 * <p>
 * Long link (TCP, default 8166): packets of a 20-byte big-endian header (header length, client
 * version, cmd id, seq, body length) and a BoardMessage body. Each whiteboard task (cmd 9, or 10
 * for screen boards) is answered on its seq with an empty body; acks (cmd 10003) are send-only and
 * get no answer. openBoard / joinBoard put the connection into the message's session, leftBoard
 * takes it out, closeBoard also drops the session's history. Every other operation is kept in the
 * session's history, except the passing ones (laser pointer, raw draw / erase motion), and pushed
 * to the session's other connections (cmd 10001, or 10006 for screen boards).
 * <p>
 * Short link (HTTP POST, default 9915): /wb/getwhiteboardlist and /wb/getwhiteboardlistScreen
 * answer a BoardMessageListRequest with the session's history within its time range (list2: canvas
 * size, status and actions, which the client replays; list: the other operations);
 * /wb/uploadwhiteboardlist adds a BoardMessageListUploadRequest's messages to the history.
 */
public final class Relay implements Closeable {
    public static final int LONG_LINK_PORT = 8166;
    public static final int SHORT_LINK_PORT = 9915;
    static final int HEADER_LENGTH = 20;
    /** Actions that the client replays from list2 of the history. */
    static final Set<String> REPLAYED = Set.of("updateCanvasSize", "updateWbStatus", "syncActionData");
    /** Actions that are pushed but not kept. */
    static final Set<String> PASSING = Set.of("laserPen", "draw", "erase");

    private final ServerSocket longLink;
    private final HttpServer shortLink;
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();

    private static final class Session {
        final List<BoardMessage> list = new ArrayList<>();
        final List<BoardMessage> list2 = new ArrayList<>();
        final List<Connection> members = new ArrayList<>();
    }

    private final class Connection {
        final Socket socket;
        final DataOutputStream out;
        String sessionId;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(int cmdId, int seq, byte[] body) {
            try {
                out.writeInt(HEADER_LENGTH);
                out.writeInt(0);
                out.writeInt(cmdId);
                out.writeInt(seq);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Relay(int longLinkPort, int shortLinkPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        longLink = new ServerSocket(longLinkPort, 50, loopback);
        shortLink = HttpServer.create(new InetSocketAddress(loopback, shortLinkPort), 0);
        shortLink.createContext("/wb/getwhiteboardlist", this::history);
        shortLink.createContext("/wb/getwhiteboardlistScreen", this::history);
        shortLink.createContext("/wb/uploadwhiteboardlist", this::upload);
        shortLink.start();
        daemon(this::accept, "relay-accept");
    }

    /**
     * Starts the relay on 127.0.0.1 with the given long-link (TCP) and short-link (HTTP) ports.
     */
    public static Relay start(int longLinkPort, int shortLinkPort) throws IOException {
        return new Relay(longLinkPort, shortLinkPort);
    }

    @Override
    public void close() {
        shortLink.stop(0);
        try {
            longLink.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Connection connection : connections) {
                connection.close();
            }
        }
    }

    private static void daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!longLink.isClosed()) {
            try {
                Connection connection = new Connection(longLink.accept());
                synchronized (this) {
                    connections.add(connection);
                }
                daemon(() -> serve(connection), "relay-link");
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Connection connection) {
        try {
            DataInputStream in = new DataInputStream(connection.socket.getInputStream());
            while (true) {
                int headerLength = in.readInt();
                in.readInt();
                int cmdId = in.readInt();
                int seq = in.readInt();
                int bodyLength = in.readInt();
                if (headerLength < HEADER_LENGTH || bodyLength < 0) {
                    break;
                }
                in.skipNBytes(headerLength - HEADER_LENGTH);
                byte[] body = new byte[bodyLength];
                in.readFully(body);
                if (cmdId == CmdID.CMD_ID_WHITEBOARD_VALUE_VALUE || cmdId == CmdID.CMD_ID_WHITEBOARD_SCREEN_VALUE_VALUE) {
                    operate(connection, cmdId, BoardMessage.parseFrom(body));
                    connection.write(cmdId, seq, new byte[0]);
                }
            }
        } catch (IOException ignored) {
        }
        synchronized (this) {
            leave(connection);
            connections.remove(connection);
        }
        connection.close();
    }

    private Session session(String sessionId) {
        return sessions.computeIfAbsent(sessionId, id -> new Session());
    }

    private void leave(Connection connection) {
        Session session = connection.sessionId == null ? null : sessions.get(connection.sessionId);
        if (session != null) {
            session.members.remove(connection);
        }
        connection.sessionId = null;
    }

    private void operate(Connection connection, int cmdId, BoardMessage message) {
        String action = message.getAction();
        List<Connection> others;
        synchronized (this) {
            if (!message.getSessionId().equals(connection.sessionId)) {
                leave(connection);
                connection.sessionId = message.getSessionId();
                session(connection.sessionId).members.add(connection);
            }
            Session session = session(connection.sessionId);
            if (action.equals("openBoard") || action.equals("joinBoard")) {
                return;
            }
            if (action.equals("leftBoard")) {
                leave(connection);
                return;
            }
            if (action.equals("closeBoard")) {
                session.list.clear();
                session.list2.clear();
                leave(connection);
            } else if (REPLAYED.contains(action)) {
                session.list2.add(message);
            } else if (!PASSING.contains(action)) {
                session.list.add(message);
            }
            others = new ArrayList<>(session.members);
            others.remove(connection);
        }
        int pushCmd = cmdId == CmdID.CMD_ID_WHITEBOARD_SCREEN_VALUE_VALUE
                ? CmdID.CMD_ID_PUSH_MESSAGE_SCREEN_VALUE : CmdID.CMD_ID_PUSH_MESSAGE_VALUE;
        byte[] body = message.toByteArray();
        for (Connection other : others) {
            other.write(pushCmd, 0, body);
        }
    }

    private void history(HttpExchange exchange) throws IOException {
        BoardMessageListRequest request = BoardMessageListRequest.parseFrom(read(exchange));
        long start = request.getStartTimestamp();
        long end = request.getEndTimestamp();
        List<BoardMessage> list = new ArrayList<>();
        List<BoardMessage> list2 = new ArrayList<>();
        synchronized (this) {
            Session session = sessions.get(request.getSessionId());
            if (session != null) {
                for (BoardMessage message : session.list) {
                    if (inRange(message, start, end)) {
                        list.add(message);
                    }
                }
                for (BoardMessage message : session.list2) {
                    if (inRange(message, start, end)) {
                        list2.add(message);
                    }
                }
            }
        }
        StandIns.send(exchange, 200, "application/octet-stream",
                BoardMessageListResponse.newBuilder().addAllList(list).addAllList2(list2).build().toByteArray());
    }

    /**
     * A bound of 0 is no bound; the start is exclusive, since it is the newest time the client has.
     */
    static boolean inRange(BoardMessage message, long start, long end) {
        return (start == 0 || message.getTimestamp() > start) && (end == 0 || message.getTimestamp() <= end);
    }

    private void upload(HttpExchange exchange) throws IOException {
        BoardMessageListUploadRequest request = BoardMessageListUploadRequest.parseFrom(read(exchange));
        synchronized (this) {
            Session session = session(request.getSessionId());
            for (BoardMessage message : request.getListList()) {
                (REPLAYED.contains(message.getAction()) ? session.list2 : session.list).add(message);
            }
        }
        StandIns.send(exchange, 200, "application/octet-stream", new byte[0]);
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }
}
