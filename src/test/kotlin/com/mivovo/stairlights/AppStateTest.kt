/*
 * Tests AppState's send queue, status and peer polling and link statistics against loopback fakes.
 * Host is a minimal controller: an HTTP /cmd endpoint that logs each query and answers 500 for
 * chosen codes, plus an optional UDP socket that logs each command and acks while ack is true; the
 * other tests use ControllerStandIn. Each test runs in runBlocking with AppState's coroutines as
 * its children, and test cancels them at the end so pollers don't keep it running. Addresses in
 * 127.0.2.x keep these hosts apart from other tests.
 */
package com.mivovo.stairlights

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.LiveTick
import com.mivovo.stairlights.stub.ControllerStandIn
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStateTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** HTTP /cmd (500 for codes in [fail]) and, with [withUdp], SLC1C acks while [ack]; both logged as "c=..&v=..". */
    private class Host(val ip: String, withUdp: Boolean, fail: Set<Int> = emptySet()) {
        // Raw query strings of every /cmd request in arrival order; copy-on-write because the
        // server thread appends while the test reads.
        val cmds = CopyOnWriteArrayList<String>()
        val udpCmds = CopyOnWriteArrayList<String>()
        // Volatile because the test flips it while the UDP thread reads it.
        @Volatile var ack = true
        private val server = HttpServer.create(InetSocketAddress(ip, 80), 0).apply {
            createContext("/cmd") { ex ->
                val q = ex.requestURI.rawQuery.also { cmds += it }
                val b = "{\"ok\":1}".toByteArray()
                // The code is the number between "c=" and the next '&', so "c=19&v=0" gets 500
                // when 19 is in fail; the body is always {"ok":1}.
                ex.sendResponseHeaders(if (q.substringAfter("c=").substringBefore("&").toInt() in fail) 500 else 200, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        // Created unbound so reuseAddress can be set before bind.
        private val sock = if (withUdp) DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(ip, 49111)) } else null
        init {
            // Reads the packet as bytes 5-6 echoed in the ack, byte 7 the code and bytes 8-11 the
            // value as a little-endian int; runCatching keeps the loop going on errors, and
            // closing the socket ends it.
            sock?.let { s -> thread(isDaemon = true) { val b = ByteArray(16); while (!s.isClosed) runCatching {
                val p = DatagramPacket(b, b.size).also { s.receive(it) }
                // The ack goes out before the command is logged, so a test that sees the log entry
                // knows the ack was sent.
                if (ack) s.send(DatagramPacket("SLC1A".toByteArray() + b[5] + b[6], 7, p.socketAddress))
                udpCmds += "c=${b[7]}&v=${ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(8)}"
            } } }
        }
        fun stop() { server.stop(0); sock?.close() }
    }

    /**
     * Polls every 20 ms; withTimeout throws after ms, failing the test.
     */
    private suspend fun until(ms: Long = 5_000, ok: () -> Boolean) = withTimeout(ms) { while (!ok()) delay(20) }

    private fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        // Cancels pollers launched in the block so runBlocking can return.
        try { block() } finally { coroutineContext.cancelChildren() }
    }

    // No UDP answer: HTTP fallback; while one send is in flight the newest value per code wins and
    // code 18 offsets add up; failures retry up to 3 times, code 19 gets a single attempt.
    @Test fun queueCoalescesAndFallsBackToHttp() = test {
        val h = Host("127.0.2.10", withUdp = false, fail = setOf(5, 19))
        try {
            val app = AppState(ctx, this, h.ip)
            app.send(26, 10); yield()  // the drain now holds 26=10, waiting on UDP
            // The expected 1008 is 1000 plus 5 plus 3, so queued code-18 values add up as offsets
            // from 1000, while 26=20 is replaced by 26=30.
            app.send(26, 20); app.send(26, 30); app.send(18, 1005); app.send(18, 1003)
            until { h.cmds.size >= 3 }
            assertEquals(listOf("c=26&v=10", "c=26&v=30", "c=18&v=1008"), h.cmds)
            h.cmds.clear()
            app.send(5, 1); app.send(19, 0)
            // The delay gives a fifth request time to show up before the exact list is checked.
            until { h.cmds.size >= 4 }; delay(500)
            assertEquals(listOf("c=5&v=1", "c=5&v=1", "c=5&v=1", "c=19&v=0"), h.cmds)
        } finally { h.stop() }
    }

    // A host that acks UDP gets no /cmd; live values go out one by one; once it stops acking,
    // code 19 is dropped while other codes still fall back to HTTP.
    @Test fun udpFirstAndNoRetryCodesOnUdpHost() = test {
        val h = Host("127.0.2.11", withUdp = true)
        try {
            val app = AppState(ctx, this, h.ip)
            app.send(26, 40)
            until { "c=26&v=40" in h.udpCmds }
            // Live values are not coalesced: all three must arrive.
            app.sendLive(3, 1); app.sendLive(3, 2); app.sendLive(3, 3)
            until { h.udpCmds.count { it.startsWith("c=3&") } == 3 }
            h.ack = false
            app.send(19, 1); app.send(5, 2)
            // The 300 ms delay lets a late 19 appear over HTTP, so the list proves it was dropped.
            until { h.cmds.isNotEmpty() }; delay(300)
            assertEquals(listOf("c=5&v=2"), h.cmds)
        } finally { h.stop() }
    }

    @Test fun statusPollKeepsFreshEditAndGoesOfflineAfterThreeMisses() = test {
        val c = ControllerStandIn("127.0.2.20", "tB-Poll").start()
        try {
            val app = AppState(ctx, this, c.ip)
            launch { app.pollStatus() }
            until { app.online && app.form.br == 100 }
            app.edit { it.copy(br = 33) }
            val edited = System.currentTimeMillis()
            // A changed sp shows that a newer poll has arrived, yet the local br = 33 is kept.
            c.status["sp"] = 7
            until { app.live.sp == 7 }
            assertEquals(33, app.form.br)
            until { app.form.br == 100 }
            assertTrue(System.currentTimeMillis() - edited >= 2_000)
            c.stop()
            val stopped = System.currentTimeMillis()
            until { !app.online }
            assertTrue(System.currentTimeMillis() - stopped >= 600)
        } finally { c.stop() }
    }

    // seqs 65534, 65535, 65535 (repeat), 1 (1 lost across the wrap), 2, 3, 6 (2 lost), 1000 (jump,
    // not counted): 7 received, 3 lost over a ~3 s window -> 2 fps, 30 % loss.
    @Test fun linkWatchCountsFramesAndLoss() = test {
        // Nothing listens at this address; only ticks fed by the test drive the link statistics.
        val app = AppState(ctx, this, "127.0.2.40")
        val t = LiveTick(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        app.watchLive(true)
        launch { app.linkWatch() }
        // The first tick moves the lane to UDP; its seq 0 lies before the counted batch.
        app.applyTick(t, 0, udp = true)
        until { app.linkMode == LinkMode.UDP }  // the lane change opened a fresh window
        for (s in listOf(65534, 65535, 65535, 1, 2, 3, 6, 1000)) app.applyTick(t, s, udp = true)
        // Repeats keep the lane fresh without counting, until the window closes.
        withTimeout(6_000) { while (app.linkLoss == 0) { app.applyTick(t, 1000, udp = true); delay(200) } }
        assertEquals(30, app.linkLoss)
        assertEquals(2, app.linkFps)
        app.watchLive(false)
        // Turning watching off resets the mode and both counters.
        until { app.linkMode == LinkMode.NONE && app.linkFps == 0 && app.linkLoss == 0 }
    }

    @Test fun peersMergeReportedFirstWithoutHostAndExpire() = test {
        val c = ControllerStandIn("127.0.2.30", "tB-Hall", peers = listOf("Cellar" to "127.0.2.31", "tB-Hall" to "127.0.2.30")).start()
        try {
            val app = AppState(ctx, this, c.ip)
            launch { app.pollPeers() }
            until { app.peers.isNotEmpty() }
            val now = System.currentTimeMillis()
            app.sawPeer(Controller("Attic", "127.0.2.32", now - 44_700))  // expires in 300 ms
            app.sawPeer(Controller("Cellar2", "127.0.2.31", now))
            app.sawPeer(Controller("Old", "127.0.2.33", now - 46_000))
            app.sawPeer(Controller("tB-Hall", c.ip, now))
            // Cellar keeps its reported name over the later Cellar2, Old is already past 45 s, and
            // tB-Hall is the host itself, so two remain.
            assertEquals(listOf("Cellar@127.0.2.31", "Attic@127.0.2.32"), app.peers.map { "${it.name}@${it.ip}" })
            assertTrue(app.heardOnWifi)
            delay(400)
            app.sawPeer(Controller("Old", "127.0.2.33", now - 46_000))
            // After 400 ms Attic is past 45 s and gone, while the reported Cellar stays.
            assertEquals(listOf("127.0.2.31"), app.peers.map { it.ip })
        } finally { c.stop() }
    }
}
