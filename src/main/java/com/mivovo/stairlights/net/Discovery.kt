/*
 * Discovery finds controllers on the local network by sending the probe text over UDP to broadcast
 * addresses on PORT and turning replies that start with "SLC1|" into Controller values that carry
 * the reply's name, the sender's address and the receive time. listen keeps running listenOnce
 * sessions on a socket bound to PORT, which re-probe every four seconds. probeOnce instead sends
 * one round from a temporary socket and collects replies for a short window. Both hold a Wi-Fi
 * multicast lock only while they run, and probeHttp checks one known host through Api.
 */
package com.mivovo.stairlights.net

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Controller discovery via UDP broadcast ("SLC1?" -> "SLC1|<name>") plus HTTP fallback. */
object Discovery {
    const val PORT = 49111
    private const val PROBE = "SLC1?"

    /** Background listener; calls [onFound] for each discovered controller. Runs until cancelled. */
    suspend fun listen(ctx: Context, onFound: (Controller) -> Unit) = withContext(Dispatchers.IO) {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Because the lock is not reference counted, the single release in finally undoes the
        // acquire. A failed acquire is swallowed, so listening still goes ahead.
        val lock = wm?.createMulticastLock("stairlights-discovery")?.apply { setReferenceCounted(false) }
        runCatching { lock?.acquire() }
        try {
            while (isActive) {
                val ok = listenOnce(onFound)
                // listenOnce returns true only once the coroutine is cancelled, which also ends
                // this loop. A bind or socket error returns false, and the pause keeps the retries
                // from spinning.
                if (!ok) delay(500) // failed to start or broke off; wait before retrying
            }
        } finally {
            runCatching { lock?.release() }
        }
    }

    /** One active scan: broadcast probes and collect replies for ~900 ms. */
    suspend fun probeOnce(ctx: Context, onFound: (Controller) -> Unit) = withContext(Dispatchers.IO) {
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wm?.createMulticastLock("stairlights-probe")?.apply { setReferenceCounted(false) }
        runCatching { lock?.acquire() }
        var sock: DatagramSocket? = null
        try {
            // The unbound socket gets an ephemeral port, so replies come back to it. The 250 ms
            // timeout lets the loop recheck the deadline and cancellation, so a quiet scan can
            // last up to about 1150 ms.
            sock = DatagramSocket().apply { broadcast = true; soTimeout = 250 }
            val msg = PROBE.toByteArray()
            for (addr in broadcastAddresses()) {
                runCatching { sock.send(DatagramPacket(msg, msg.size, addr, PORT)) }
            }
            // Replies longer than 64 bytes are cut off, so a name is kept to at most 59 bytes
            // after the 5-byte prefix.
            val buf = ByteArray(64)
            val end = System.currentTimeMillis() + 900
            while (System.currentTimeMillis() < end && isActive) {
                try {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    val s = String(p.data, 0, p.length)
                    if (s.startsWith("SLC1|")) {
                        // For example, "SLC1| Hall \n" becomes "Hall". Replies whose name is blank
                        // are dropped.
                        val name = s.substring(5).trim()
                        val host = p.address.hostAddress
                        if (host != null && name.isNotEmpty()) {
                            // onFound runs once per reply. A controller that answers probes sent
                            // to several broadcast addresses can therefore be reported more than
                            // once.
                            onFound(Controller(name, host, System.currentTimeMillis()))
                        }
                    }
                } catch (_: SocketTimeoutException) {
                }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { sock?.close() }
            runCatching { lock?.release() }
        }
    }

    /** Returns true if the socket bound and the receive loop ran to cancellation; false if it failed to start or stopped on an error. */
    private suspend fun listenOnce(onFound: (Controller) -> Unit): Boolean {
        val sock = try {
            // The socket is created unbound so that reuseAddress takes effect before the bind to
            // PORT.
            DatagramSocket(null).apply {
                reuseAddress = true; broadcast = true; soTimeout = 400
                bind(InetSocketAddress(PORT))
            }
        } catch (_: Exception) { return false }
        try {
            val buf = ByteArray(64)
            var lastProbe = 0L
            while (coroutineContext.isActive) {
                val now = System.currentTimeMillis()
                // Since lastProbe starts at 0, the first pass probes at once. After that the 400
                // ms receive timeout makes the gap between probes about 4 to 4.4 s.
                if (now - lastProbe > 4000) {
                    runCatching {
                        val msg = PROBE.toByteArray()
                        for (addr in broadcastAddresses()) sock.send(DatagramPacket(msg, msg.size, addr, PORT))
                    }
                    lastProbe = now
                }
                try {
                    val p = DatagramPacket(buf, buf.size)
                    sock.receive(p)
                    val s = String(p.data, 0, p.length)
                    // Because this socket is bound to PORT, it also receives probes sent from this
                    // device and from other devices. The prefix test drops them.
                    if (s.startsWith("SLC1|")) {
                        val name = s.substring(5).trim()
                        val host = p.address.hostAddress
                        if (host != null && name.isNotEmpty()) {
                            onFound(Controller(name, host, System.currentTimeMillis()))
                        }
                    }
                } catch (_: SocketTimeoutException) {
                }
            }
            return true
        } catch (_: Exception) {
            // Any error other than a timeout ends the session. listen then retries with a new
            // socket.
            return false
        } finally {
            runCatching { sock.close() }
        }
    }

    /** Probe a known host via HTTP to confirm it's a Stair Lights controller. */
    suspend fun probeHttp(host: String): Controller? {
        val api = Api(host)
        // A peers answer supplies the name. A status-only answer gets a fixed name, and if both
        // fail the result is null.
        api.peers()?.let { return Controller(it.first.name, host, System.currentTimeMillis()) }
        api.status()?.let { return Controller("Stair Lights", host, System.currentTimeMillis()) }
        return null
    }

    private fun broadcastAddresses(): List<InetAddress> {
        // A given broadcast setting (a run or a test on loopback) is the only target.
        System.getProperty("stairlights.broadcast")?.let { return listOf(InetAddress.getByName(it)) }
        val out = mutableListOf<InetAddress>()
        runCatching { out.add(InetAddress.getByName("255.255.255.255")) }
        runCatching {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val ni = ifaces.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                // Only up, non-loopback interfaces count, and an address without a broadcast
                // address is skipped.
                for (ia in ni.interfaceAddresses) ia.broadcast?.let { out.add(it) }
            }
        }
        // distinct removes repeats, such as two interfaces that share a subnet.
        return out.distinct()
    }
}
