/*
 * Drives the shared MarsManager.instance against two loopback servers: a ServerSocket that the
 * test scripts by hand as the long link, and an HttpServer that answers every /wb/ request with an
 * empty 200. setUp installs the recording listener and starts the connection with a profile that
 * names both ports. Each test then calls open() to accept the link and answer the board's
 * openBoard frame. It waits for DealDataSuc before it pushes or sends anything. tearDown leaves
 * the board and idles the main looper before it closes the sockets, because every test uses the
 * same manager.
 */
package com.gartanix.mars

import android.os.Looper
import com.gartanix.Defines
import com.gartanix.mars.proto.BoardMessageOuterClass.BoardMessage
import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.manager.IMarsManagerListener
import com.gartanix.mswhiteboardsdk.manager.MarsManager
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus
import com.gartanix.mswhiteboardsdk.viewmodel.state.WBUserInfo
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * MarsManager's rules against a scripted server: acks for pushes, and tasks lost with the link
 * sent again after the board is opened anew.
 */
@RunWith(RobolectricTestRunner::class)
class MarsManagerRulesTest {
    /**
     * Port 0 lets the system choose a free port, and the socket binds to loopback only. The
     * profile reports this port as the only long-link port, so every connection the manager opens
     * lands here.
     */
    private val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    /**
     * History server for the short link; its port is returned as shortLinkPort.
     */
    private val history = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Blocking accepts and reads run on this pool, which leaves the test thread free to pump the
     * main looper inside await.
     */
    private val io = Executors.newCachedThreadPool()
    /**
     * Copy-on-write lists, because the listener writes to them while background tasks on the io
     * pool poll them.
     */
    private val statuses = CopyOnWriteArrayList<MarsServerStatus>()
    private val actions = CopyOnWriteArrayList<String>()
    private val manager = MarsManager.instance

    /**
     * Holds the third and fourth header ints (cmd and seq) and the parsed body; the other header
     * ints are read and dropped.
     */
    private class Frame(val cmd: Int, val seq: Int, val message: BoardMessage)

    private class Link(val socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())

        /**
         * Reads five big-endian header ints and takes the fifth as the body length. It then reads
         * exactly that many bytes and parses them as a BoardMessage, blocking until the whole
         * frame has arrived.
         */
        fun read(): Frame {
            val header = IntArray(5) { input.readInt() }
            val body = ByteArray(header[4]).also { input.readFully(it) }
            return Frame(header[2], header[3], BoardMessage.parseFrom(body))
        }

