// Stand-in for Tencent Mars STN, which no registry serves (see the class comment below).
package com.tencent.mars.stn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Tencent Mars STN (not served by a registry): the transport in plain Java.
 * <p>
 * Tasks run in start order on one worker thread: req2Buf, then the long link or the short link,
 * then buf2Resp and onTaskEnd. The long link is one TCP connection; every packet, both ways, is a
 * 20-byte big-endian header (header length, client version, cmd id, seq, body length) and the
 * body. A task is sent with its task id as seq and is answered by the packet with the same seq;
 * a send-only task ends once written. A packet whose seq no task waits for is a push (onPush).
 * The short link is an HTTP POST of the buffer to http://host:shortLinkPort + cgi.
 * The long link's state goes to reportConnectInfo (CONNECTING, CONNECTED, FAILED); while a
 * connection is wanted, a failed or lost link is dialled again after {@link #REDIAL_DELAY_MS}.
 */
public class StnLogic {
    /**
     * Mars STN defines this as 0, the value buf2Resp returns on success. Here it is -1, and
     * respond counts only 0 as success, so a buf2Resp that returns this constant ends the task
     * with ERR_SERVER.
     */
    public static final int RESP_FAIL_HANDLE_NORMAL = -1;
    public static final int ECHECK_NEVER = 2;

    /** errType of onTaskEnd. */
    public static final int ERR_OK = 0;
    public static final int ERR_LOCAL = 1;
    public static final int ERR_NETWORK = 2;
    public static final int ERR_HTTP = 3;
    public static final int ERR_SERVER = 4;
    public static final int ERR_TIMEOUT = 5;

    /** Long-link status of reportConnectInfo. */
    public static final int FAILED = 1;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    public static final int SHORT_LINK = 1;
    public static final int HEADER_LENGTH = 20;
    static final int DEFAULT_TIMEOUT_MS = 15000;
    static final int REDIAL_DELAY_MS = 2000;

    public static class Task {
        private static final AtomicInteger NEXT_ID = new AtomicInteger();

        public int taskID = NEXT_ID.incrementAndGet();
        public int cmdID;
        public String cgi;
        public ArrayList<String> shortLinkHostList;
        /** 1 short link, 2 long link, 3 either (long). */
        public int channelSelect = 3;
        public boolean sendOnly;
        /**
         * limitFlow, limitFrequency and serverProcessCost are never read here, so no flow or
         * frequency limit applies. Mars STN does use them.
         */
        public boolean limitFlow = true;
        public boolean limitFrequency = true;
        /** The caller retries by itself: this stand-in sends each task once. */
        public int retryCount = -1;
        public int serverProcessCost = -1;
        /** Milliseconds for the whole task; not above 0 means {@link #DEFAULT_TIMEOUT_MS}. */
        public int totalTimeout = -1;
        public Object userContext;
    }

    public static class CgiProfile {
        public long taskStartTime;
        public long taskEndTime;
    }

    public interface ICallBack {
        /**
         * This is never called here, so tasks go out with no auth check. Mars STN calls
         * makesureAuthed before tasks that need authentication.
         */
        boolean makesureAuthed(String host);

        String[] onNewDns(String host);

        void onPush(int cmdId, int taskID, byte[] data);

        boolean req2Buf(int taskID, Object userContext, ByteArrayOutputStream reqBuffer, int[] errCode, int channelSelect, String host);

        int buf2Resp(int taskID, Object userContext, byte[] respBuffer, int[] errCode, int channelSelect);

        int onTaskEnd(int taskID, Object userContext, int errType, int errCode, CgiProfile profile);

        /**
         * This is never called here. Mars STN reports the bytes it sends and receives through it.
         */
        void trafficData(int send, int recv);

        void reportConnectInfo(int status, int longlinkstatus);

        /**
         * Neither identify callback is ever called here, so dial reports a new long link as
         * CONNECTED with no identify exchange. Mars STN asks for the identify buffer once a long
         * link connects.
         */
        int getLongLinkIdentifyCheckBuffer(ByteArrayOutputStream identifyReqBuf, ByteArrayOutputStream hashCodeBuffer, int[] flag);

        boolean onLongLinkIdentifyResp(byte[] buffer, byte[] hashCodeBuffer);

        void requestDoSync();

        String[] requestNetCheckShortLinkHosts();

        boolean isLogoned();

        void reportTaskProfile(String taskString);
    }

    private static volatile ICallBack callBack;
    private static volatile String longLinkHost;
    private static volatile int[] longLinkPorts = new int[0];
    private static volatile int shortLinkPort;
    private static volatile int clientVersion;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor(daemon("stn-worker"));
    private static final ExecutorService shortLinks = Executors.newCachedThreadPool(daemon("stn-shortlink"));
    /** Dials and redials, one at a time. */
    private static final ScheduledExecutorService dialer = Executors.newSingleThreadScheduledExecutor(daemon("stn-dialer"));
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("stn-timer"));

    private static final Object lock = new Object();
    /** Bumped by reset, so that work of an older generation reports nothing. */
    private static int generation;
    private static boolean wanted;
    /** The generation whose redial is waiting, or -1. */
    private static int redialGeneration = -1;
    private static LongLink link;
    private static final Map<Integer, Task> waiting = new ConcurrentHashMap<>();

    public static void setCallBack(ICallBack callBack) {
        StnLogic.callBack = callBack;
    }

    public static void setLonglinkSvrAddr(String host, int[] ports) {
        longLinkHost = host;
        longLinkPorts = ports.clone();
    }

    public static void setShortlinkSvrAddr(int port) {
        shortLinkPort = port;
    }

    public static void setClientVersion(int version) {
        clientVersion = version;
    }

    public static void startTask(Task task) {
        final int gen;
        synchronized (lock) {
            gen = generation;
        }
        worker.execute(() -> runTask(task, gen));
    }

    public static void makesureLongLinkConnected() {
        final int gen;
        synchronized (lock) {
            wanted = true;
            gen = generation;
        }
        dialer.execute(() -> dial(gen));
    }

    /**
     * Closes the long link and forgets every waiting task, with no callback for them.
     */
    public static void reset() {
        LongLink old;
        synchronized (lock) {
            generation++;
            wanted = false;
            old = link;
            link = null;
        }
        waiting.clear();
        if (old != null) {
            old.close();
        }
    }

    private static boolean isCurrent(int gen) {
        synchronized (lock) {
            return gen == generation;
        }
    }

    private static void runTask(Task task, int gen) {
        ICallBack cb = callBack;
        if (cb == null || !isCurrent(gen)) {
            return;
        }
        CgiProfile profile = new CgiProfile();
        profile.taskStartTime = System.currentTimeMillis();
        boolean shortLink = task.channelSelect == SHORT_LINK;
        String host = shortLink && task.shortLinkHostList != null && !task.shortLinkHostList.isEmpty()
                ? task.shortLinkHostList.get(0) : longLinkHost;
        ByteArrayOutputStream req = new ByteArrayOutputStream();
        int[] errCode = new int[1];
        if (!cb.req2Buf(task.taskID, task.userContext, req, errCode, task.channelSelect, host)) {
            end(task, gen, ERR_LOCAL, errCode[0], profile);
            return;
        }
        byte[] body = req.toByteArray();
        if (shortLink) {
            shortLinks.execute(() -> post(task, gen, host, body, profile));
        } else {
            send(task, gen, body, profile);
        }
    }

    private static int timeoutOf(Task task) {
        return task.totalTimeout > 0 ? task.totalTimeout : DEFAULT_TIMEOUT_MS;
    }

    private static void send(Task task, int gen, byte[] body, CgiProfile profile) {
        LongLink current;
        try {
            Future<LongLink> dialled = dialer.submit(() -> dial(gen));
            current = dialled.get(timeoutOf(task), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            current = null;
        }
        if (current == null) {
            end(task, gen, ERR_NETWORK, -1, profile);
            return;
        }
        if (!task.sendOnly) {
            waiting.put(task.taskID, task);
        }
        try {
            current.write(task.cmdID, task.taskID, body);
        } catch (IOException e) {
            waiting.remove(task.taskID);
            lost(current, gen);
            end(task, gen, ERR_NETWORK, -1, profile);
            return;
        }
        if (task.sendOnly) {
            end(task, gen, ERR_OK, 0, profile);
            return;
        }
        timer.schedule(() -> {
            if (waiting.remove(task.taskID, task)) {
                end(task, gen, ERR_TIMEOUT, -1, profile);
            }
        }, timeoutOf(task), TimeUnit.MILLISECONDS);
    }

    private static void post(Task task, int gen, String host, byte[] body, CgiProfile profile) {
        int timeout = timeoutOf(task);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + ":" + shortLinkPort + task.cgi).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                end(task, gen, ERR_HTTP, code, profile);
                return;
            }
            byte[] resp;
            try (InputStream in = conn.getInputStream()) {
                resp = in.readAllBytes();
            }
            respond(task, gen, resp, profile);
        } catch (IOException e) {
            end(task, gen, ERR_NETWORK, -1, profile);
        }
    }

    private static void respond(Task task, int gen, byte[] body, CgiProfile profile) {
        ICallBack cb = callBack;
        if (cb == null || !isCurrent(gen)) {
            return;
        }
        int[] errCode = new int[1];
        int ret = cb.buf2Resp(task.taskID, task.userContext, body, errCode, task.channelSelect);
        if (ret == 0) {
            end(task, gen, ERR_OK, 0, profile);
        } else {
            end(task, gen, ERR_SERVER, ret, profile);
        }
    }

    private static void end(Task task, int gen, int errType, int errCode, CgiProfile profile) {
        ICallBack cb = callBack;
        if (cb == null || !isCurrent(gen)) {
            return;
        }
        profile.taskEndTime = System.currentTimeMillis();
        cb.onTaskEnd(task.taskID, task.userContext, errType, errCode, profile);
    }

    private static void report(int gen, int status) {
        ICallBack cb = callBack;
        if (cb != null && isCurrent(gen)) {
            cb.reportConnectInfo(status, status);
        }
    }

    /**
     * Runs on the dialer thread. Gives the open link, or opens one on the first port that
     * answers; callbacks are made outside the lock.
     */
    private static LongLink dial(int gen) {
        synchronized (lock) {
            if (gen != generation || !wanted) {
                return null;
            }
            if (link != null) {
                return link;
            }
        }
        report(gen, CONNECTING);
        String host = longLinkHost;
        ICallBack cb = callBack;
        String[] ips = cb == null ? null : cb.onNewDns(host);
        String address = ips != null && ips.length > 0 ? ips[0] : host;
        Socket socket = null;
        for (int port : longLinkPorts) {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(address, port), DEFAULT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                socket = s;
                break;
            } catch (IOException ignored) {
            }
        }
        if (socket == null) {
            report(gen, FAILED);
            scheduleRedial(gen);
            return null;
        }
        LongLink opened;
        try {
            opened = new LongLink(socket);
        } catch (IOException e) {
            report(gen, FAILED);
            scheduleRedial(gen);
            return null;
        }
        synchronized (lock) {
            if (gen != generation || !wanted) {
                opened.close();
                return null;
            }
            link = opened;
        }
        Thread reader = new Thread(() -> read(opened, gen), "stn-longlink");
        reader.setDaemon(true);
        reader.start();
        report(gen, CONNECTED);
        return opened;
    }

    private static void scheduleRedial(int gen) {
        synchronized (lock) {
            if (gen != generation || !wanted || redialGeneration == gen) {
                return;
            }
            redialGeneration = gen;
        }
        dialer.schedule(() -> {
            synchronized (lock) {
                if (redialGeneration == gen) {
                    redialGeneration = -1;
                }
            }
            dial(gen);
        }, REDIAL_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A lost link fails its waiting tasks and is dialled again.
     */
    private static void lost(LongLink dead, int gen) {
        synchronized (lock) {
            if (link != dead) {
                return;
            }
            link = null;
        }
        dead.close();
        report(gen, FAILED);
        for (Task task : new ArrayList<>(waiting.values())) {
            if (waiting.remove(task.taskID, task)) {
                end(task, gen, ERR_NETWORK, -1, new CgiProfile());
            }
        }
        scheduleRedial(gen);
    }

    /**
     * No heartbeat is sent on the long link here, so an idle link lasts only as long as the
     * network keeps it open. Mars STN sends noop packets to keep the long link alive.
     */
    private static void read(LongLink current, int gen) {
        try {
            while (true) {
                int[] header = new int[5];
                byte[] body = current.read(header);
                int cmdId = header[2];
                int seq = header[3];
                Task task = seq != 0 ? waiting.remove(seq) : null;
                if (task != null) {
                    respond(task, gen, body, new CgiProfile());
                } else {
                    ICallBack cb = callBack;
                    if (cb != null && isCurrent(gen)) {
                        cb.onPush(cmdId, seq, body);
                    }
                }
            }
        } catch (IOException e) {
            lost(current, gen);
        }
    }

    private static final class LongLink {
        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;

        LongLink(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void write(int cmdId, int seq, byte[] body) throws IOException {
            out.writeInt(HEADER_LENGTH);
            out.writeInt(clientVersion);
            out.writeInt(cmdId);
            out.writeInt(seq);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        /**
         * Fills header with the five header fields and gives the body. A header length other than
         * 20 skips the extra header bytes.
         */
        byte[] read(int[] header) throws IOException {
            for (int i = 0; i < header.length; i++) {
                header[i] = in.readInt();
            }
            if (header[0] < HEADER_LENGTH || header[4] < 0) {
                throw new IOException("bad packet header");
            }
            in.skipNBytes(header[0] - HEADER_LENGTH);
            byte[] body = new byte[header[4]];
            in.readFully(body);
            return body;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
