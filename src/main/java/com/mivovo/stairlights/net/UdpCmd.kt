package com.mivovo.stairlights.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Control commands sent as a single small UDP datagram on port 49111.
 *
 * Wire format — LITTLE-ENDIAN:
 *   "SLC1C" | seq u16 | cmd u8 | value int32     (12-byte datagram)
 *   reply: "SLC1A" | echoed seq u16              (at least 7 bytes)
 *
 * [send] waits for the echoed seq within a deadline and retries with
 * backoff; a host that never answers is remembered and skipped until
 * RETRY_AFTER_MS has passed. [blast] sends without waiting for a reply.
 */
object UdpCmd {
    private const val PORT = 49111
    /** Reply deadlines (ms) per attempt. The last one also covers the final
     *  retry, so four sends in all, ~680 ms worst case. */
    private val BACKOFF = longArrayOf(110, 150, 210)
    /** Re-probe a host that previously never answered after this long. */
    private const val RETRY_AFTER_MS = 60_000L

    /** Host and socket reused by [blast]. */
    private var blastHost: String? = null
    private var blastSock: DatagramSocket? = null

    /**
     * Only the low 16 bits are sent, so when the counter passes 0xFFFF the wire value wraps to 0.
     */
    private val seq = AtomicInteger(System.nanoTime().toInt() and 0x3FFF)
    /** Hosts that answered. */
    private val speaksUdp = Collections.synchronizedSet(mutableSetOf<String>())
    /** host -> last failure time, for the re-probe cadence above. */
    private val noUdp = Collections.synchronizedMap(mutableMapOf<String, Long>())

    /** Forget transport support for every host and drop the blast socket. */
    fun forgetAll() {
        speaksUdp.clear(); noUdp.clear()
        runCatching { blastSock?.close() }
        blastSock = null
        blastHost = null
    }

    /** Whether this host is worth a UDP datagram. An unproven host is
     *  always worth one (the first send IS the probe); a host that went
     *  silent is re-tried only past RETRY_AFTER_MS so one UDP-blind host
     *  can't tax every command. */
    internal fun worthTrying(host: String): Boolean {
        if (host in speaksUdp) return true
        val last = noUdp[host] ?: return true
        return System.currentTimeMillis() - last > RETRY_AFTER_MS
    }

    /** True once this host has answered UDP at least once this session. */
    fun supported(host: String): Boolean = host in speaksUdp

    /** Builds the 12-byte command datagram for sequence number [s]. */
    internal fun frame(code: Int, value: Int, s: Int): ByteArray {
        val bs = ByteArray(12)
        System.arraycopy("SLC1C".toByteArray(Charsets.UTF_8), 0, bs, 0, 5)
        bs[5] = (s and 0xFF).toByte()
        bs[6] = (s shr 8).toByte()
        // Only the low 8 bits of code fit in the cmd byte.
        bs[7] = code.toByte()
        bs[8] = (value and 0xFF).toByte()
        bs[9] = ((value shr 8) and 0xFF).toByte()
        bs[10] = ((value shr 16) and 0xFF).toByte()
        bs[11] = ((value shr 24) and 0xFF).toByte()
        return bs
    }

    /**
     * Send one command without waiting for an ack, on a socket kept open per
     * host. Any failure drops the socket so the next call opens a fresh one.
     */
    suspend fun blast(host: String, code: Int, value: Int): Unit = withContext(Dispatchers.IO) {
        try {
            // Switching hosts closes the old socket, because only one blast socket is kept.
            if (blastHost != host) {
                runCatching { blastSock?.close() }
                blastSock = null
                blastHost = host
            }
            val socket = blastSock ?: DatagramSocket().also { blastSock = it }
            val s = seq.incrementAndGet() and 0xFFFF
            val pkt = frame(code, value, s)
            socket.send(DatagramPacket(pkt, pkt.size, InetAddress.getByName(host), PORT))
        } catch (e: Exception) {
            runCatching { blastSock?.close() }
            blastSock = null
            blastHost = null
        }
    }

    /**
     * Send one command and wait for its ack, retrying per [BACKOFF].
     * Returns true if the host acked, false otherwise.
     */
    suspend fun send(host: String, code: Int, value: Int): Boolean = withContext(Dispatchers.IO) {
        // A host still inside its re-probe window gets no datagram at all.
        if (!worthTrying(host)) return@withContext false
        val s = seq.incrementAndGet() and 0xFFFF
        val pkt = frame(code, value, s)
        var socket: DatagramSocket? = null
        try {
            val addr = InetAddress.getByName(host)
            socket = DatagramSocket()
            // Longer replies are cut to 16 bytes, and only the first 7 are checked.
            val buf = ByteArray(16)
            // The range is inclusive, so this makes 4 sends: 110 + 150 + 210 + 210 = 680 ms at
            // most.
            for (i in 0..BACKOFF.size) {
                socket.send(DatagramPacket(pkt, pkt.size, addr, PORT))
                val wait = if (i < BACKOFF.size) BACKOFF[i] else BACKOFF.last()
                socket.soTimeout = wait.toInt()
                // soTimeout restarts on every receive, so this separate deadline stops stray
                // datagrams from stretching the wait.
                val deadline = System.currentTimeMillis() + wait
                while (System.currentTimeMillis() < deadline) {
                    try {
                        val r = DatagramPacket(buf, buf.size)
                        socket.receive(r)
                        // The low and high bytes of s are checked separately. s shr 8 is at most
                        // 0xFF because s was masked to 16 bits.
                        if (r.length >= 7
                            && String(buf, 0, 5, Charsets.UTF_8) == "SLC1A"
                            && (buf[5].toInt() and 0xFF) == (s and 0xFF)
                            && (buf[6].toInt() and 0xFF) == (s shr 8)) {
                            speaksUdp.add(host)
                            noUdp.remove(host)
                            return@withContext true
                        }
                        // Not the ack for this seq — keep waiting on the
                        // current deadline, don't re-arm it.
                        if (deadline - System.currentTimeMillis() > 0) {
                            socket.soTimeout = (deadline - System.currentTimeMillis()).toInt()
                        }
                    } catch (e: SocketTimeoutException) {
                        // A timeout ends this attempt, and the loop resends.
                        break
                    }
                }
            }
            // The host is only marked after every attempt went unanswered. Exceptions below, such
            // as an unresolvable host, leave noUdp unchanged.
            noUdp[host] = System.currentTimeMillis()
            return@withContext false
        } catch (e: Exception) {
            return@withContext false
        } finally {
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}
