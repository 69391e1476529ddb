// A stand-in for the stair-lights controller device, for running and testing the app on loopback.
// It serves the controller's HTTP API on <ip>:80 and its UDP protocol (discovery, commands, live
// frames) on <ip>:49111, keeping a plain status map. Licence codes are always refused.
// Run: java -cp <classes>:kotlin-stdlib.jar com.mivovo.stairlights.stub.ControllerStandInKt \
//      Stairs-Hall@127.0.0.2 Stairs-Cellar@127.0.0.3
package com.mivovo.stairlights.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

class ControllerStandIn(
    val ip: String,
    val name: String,
    val peers: List<Pair<String, String>> = emptyList(),
    val networks: List<Triple<String, Int, Boolean>> = emptyList(),
) {
    /** Every key the app's Status reads; lock on the map itself for compound reads. */
    val status: MutableMap<String, Any> = Collections.synchronizedMap(defaults())
    private val cmdLog = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val reqLog = CopyOnWriteArrayList<String>()
    /** (code, value) of every command received, from /cmd and SLC1C. */
    val commands: List<Pair<Int, Int>> get() = cmdLog
    /** Every HTTP request URI received, e.g. "/cmd?c=26&v=40". */
    val requests: List<String> get() = reqLog

    private var startAt = System.currentTimeMillis()
    private var clockSec = startAt / 1000  // the second ep last advanced at
    private var cur = ""                 // joined network
    private var joinSsid: String? = null
    private var joinAt = 0L
    private var walk = 0                 // 1 up, -1 down
    private var lit = 0
    private var savedStp = 0
    private var seq = 0
    private val subs = HashMap<SocketAddress, Long>()  // live subscriber -> expiry
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var udp: DatagramSocket? = null
    private var bcast: DatagramSocket? = null
    private var ticker: Thread? = null
    @Volatile private var running = false

    /** Powers the stand-in on (again, after [stop]): uptime counts from now; its status is kept. */
    fun start(): ControllerStandIn {
        running = true
        startAt = System.currentTimeMillis()
        pool = Executors.newCachedThreadPool()
        http = HttpServer.create(InetSocketAddress(ip, 80), 0).apply {
            createContext("/") { ex -> runCatching { onHttp(ex) }; ex.close() }
            executor = pool
            start()
        }
        udp = udpSocket(ip).also { rx(it) }
        // Sockets bound to 127.0.0.x do not get datagrams sent to 127.255.255.255, so probes are
        // heard on that address too; answers still leave from udp, whose address the app records.
        bcast = udpSocket("127.255.255.255").also { rx(it) }
        ticker = thread(isDaemon = true) { while (running) { tick(); Thread.sleep(100) } }
        log("listening on $ip:80 and udp $ip:$PORT")
        return this
    }

    fun stop() {
        running = false
        http?.stop(0); pool?.shutdownNow(); udp?.close(); bcast?.close()
        ticker?.join()
    }

    private fun defaults(): LinkedHashMap<String, Any> {
        val m = LinkedHashMap<String, Any>()
        ("mode=1 col=1 br=100 sp=10 wt=1 fd=5 gp=10 pl=200 sc=24 sf=5 st=1 up=0 top=0 bot=0 act=0 " +
            "pos=0 wtd=0 wtl=0 pu=0 pd=0 hs=0 w=0 hf=0 cal=0 cs=0 stp=0 pty=0 sm=0 lc=0 pm=0 smt=0 " +
            "smb=0 pmt=0 pmb=0 pa=0 pcs=10 pan=1 net=0 ep=0 wxt=0 wxc=-1 hum=-1 wnd=-1 wdr=-1 ap=1 " +
            "no=0 id=-1 lic=0 licd=30 dl=0 it=1 ge=0 cp=1 dlic=0 ho=-2 eo=0 cl=0 co=0")
            .split(" ").forEach { val (k, v) = it.split("="); m[k] = v.toInt() }
        m["cty"] = ""; m["dw"] = ""; m["wnm"] = ""; m["fw"] = "1.0.0"
        m["mac"] = "02:00:00:00:00:%02X".format(ip.substringAfterLast('.').toInt())
        return m
    }

    private fun i(k: String) = status[k] as Int

    // Lights the first n steps (or the last n when down); sm and pm carry the same mask.
    private fun lights(n: Int, down: Boolean = false) {
        val top = minOf(i("sc"), 31)
        val k = n.coerceIn(0, top)
        val m = ((1 shl k) - 1) shl (if (down) top - k else 0)
        status["sm"] = m; status["pm"] = m; status["lc"] = k
    }

    /** Applies one command code as the controller would; false for codes it does not know. */
    private fun apply(c: Int, v: Int): Boolean = synchronized(status) {
        cmdLog += c to v
        FIELDS[c]?.let { status[it] = v; return true }
        when (c) {
            8, 9 -> { walk = if (c == 8) 1 else -1; lit = 0; status["act"] = 1 }
            11 -> { walk = 0; lights(0); status["act"] = 0 }
            15 -> if (v >= 1000) lights(v - 1000)
            16 -> lights(0)
            17 -> { status["cal"] = 1; status["cs"] = 0; status["cl"] = 0 }
            18 -> status["cl"] = maxOf(0, i("cl") + v - 1000)
            19 -> status["cs"] = i("cs") + 1
            20 -> { savedStp = i("cs"); status["stp"] = savedStp; status["cal"] = 0 }
            21 -> status["cal"] = 0
            22 -> { status["cal"] = 0; status["stp"] = savedStp }
            // A restart while on a home Wi-Fi comes up without the hotspot.
            13 -> { startAt = System.currentTimeMillis(); status["up"] = 0; if (cur.isNotEmpty()) status["ap"] = 0 }
            35 -> {
                if (v != 1234) return false
                status.clear(); status.putAll(defaults())
                cur = ""; joinSsid = null; walk = 0; savedStp = 0; startAt = System.currentTimeMillis()
            }
            else -> return false
        }
        true
    }

    // Every 100 ms: uptime, a finished join (the hotspot stays on), the clock, the walk, and one
    // live frame to each subscriber.
    private fun tick() = synchronized(status) {
        val now = System.currentTimeMillis()
        status["up"] = ((now - startAt) / 1000).toInt()
        joinSsid?.let { if (now - joinAt >= 3000) { cur = it; joinSsid = null; status["wnm"] = it; status["net"] = 1 } }
        // With internet the clock is set to the current time (unless ep was given) and runs on.
        val sec = now / 1000
        if (i("net") != 0) status["ep"] = if (i("ep") == 0) sec.toInt() else i("ep") + (sec - clockSec).toInt()
        clockSec = sec
        if (walk != 0 && lit < minOf(i("sc"), 31)) { lit++; lights(lit, walk < 0) }
        val flags = i("top") or (i("bot") shl 1) or (i("act") shl 2) or ((i("hf") and 3) shl 3)
        val f = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN)
        f.put("SLC1F".toByteArray()).put(1).put(flags.toByte()).put(ByteArray(3))
        for (k in listOf("sm", "smt", "smb", "pm", "pmt", "pmb")) f.putInt(i(k))
        f.putShort(seq.toShort()); seq = (seq + 1) and 0xFFFF
        synchronized(subs) {
            subs.values.removeIf { it < now }
            for (a in subs.keys) send(f.array(), a)
        }
    }

    private fun udpSocket(addr: String) =
        DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(addr, PORT)) }

    private fun send(b: ByteArray, to: SocketAddress) {
        runCatching { udp?.send(DatagramPacket(b, b.size, to)) }
    }

    private fun rx(s: DatagramSocket) = thread(isDaemon = true) {
        val buf = ByteArray(64)
        while (!s.isClosed) runCatching {
            val p = DatagramPacket(buf, buf.size)
            s.receive(p)
            onUdp(p.data.copyOf(p.length), p.socketAddress)
        }
    }

    private fun onUdp(d: ByteArray, from: SocketAddress) {
        when (String(d, 0, minOf(5, d.size), Charsets.ISO_8859_1)) {
            "SLC1?" -> { log("UDP SLC1? from $from"); send("SLC1|$name".toByteArray(), from) }
            "SLC1C" -> if (d.size >= 12) {
                val c = d[7].toInt() and 0xFF
                val v = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).getInt(8)
                log("UDP SLC1C c=$c v=$v")
                apply(c, v)
                send("SLC1A".toByteArray() + d[5] + d[6], from)
            }
            "SLC1L" -> {
                log("UDP SLC1L from $from")
                synchronized(subs) { subs[from] = System.currentTimeMillis() + 3000 }
            }
        }
    }

    private fun onHttp(ex: HttpExchange) {
        val uri = ex.requestURI
        log("${ex.requestMethod} $uri")
        reqLog += uri.toString()
        val q = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            dec(it.substringBefore("=")) to dec(it.substringAfter("=", ""))
        }
        if (uri.path == "/update") {
            // File bytes = body minus the multipart head (up to the blank line) and the tail.
            val data = ex.requestBody.readBytes()
            val b = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
            val head = String(data, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
            val n = data.size - head - "\r\n--$b--\r\n".length
            return reply(ex, if (n.toLong() == q["sz"]?.toLongOrNull()) ok(true)
                             else obj("ok" to 0, "err" to "size mismatch"))
        }
        val now = System.currentTimeMillis()
        val body = synchronized(status) {
            when (uri.path) {
                "/status" -> json(status)
                "/live" -> json(status.filterKeys { it in LIVE })
                "/peers" -> obj("me" to name, "ip" to ip,
                    "p" to arr(peers.map { obj("n" to it.first, "i" to it.second) }))
                "/peerhint" -> ok(true)
                "/cmd" -> ok(apply(q["c"]?.toIntOrNull() ?: -1, q["v"]?.toIntOrNull() ?: 0))
                "/city" -> { status["cty"] = q["c"].orEmpty(); ok(true) }
                "/license", "/dlicense" -> ok(false)
                "/scan" -> obj("n" to arr(networks.map { obj("s" to it.first, "r" to it.second, "e" to if (it.third) 1 else 0) }),
                    "cur" to cur)
                "/wifisave" -> when {
                    q["clr"] == "1" -> { cur = ""; joinSsid = null; joinAt = 0; status["ap"] = 1; status["wnm"] = ""; status["net"] = 0; ok(true) }
                    networks.any { it.first == q["s2"] } -> { joinSsid = q["s2"]; joinAt = now; ok(true) }
                    else -> ok(false)
                }
                "/wifistat" -> {
                    val up = joinSsid == null && cur.isNotEmpty()
                    obj("up" to if (up) 1 else 0, "ip" to if (up) ip else "",
                        "secs" to if (joinAt > 0) (now - joinAt) / 1000 else 0)
                }
                "/qrinfo" -> obj("ssid" to "iotstair-" + name.lowercase().filter { it.isLetterOrDigit() },
                    "pass" to "12345678", "on" to i("ap"))
                "/dwifi" -> if (i("dl") != 0) { status["dw"] = q["s"].orEmpty(); ok(true) } else ok(false)
                else -> null
            }
        }
        if (body == null) reply(ex, "not found", 404) else reply(ex, body)
    }

    private fun reply(ex: HttpExchange, body: String, code: Int = 200) {
        val b = body.toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun log(s: String) = println("[$name] $s")

    private companion object {
        const val PORT = 49111
        val LIVE = setOf("sm", "smt", "smb", "pm", "pmt", "pmb", "top", "bot", "act", "hf")
        // Command code -> the status field it sets (K's C_* constants).
        val FIELDS = mapOf(1 to "sp", 2 to "mode", 3 to "col", 4 to "fd", 5 to "wt", 6 to "gp",
            7 to "pl", 10 to "pty", 14 to "st", 23 to "sc", 25 to "sf", 26 to "br", 28 to "no",
            29 to "pa", 30 to "pcs", 31 to "pan", 32 to "it", 33 to "ge", 34 to "cp", 36 to "co")

        // Hand-written JSON: strings quoted, Raw inserted as is, anything else via toString.
        class Raw(val s: String)
        fun q(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        fun json(m: Map<String, Any>) = m.entries.joinToString(",", "{", "}") { (k, v) ->
            q(k) + ":" + when (v) { is String -> q(v); is Raw -> v.s; else -> v.toString() }
        }
        fun obj(vararg kv: Pair<String, Any>) = json(linkedMapOf(*kv))
        fun arr(items: List<String>) = Raw(items.joinToString(",", "[", "]"))
        fun ok(b: Boolean) = obj("ok" to if (b) 1 else 0)
        fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
    }
}

/**
 * Starts one stand-in per "Name@ip", each with the others as its peers and a few Wi-Fi networks
 * around, and with the given [status] fields (whole numbers, else text) set before it starts.
 */
fun startStandIns(specs: List<String>, status: Map<String, String> = emptyMap()): List<ControllerStandIn> {
    val all = specs.map { it.substringBefore("@") to it.substringAfter("@") }
    val nets = listOf(Triple("HomeNet", -55, true), Triple("Garage", -72, true), Triple("Guest", -80, false))
    return all.map { (name, ip) ->
        ControllerStandIn(ip, name, all.filter { it.second != ip }, nets)
            .apply { status.forEach { (k, v) -> this.status[k] = v.toIntOrNull() ?: v } }.start()
    }
}

fun main(args: Array<String>) {
    if (args.isEmpty()) return println("usage: ControllerStandInKt Name@127.0.0.2 [Name2@127.0.0.3 ...]")
    startStandIns(args.toList())
    Thread.currentThread().join()
}
