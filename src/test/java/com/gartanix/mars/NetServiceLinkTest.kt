/*
 * Runs NetService directly with a recording delegate that turns each callback into a text line in
 * events, so tests check the order of callbacks by polling one queue. setUp installs the delegate,
 * initialises Mars with a profile whose long-link port is a loopback ServerSocket and whose
 * short-link port is a loopback HttpServer, and calls onCreate. tearDown destroys the service and
 * restores the previous delegate and server setting. The long-link test plays the server byte by
 * byte on the accepted socket. The short-link test only starts a task and reads what the HTTP
 * handler recorded.
 */
package com.gartanix.mars

import com.gartanix.Defines
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * NetService's tasks on the wire: the long link's 20-byte frames and the short link's POST, both
 * reaching this machine through the server setting while the profile keeps its own host.
 */
@RunWith(RobolectricTestRunner::class)
class NetServiceLinkTest {
    /**
     * A blocking queue, because Mars's threads and the HTTP handler's thread add lines while the
     * test thread polls.
     */
    private val events = LinkedBlockingQueue<String>()
    private val longLink = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    private val shortLink = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * StnCallback's delegate comes from a shared instance, so the one in place before this test is
     * put back in tearDown.
     */
    private val previousDelegate = StnCallback.getInstance().delegate

    private val delegate = object : IStnCallbackInterface {
        override fun onPush(cmdId: Int, taskId: Int, body: ByteArray) {
            events.add("push $cmdId ${String(body)}")
        }

        // Casts userContext to CGITask, so every task started here must carry its request body in
        // data.
        override fun req2Buf(taskId: Int, userContext: Any?): ByteArray = (userContext as CGITask).data

        override fun buf2Resp(taskId: Int, userContext: Any?, buffer: ByteArray): Int {
            events.add("resp $taskId ${String(buffer)}")
            return 0
        }

        override fun onTaskEnd(taskId: Int, userContext: Any?, errType: Int, errCode: Int): Int {
            events.add("end $taskId $errType $errCode")
            return 0
        }

        override fun reportConnectInfo(status: Int, longlinkStatus: Int) {
            events.add("link $longlinkStatus")
        }
    }

    private val previousServer = System.getProperty(Defines.SERVER_SETTING)

    @Before
    fun setUp() {
        System.setProperty(Defines.SERVER_SETTING, "http://127.0.0.1:1")
        // With a 10-second timeout, accept throws instead of waiting forever if the service never
        // dials.
        longLink.soTimeout = 10000
        // Records the path and the posted body, then answers with the 4-byte body "hist". The
        // declared length of 4 must match the bytes written.
        shortLink.createContext("/wb/getwhiteboardlist") { exchange ->
            events.add("post ${exchange.requestURI.path} ${String(exchange.requestBody.readAllBytes())}")
            exchange.sendResponseHeaders(200, 4)
            exchange.responseBody.use { it.write("hist".toByteArray()) }
        }
        shortLink.start()
        val profile = object : MarsServiceProfile {
            override fun productID(): Short = 200
            override fun longLinkHost(): String = "longlink.example"
            override fun longLinkPorts(): IntArray = intArrayOf(longLink.localPort)
            override fun shortLinkPort(): Int = shortLink.address.port
        }
        NetService.getInstance().setStnDelegate(delegate)
        NetService.getInstance().initialMars(RuntimeEnvironment.getApplication()) { profile }
        NetService.getInstance().onCreate()
    }

    @After
    fun tearDown() {
        NetService.getInstance().onDestroy()
        NetService.getInstance().setStnDelegate(previousDelegate)
        longLink.close()
        shortLink.stop(0)
        System.setProperty(Defines.SERVER_SETTING, previousServer)
    }

    /**
     * Waits up to 10 seconds and yields "nothing" on a timeout, so a missing callback fails as a
     * readable mismatch in assertEquals.
     */
    private fun next(): String = events.poll(10, TimeUnit.SECONDS) ?: "nothing"

    @Test
    fun longLinkTaskIsFramedAndAnsweredOnItsSeqWhilePushesGoToOnPush() {
        val socket = longLink.accept()
        // The test expects two connect reports, longlinkStatus 3 then 4, after the socket is
        // accepted and before any task is started.
        assertEquals("link 3", next())
        assertEquals("link 4", next())
        // A long-link task on cmd 9. The null cgi and host are not used on this channel in this
        // test.
        val task = CGITask(CGITask.ChannelType.ChannelType_LongConn, 9, null, null)
        task.data = "stroke".toByteArray()
        // With sendOnly false, the task waits for a reply, which the frames written below supply.
        task.sendOnly = false
        val taskId = NetService.getInstance().startTask(task)

        val input = DataInputStream(socket.getInputStream())
        val header = IntArray(5) { input.readInt() }
        // Example header: 20 (header size), 200 (the profile's productID), 9 (the task's cmd),
        // taskId as seq, and 6 (the length of "stroke").
        assertArrayEquals(intArrayOf(20, 200, 9, taskId, 6), header)
        assertEquals("stroke", String(ByteArray(6).also { input.readFully(it) }))

        val output = DataOutputStream(socket.getOutputStream())
        // The first frame answers the task because it uses the task's cmd and seq. The second, cmd
        // 10001 with seq 0, is unsolicited. Both are flushed together.
        for ((cmd, seq, body) in listOf(Triple(9, taskId, "ok"), Triple(10001, 0, "page"))) {
            intArrayOf(20, 0, cmd, seq, body.length).forEach { output.writeInt(it) }
            output.write(body.toByteArray())
        }
        output.flush()
        // The reply reaches buf2Resp and then ends the task with error type and code 0. The push
        // is delivered to onPush after that.
        assertEquals("resp $taskId ok", next())
        assertEquals("end $taskId 0 0", next())
        assertEquals("push 10001 page", next())
        socket.close()
    }

    @Test
    fun shortLinkTaskIsPostedToItsCgiAtTheShortLinkPort() {
        // A short-link task names its CGI path and keeps the profile's host, yet the POST reaches
        // the loopback HttpServer on the short-link port.
        val task = CGITask(CGITask.ChannelType.ChannelType_ShortConn, 9, "/wb/getwhiteboardlist", "longlink.example")
        task.data = "query".toByteArray()
        val taskId = NetService.getInstance().startTask(task)
        // Skips any connect-status lines that are still arriving, until the handler's line
        // appears.
        val posted = generateSequence { next() }.first { !it.startsWith("link") }
        assertEquals("post /wb/getwhiteboardlist query", posted)
        // The handler's "hist" body is passed to buf2Resp, and the task then ends cleanly.
        assertEquals("resp $taskId hist", next())
        assertEquals("end $taskId 0 0", next())
    }
}