        fun write(cmd: Int, seq: Int, body: ByteArray) {
            // The first int is 20, the byte size of the header itself (five 4-byte ints). The
            // second is 0, and the rest are cmd, seq and body length. A reply reuses the request's
            // cmd and seq.
            intArrayOf(20, 0, cmd, seq, body.size).forEach { output.writeInt(it) }
            output.write(body)
            // Flushes so that the frame leaves before the test blocks on its next read.
            output.flush()
        }
    }

    private val listener = object : IMarsManagerListener {
        override fun onServerConnectStatus(status: MarsServerStatus) {
            statuses.add(status)
        }

        override fun fetchLatestActionTimestamp(): Long = -1
        override fun onWhiteboardGraphicsFrameUpdated(map: Map<String, Any>?) {}
        override fun onWhiteboardStatusCheck(): Boolean = true
        override fun onWBStatusInitial() {}
        override fun onMarsMessageActionChanged(action: String, contentMap: Map<String, Any?>, isCacheMsg: Boolean) {
            actions.add(action)
        }

        override fun onHistoryMessageAccepted(statu: Map<String, Any>?, list: List<Map<String, Any>?>, fetchType: CGITask.FetchType) {}
        override fun onHistoryGateFlushCompleted(flushedCount: Int) {}
        override fun onWhiteboardCanvasUpdated(size: Map<String, Any?>?) {}
    }

    private val previousServer = System.getProperty(Defines.SERVER_SETTING)

    @Before
    fun setUp() {
        // Points the server setting at loopback so that the connections the profile describes
        // reach the sockets above.
        System.setProperty(Defines.SERVER_SETTING, "http://127.0.0.1:1")
        // A length of -1 tells HttpServer that the response has no body; the exchange is closed at
        // once.
        history.createContext("/wb/") { it.sendResponseHeaders(200, -1); it.close() }
        history.start()
        GlobalDataManager.getInstance().setSizeReady(true)
        // Session s-1 is the same sessionId that the first test's pushes carry.
        manager.infoModel = WBUserInfo("Owner", "1001", RoleType.Owner, "s-1", "1001")
        manager.setDelegate(listener)
        val profile = object : MarsServiceProfile {
            override fun productID(): Short = 200
            override fun longLinkHost(): String = "longlink.example"
            override fun longLinkPorts(): IntArray = intArrayOf(server.localPort)
            override fun shortLinkPort(): Int = history.address.port
        }
        // startConnection begins dialling the long-link socket, and each test's open() accepts
        // that connection.
        manager.startConnection(RuntimeEnvironment.getApplication()) { profile }
    }

    @After
    fun tearDown() {
        manager.leaveWhiteboard()
        // Leaving posts work to the main looper. Two seconds of looper time let it run before the
        // sockets under it close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        server.close()
        history.stop(0)
        io.shutdownNow()
        System.setProperty(Defines.SERVER_SETTING, previousServer)
    }

    /** Runs the main looper (MarsManager waits on it from Mars's threads) until the result is in. */
    private fun <T> await(future: Future<T>): T {
        // Twenty seconds of real time. After that, future.get with its one-second timeout throws,
        // so a stuck step fails instead of hanging.
        val end = System.currentTimeMillis() + 20000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Real sleep between idles gives the manager's and the pool's threads time to make
            // progress.
            Thread.sleep(5)
        }
        return future.get(1, TimeUnit.SECONDS)
    }

    private fun <T> background(block: () -> T): Future<T> = io.submit<T> { block() }

    /** Accepts the link and answers the board's opening. */
    private fun open(): Link {
        // accept blocks until the manager dials, so it runs on the pool while await pumps the
        // looper.
        val link = await(background { Link(server.accept()) })
        val opening = await(background { link.read() })
        // The first frame on every new link must be the board's opening.
        assertEquals("openBoard", opening.message.action)
        // Answers the opening with an empty body on the same cmd and seq.
        link.write(opening.cmd, opening.seq, ByteArray(0))
        return link
    }

    private fun awaitHistory() {
        // Polls the status list on a pool thread until the listener has reported DealDataSuc at
        // least once.
        await(background { while (MarsServerStatus.DealDataSuc !in statuses) Thread.sleep(5) })
    }

    @Test
    fun pushesAreAckedWithTheirAckSeqExceptLaserAndDrawnMotion() {
        val link = open()
        awaitHistory()
        // Three pushes on cmd 10001, written back to back. Only syncActionData carries an ackSeq,
        // 7.
        for ((action, content) in listOf("laserPen" to "{}", "draw" to "{}", "syncActionData" to "{\"ackSeq\":7}")) {
            val push = BoardMessage.newBuilder().setAction(action).setSessionId("s-1").setContent(content).build()
            link.write(10001, 0, push.toByteArray())
        }
        // The first frame that comes back must be the ack for syncActionData. It uses cmd 10003,
        // and the 7 is returned as a JSON string "7", not a number.
        val ack = await(background { link.read() })
        assertEquals(10003, ack.cmd)
        assertEquals("ackSeq", ack.message.action)
        assertEquals("{\"ackSeq\":\"7\"}", ack.message.content)
        // Waits for syncActionData, the last push, to reach the listener. The laserPen push sent
        // before it is then expected to be there, and draw must never arrive.
        await(background { while ("syncActionData" !in actions) Thread.sleep(5) })
        assertTrue("laserPen" in actions)
        assertFalse("draw" in actions)
    }

    @Test
    fun taskLostWithTheLinkIsSentAgainAfterTheBoardIsOpenedAgain() {
        val first = open()
        awaitHistory()
        // addPage sends a task frame, which the test reads but never answers.
        manager.addPage("page-2")
        val lost = await(background { first.read() })
        assertEquals("addPage", lost.message.action)
        // Closing the socket drops the link while the addPage task is still unanswered.
        first.socket.close()

        // The manager dials the same server socket again, and open() answers the new openBoard
        // before the resend arrives.
        val second = open()
        val resent = await(background { second.read() })
        // The body is resent unchanged but under a new seq.
        assertEquals(lost.message, resent.message)
        assertTrue(resent.seq != lost.seq)
    }
}
