/*
 * Starts a Relay on two free ports and builds the owner BoardHost in this process. Each other
 * board is launched as a separate JVM that runs BoardPeer under JUnitCore and gets the server
 * setting, its number and the relay ports as system properties. A peer prints lines starting with
 * "PEER " for its states; a daemon thread moves them into a queue. expect() drains that queue
 * inside the owner's waitFor until the latest line equals the owner's state. The test applies each
 * operation to the owner, waits for the owner's own state to change, then waits for the peer to
 * match it; a third board started at the end must reach the same state.
 */
package com.gartanix.mars

import com.gartanix.Defines
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.manager.MarsConnectionState
import com.gartanix.mswhiteboardsdk.manager.MarsManager
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Relay
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * The remote board's job: boards of one session on the relay see each other's stroke, new page,
 * background, undo and clear, and a board that joins later gets the history.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteBoardJobTest {
    /**
     * Each port is found by binding port 0 and closing the socket. ports[0] and ports[1] are
     * passed to the relay, the owner and every peer.
     */
    private val ports = IntArray(2) { ServerSocket(0).use { it.localPort } }
    private lateinit var relay: Relay
    private lateinit var owner: BoardHost
    private val peers = mutableListOf<Process>()

    private val previousServer = System.getProperty(Defines.SERVER_SETTING)

    @Before
    fun setUp() {
        System.setProperty(Defines.SERVER_SETTING, "http://127.0.0.1:18080")
        relay = Relay.start(ports[0], ports[1])
    }

    @After
    fun tearDown() {
        // Peers are killed first. The owner then shuts its board down, and the test waits for the
        // manager to be IDLE before the relay closes.
        peers.forEach { it.destroyForcibly() }
        if (::owner.isInitialized) {
            owner.fragment.shutdownWhiteboard()
            owner.waitFor({ "the board to be left" }) { MarsManager.instance.state == MarsConnectionState.IDLE }
        }
        relay.close()
        System.setProperty(Defines.SERVER_SETTING, previousServer)
    }

    /** Another board in its own process; gives the states it prints. */
    private fun peer(number: String): LinkedBlockingQueue<String> {
        // Uses the running JVM's own java binary and classpath, so the peer runs the same classes
        // as this test.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-Xmx1g", "-Drobolectric.usePreinstrumentedJars=false",
            "-D${Defines.SERVER_SETTING}=${System.getProperty(Defines.SERVER_SETTING)}", "-Dpeer.number=$number", "-Dpeer.ports=${ports.joinToString(",")}",
            "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", BoardPeer::class.java.name)
            .redirectErrorStream(true).start()
        peers.add(process)
        val states = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            // Only "PEER " lines are kept. Reading the merged output to the end also drains the
            // pipe, so the child never blocks on a full buffer.
            process.inputStream.bufferedReader().forEachLine { if (it.startsWith("PEER ")) states.add(it.removePrefix("PEER ")) }
        }
        return states
    }

    private fun BoardHost.expect(peer: LinkedBlockingQueue<String>, state: String) {
        // Holds the most recent state seen across all polls, both for the comparison and for the
        // failure message.
        var last = "nothing"
        waitFor({ "peer to show $state, it shows $last" }) {
            // Drains everything queued so far and keeps only the newest line, so intermediate
            // states the peer passed through are ignored.
            generateSequence { peer.poll() }.forEach { last = it }
            last == state
        }
    }

    /** Makes an operation on this board and gives the board once it shows it. */
    private fun BoardHost.change(operation: BoardHost.() -> Unit): String {
        // Returns the owner's new state. An operation that leaves the state unchanged times out
        // here.
        val before = state()
        operation()
        waitFor({ "own board to change from $before" }) { state() != before }
        return state()
    }

    @Test
    fun boardsOfOneSessionShowEachOthersOperationsAndALateBoardGetsTheHistory() {
        owner = BoardHost(RoleType.Owner, "1001", ports[0], ports[1])
        val other = peer("1002")
        // Before any operation, the new peer must already show the owner's current board.
        owner.expect(other, owner.state())
        // undo and clear each follow a stroke, so every step changes the owner's state and
        // change() returns.
        for (operation in listOf<BoardHost.() -> Unit>({ stroke() }, { undo() }, { stroke() }, { clear() },
                { stroke() }, { addPage() }, { gridBackground() })) {
            owner.expect(other, owner.change(operation))
        }
        // Board 1003 starts only after all operations, so it can match the owner only through the
        // history.
        owner.expect(peer("1003"), owner.state())
    }
}
