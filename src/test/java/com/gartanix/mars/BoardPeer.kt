/*
 * Runs as a separate JVM test: it starts a participant board on the ports in peer.ports, waits for
 * the connection, then prints board changes until standard input closes.
 */
package com.gartanix.mars

import com.gartanix.mswhiteboardsdk.fragment.RoleType
import com.gartanix.mswhiteboardsdk.manager.MarsConnectionState
import com.gartanix.mswhiteboardsdk.manager.MarsManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/**
 * The other board of RemoteBoardJobTest, run in its own process (its Mars and managers are one per
 * process): joins as participant peer.number and, once connected, prints "PEER <state>" whenever
 * its board changes, until its standard input closes.
 */
@RunWith(RobolectricTestRunner::class)
class BoardPeer {
    @Test
    fun hostUntilInputCloses() {
        // Two integers, long-link port first: "9000,9001" gives long link 9000 and short link
        // 9001.
        val ports = System.getProperty("peer.ports").split(",").map { it.toInt() }
        val host = BoardHost(RoleType.Participant, System.getProperty("peer.number"), ports[0], ports[1])
        host.waitFor({ "the board to connect" }) { MarsManager.instance.state == MarsConnectionState.CONNECTED }
        // A daemon thread drains standard input and ends at end of stream, so while it is alive
        // the input is still open.
        val input = thread(isDaemon = true) {
            while (System.`in`.read() >= 0) {
            }
        }
        var last = ""
        while (input.isAlive) {
            host.pump()
            val state = host.state()
            // Only changes are printed, so an idle board prints nothing.
            if (state != last) {
                println("PEER $state")
                last = state
            }
        }
    }
}
