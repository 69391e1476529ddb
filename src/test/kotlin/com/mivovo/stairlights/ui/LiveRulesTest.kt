/*
 * Checks the live view's bit and frame rules: step ordering, pooled masks, the UDP frame decoder,
 * and the easing of Glow and Gait. The UDP test plays the device with its own socket: it waits for
 * the app's subscription and answers to the address it came from. The animation checks loop until
 * step reports no change. A counter bounds each loop, so an animation that never settles fails
 * instead of hanging.
 */
package com.mivovo.stairlights.ui

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivovo.stairlights.net.LiveTick
import com.mivovo.stairlights.net.LiveUdp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric: in a plain JVM, kotlin's Random would load android.os.Build from the stubs and break later Robolectric tests.
@RunWith(AndroidJUnit4::class)
class LiveRulesTest {
    @Test fun orderAndPools() {
        // cp 1 counts from the top: low n bits reversed; cp 2 keeps them; bits ≥ n dropped.
        assertEquals(0b1100, order(0b0011, 4, 1))
        assertEquals(0b1000, order(0b110001, 4, 1))
        assertEquals(0b0011, order(0b110011, 4, 2))
        // Either raw non-zero splits, and any ignores combined.
        val t = Pools(0b1111, 0b0001, 0, 4, 2)
        assertTrue(t.split); assertEquals(1, t.top); assertEquals(0, t.bot); assertEquals(1, t.any)
        val b = Pools(0b1111, 0, 0b0100, 4, 1)
        assertTrue(b.split); assertEquals(0b0010, b.bot); assertEquals(0b0010, b.any)
        // With a zero first argument, any still holds both other masks: 1 | 2 = 0b0011.
        assertEquals(0b0011, Pools(0, 1, 2, 4, 2).any)
        val c = Pools(0b0001, 0, 0, 4, 1)
        // Only the first argument is set, so there is no split, and any is that mask reordered:
        // 0b0001 reversed within 4 bits is 0b1000.
        assertFalse(c.split); assertEquals(0b1000, c.any)
    }

    private fun frame(magic: String, ver: Int, flags: Int, seq: Int?): ByteArray {
        // Lays out the magic, version, flags, three zero bytes and six little-endian ints, then an
        // optional short. That is 5 + 1 + 1 + 3 + 24 = 34 bytes, or 36 with seq, the size
        // ControllerStandIn sends.
        val b = ByteBuffer.allocate(if (seq == null) 34 else 36).order(ByteOrder.LITTLE_ENDIAN)
        b.put(magic.toByteArray()).put(ver.toByte()).put(flags.toByte()).put(ByteArray(3))
        for (v in listOf(0x12345678, 2, 3, 4, 5, -6)) b.putInt(v)
        seq?.let { b.putShort(it.toShort()) }
        return b.array()
    }

    // A device socket answers the subscription with a bad magic, a bad version, then two good frames.
    @Test fun liveUdpDecodesFrames() {
        // reuseAddress: the app's discovery listener may hold *:49111.
        val dev = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress("127.0.3.3", 49111)); soTimeout = 5000 }
        val got = Collections.synchronizedList(mutableListOf<Pair<LiveTick, Int>>())
        // 16 bytes is room enough for the subscription, whose text is checked afterwards to be the
        // five bytes SLC1L.
        val sub = DatagramPacket(ByteArray(16), 16)
        val tx = thread {
            dev.receive(sub)
            // Only the last two frames may be decoded: the first has a wrong magic and the second
            // has version 2.
            for (f in listOf(frame("SLC1X", 1, 1, 7), frame("SLC1F", 2, 1, 7),
                    frame("SLC1F", 1, 0x1D, null), frame("SLC1F", 1, 0x0A, 0xFE01)))
                dev.send(DatagramPacket(f, f.size, sub.socketAddress))
        }
        val end = System.currentTimeMillis() + 10_000
        try {
            // Streams until two ticks are decoded or ten seconds pass; each tick arrives with its
            // seq.
            runBlocking { LiveUdp.stream("127.0.3.3", { got.size < 2 && System.currentTimeMillis() < end }) { t, s -> got += t to s } }
        } finally { tx.join(); dev.close() }
        assertEquals("SLC1L", String(sub.data, 0, sub.length))
        // Flags 0x1D = 0b11101 decode as 1, 0, 1 and 3, the last taken from bits 3 and 4. A frame
        // without seq reports -1.
        assertEquals(LiveTick(0x12345678, 2, 3, 4, 5, -6, 1, 0, 1, 3) to -1, got[0])
        // Flags 0x0A = 0b01010 give 0, 1, 0 and 1, and the seq 0xFE01 comes back unsigned.
        assertEquals(LiveTick(0x12345678, 2, 3, 4, 5, -6, 0, 1, 0, 1) to 0xFE01, got[1])
    }

    @Test fun glowAndGaitSettle() {
        val g = Glow(4)
        repeat(20) { g.step(0b1011, 2, 0.05f) }
        assertTrue(g.v[0] > 0.99f && g.v[1] > 0.99f)
        assertEquals(0f, g.v[2]); assertEquals(0f, g.v[3])  // step 3 is ≥ count
        // Clearing the mask makes step report change again while the glow fades.
        assertTrue(g.step(0, 2, 0.05f))
        var n = 0
        while (g.step(0, 2, 0.05f)) assertTrue(++n < 100)
        assertTrue(g.v.all { it == 0f })

        val w = Gait()
        n = 0
        while (w.step(5, 0.016f)) assertTrue(++n < 1000)
        assertEquals(5f, w.pos, 0.004f); assertTrue(w.vis >= 0.999f)
        // Moving the target from 5 to 8 shifts pos only part of the way in one step.
        assertTrue(w.step(8, 0.016f)); assertTrue(w.pos > 5f && w.pos < 8f)  // eases, no snap
        n = 0
        while (w.step(8, 0.016f)) assertTrue(++n < 1000)
        assertEquals(8f, w.pos, 0.004f)
        n = 0
        while (w.step(-1, 0.016f)) assertTrue(++n < 1000)
        // A target of -1 fades the walker out entirely.
        assertEquals(0f, w.vis); assertEquals(0f, w.amp)
    }
}
