package com.mivovo.stairlights.net

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Live-status stream over UDP: subscribes to the controller and decodes SLC1F v1 binary frames. */
object LiveUdp {

    private const val PORT = 49111
    private const val RENEW_MS = 800L
    // SLC1F v1: 10-byte header + 24-byte status block = 34 minimal; a frame may append a 2-byte seq = 36.
    private const val FRAME = 34
    private const val WITH_SEQ = 36

    /**
     * Streams live ticks and their sequence number (-1 if absent) from [host] to [onFrame] while
     * [active] returns true and the socket keeps working.
     */
    suspend fun stream(host: String, active: () -> Boolean,
                       onFrame: (LiveTick, seq: Int) -> Unit) = withContext(Dispatchers.IO) {
        var sock: DatagramSocket? = null
        try {
            val addr = InetAddress.getByName(host)
            // The 300 ms timeout is shorter than RENEW_MS, so the loop rechecks active() and
            // renews the subscription even when no frames arrive.
            val s = DatagramSocket().apply { soTimeout = 300 }
            sock = s
            val sub = "SLC1L".toByteArray()
            val buf = ByteArray(64)
            var lastSub = 0L
            while (active()) {
                // Re-subscribe on a fixed cadence so the device keeps sending to this socket.
                val t = System.currentTimeMillis()
                if (t - lastSub >= RENEW_MS) {
                    // A failed send is ignored but still counts as a renewal, so the next attempt
                    // waits another RENEW_MS.
                    runCatching { s.send(DatagramPacket(sub, sub.size, addr, PORT)) }
                    lastSub = t
                }

                val pkt = DatagramPacket(buf, buf.size)
                try {
                    s.receive(pkt)
                } catch (e: SocketTimeoutException) {
                    continue
                } catch (e: Exception) {
                    break
                }
                // Datagrams that are not valid frames are skipped.
                val tick = parse(buf, pkt.length) ?: continue
                onFrame(tick, seqOf(buf, pkt.length))
            }
        } catch (_: Exception) {
            // Socket/resolve failure or lifecycle cancel — terminate the stream quietly.
        } finally {
            sock?.close()
        }
    }

    /**
     * The sequence number is a little-endian 16-bit value in bytes 34-35, so bytes 0x2C 0x01 give
     * 300. Shorter frames report -1.
     */
    private fun seqOf(b: ByteArray, len: Int): Int =
        if (len < WITH_SEQ) -1 else (b[34].toInt() and 0xFF) or ((b[35].toInt() and 0xFF) shl 8)

    private fun parse(b: ByteArray, len: Int): LiveTick? {
        if (len < FRAME) return null
        // "SLC1F" magic and version 1.
        if (!(b[0] == 'S'.code.toByte() && b[1] == 'L'.code.toByte() && b[2] == 'C'.code.toByte() &&
                b[3] == '1'.code.toByte() && b[4] == 'F'.code.toByte())) return null
        if (b[5] != 1.toByte()) return null

        // Bits 0-2 give top, bot and act. Bits 3 and 4 combine into hf 0-3, so flags 0x18 give hf
        // 3.
        val flags = b[6].toInt()
        // Six little-endian ints fill the 24 bytes from offset 10. Bytes 7-9 are not read.
        val bb = ByteBuffer.wrap(b, 10, 24).order(ByteOrder.LITTLE_ENDIAN)
        return LiveTick(
            bb.int, bb.int, bb.int,
            bb.int, bb.int, bb.int,
            if (flags and 1 != 0) 1 else 0,
            if (flags and 2 != 0) 1 else 0,
            if (flags and 4 != 0) 1 else 0,
            (if (flags and 8 != 0) 1 else 0) or (if (flags and 16 != 0) 2 else 0),
        )
    }
}
