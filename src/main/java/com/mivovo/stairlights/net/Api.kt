/*
 * Wraps a controller's HTTP API. Every read goes through get, which runs a GET on the IO
 * dispatcher with per-call timeouts, returns the body only for 2xx replies and records the failing
 * path and reason in lastError. Public methods parse that body as JSON into result types, and give
 * null or false when the request or the parsing fails. host is read afresh on each request, so it
 * can be changed between calls. otaUpdate skips get and POSTs a hand-built multipart body in
 * fixed-length streaming mode.
 */
package com.mivovo.stairlights.net

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client for the STAIRLIGHTS controller HTTP API. */
class Api(host: String) {
    /**
     * Volatile so a change made on one thread is seen by requests running on IO threads.
     */
    @Volatile var host: String = host

    // Last network failure (path + reason).
    @Volatile var lastError: String = ""
        /**
         * Only get writes it, and any 2xx reply clears it, so it describes the latest request
         * rather than the worst one; otaUpdate never touches it.
         */
        private set
    private fun url(path: String) = URL("http://$host$path")

    /**
     * cms and rms are the connect and read timeouts in milliseconds; caching is off and
     * Connection: close is sent, so each call opens a fresh socket.
     */
    private fun conn(path: String, cms: Int, rms: Int): HttpURLConnection =
        (url(path).openConnection() as HttpURLConnection).apply {
            connectTimeout = cms; readTimeout = rms; useCaches = false
            setRequestProperty("Connection", "close")
        }

    /**
     * Decodes the whole stream as UTF-8 and closes it.
     */
    private fun InputStream.readAll(): String =
        bufferedReader().use { it.readText() }

    /**
     * Common socket failures map to short phrases; any other exception becomes its class name plus
     * message, e.g. an IOException with message "x" gives "IOException: x".
     */
    private fun describe(e: Exception): String = when (e) {
        is java.net.SocketTimeoutException -> "timed out"
        is java.net.ConnectException -> "connection refused"
        is java.net.NoRouteToHostException -> "no route to host"
        is java.net.UnknownHostException -> "name not resolved"
        is java.net.PortUnreachableException -> "port unreachable"
        else -> "${e::class.simpleName ?: "failed"}${e.message?.let { ": $it" } ?: ""}"
    }

    /**
     * Defaults allow 2.5 s to connect and 3.5 s to read; a non-2xx reply gives null with e.g.
     * "/status -> HTTP 404" in lastError.
     */
    private suspend fun get(path: String, cms: Int = 2500, rms: Int = 3500): String? =
        withContext(Dispatchers.IO) {
            var c: HttpURLConnection? = null
            try {
                c = conn(path, cms, rms)
                // Reading responseCode sends the request, and any exception it throws lands in the
                // catch.
                val code = c.responseCode
                if (code in 200..299) {
                    val body = c.inputStream.readAll()
                    lastError = ""
                    return@withContext body
                }
                lastError = "$path -> HTTP $code"
                return@withContext null
            } catch (e: Exception) {
                lastError = "$path -> ${describe(e)}"
                return@withContext null
            } finally {
                // Runs on every path after the body is read, so the connection is released even on
                // error.
                c?.disconnect()
            }
        }

    /**
     * A body that is not valid JSON, or that Status.parse rejects, gives null while lastError
     * stays cleared.
     */
    suspend fun status(): Status? = get("/status")?.let {
        try { Status.parse(JSONObject(it)) } catch (e: Exception) { null }
    }

    suspend fun live(): LiveTick? = get("/live", 900, 1200)?.let {
        try { LiveTick.parse(JSONObject(it)) } catch (e: Exception) { null }
    }

    /**
     * Only checks that /status answers 2xx; the body is not parsed.
     */
    suspend fun reachable(): Boolean = get("/status", 1200, 1500) != null

    /** Send a peer hint for [ip]; true if the controller answers ok. */
    suspend fun peerHint(ip: String): Boolean =
        get("/peerhint?i=" + java.net.URLEncoder.encode(ip, "UTF-8"), 1200, 1500)
            ?.let { runCatching { JSONObject(it).optInt("ok") == 1 }.getOrDefault(false) }
            ?: false

    /** This controller and the peer controllers it reports. */
    suspend fun peers(): Pair<Controller, List<Controller>>? =
        get("/peers", 2000, 2500)?.let {
            try {
                val j = JSONObject(it)
                // Missing fields fall back to "Controller" and this client's own host.
                val me = Controller(j.optString("me", "Controller"),
                                    j.optString("ip", host))
                val arr = j.optJSONArray("p")
                // A missing "p" array gives an empty list; arr!! is reached only when the range is
                // non-empty, so arr is non-null there.
                val list = (0 until (arr?.length() ?: 0)).map { i ->
                    val o = arr!!.getJSONObject(i)
                    Controller(o.optString("n"), o.optString("i"))
                }
                me to list
            } catch (e: Exception) { null }
        }

    /** Execute a command code on the controller. */
    suspend fun cmd(c: Int, v: Int): Boolean =
        get("/cmd?c=$c&v=$v", 1200, 1500) != null

    /**
     * Percent-encodes a query value as UTF-8 form data, so a space becomes "+".
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    // ---- Setup wizard endpoints ---------------------------------------------

    /** Send the city label to the controller. */
    suspend fun setCity(city: String) { get("/city?c=" + enc(city)) }

    /** Send a license code; true if the controller answers ok. */
    suspend fun license(code: String): Boolean =
        get("/license?c=" + enc(code))
            ?.let { runCatching { JSONObject(it).optInt("ok") == 1 }.getOrDefault(false) } ?: false

    /** Send a license code for the display; true if the controller answers ok. */
    suspend fun displayLicense(code: String): Boolean =
        get("/dlicense?c=" + enc(code))
            ?.let { runCatching { JSONObject(it).optInt("ok") == 1 }.getOrDefault(false) } ?: false

    /** [networks, currentSsid]. Uses a long read timeout. */
    suspend fun scan(): Pair<List<WifiNet>, String>? =
        get("/scan", 3000, 9000)?.let {
            try {
                val j = JSONObject(it)
                val arr = j.optJSONArray("n")
                val nets = (0 until (arr?.length() ?: 0)).map { i ->
                    val o = arr!!.getJSONObject(i)
                    WifiNet(o.optString("s"), o.optInt("r"), o.optInt("e") == 1)
                }
                // A missing "cur" gives an empty string.
                nets to j.optString("cur", "")
            } catch (e: Exception) { null }
        }

    /** Ask the controller to join a network; true if it answers ok. */
    suspend fun joinWifi(ssid: String, pass: String): Boolean =
        get("/wifisave?j=1&s2=${enc(ssid)}&p=${enc(pass)}", 3000, 6000)
            ?.let { runCatching { JSONObject(it).optInt("ok") == 1 }.getOrDefault(false) } ?: false

    /** Clear the networks saved on the controller. */
    suspend fun forgetWifi() { get("/wifisave?j=1&clr=1", 3000, 4000) }

    /** Wi-Fi state of the controller: [connected, ip, secs]. */
    suspend fun wifiStat(): Triple<Boolean, String, Long>? =
        get("/wifistat", 2000, 3000)?.let {
            runCatching {
                val j = JSONObject(it)
                // Missing fields default to false, an empty ip and 0 secs.
                Triple(j.optInt("up") == 1, j.optString("ip", ""), j.optLong("secs"))
            }.getOrNull()
        }

    suspend fun qrInfo(): QrInfo? =
        get("/qrinfo", 2000, 3000)?.let {
            runCatching {
                val j = JSONObject(it)
                // "on" defaults to 1 when absent, so a reply without it yields true.
                QrInfo(j.optString("ssid"), j.optString("pass"), j.optInt("on", 1) == 1)
            }.getOrNull()
        }

    /** Send Wi-Fi credentials to the display; true if the controller answers ok. */
    suspend fun displayWifi(ssid: String, pass: String): Boolean =
        get("/dwifi?s=${enc(ssid)}&p=${enc(pass)}")
            ?.let { runCatching { JSONObject(it).optInt("ok") == 1 }.getOrDefault(false) } ?: false

    /**
     * Stream a firmware image to /update as a fixed-length multipart upload.
     * [openStream] must return a fresh stream of exactly [size] bytes.
     * [onProgress] is called with 0..100 as bytes are sent.
     */
    suspend fun otaUpdate(
        size: Long,
        openStream: () -> InputStream,
        onProgress: (Int) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The boundary differs per call because it is built from the clock.
        val boundary = "----StairLights" + System.currentTimeMillis()
        val head = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"f\"; filename=\"firmware.bin\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray()
        val tail = ("\r\n--$boundary--\r\n").toByteArray()
        var c: HttpURLConnection? = null
        try {
            c = conn("/update?sz=$size", 4000, 120_000).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The declared length must equal the bytes written: head, then size image bytes,
                // then tail. If the stream yields a different count, the connection rejects the
                // request and a failure is returned.
                setFixedLengthStreamingMode(head.size + size + tail.size)
            }
            val out = c.outputStream
            out.write(head)
            var sent = 0L
            var lastPct = -1
            openStream().buffered().use { input ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream; 0 is also treated as the end.
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    sent += n
                    // Percent is floored, e.g. 8192 of 20000 bytes gives 40, and it is reported
                    // only when it changes; with size 0 it reports 0 once.
                    val pct = if (size > 0) (sent * 100 / size).toInt() else 0
                    if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                }
            }
            out.write(tail)
            out.flush()
            val code = c.responseCode
            // A non-2xx reply is read from errorStream, falling back to inputStream when that is
            // null.
            val body = (if (code in 200..299) c.inputStream else c.errorStream ?: c.inputStream).readAll()
            // A body that is not JSON throws and becomes a failure; any ok value other than 1
            // takes its message from err, or "update error".
            val j = JSONObject(body)
            if (j.optInt("ok") == 1) Result.success(Unit)
            else Result.failure(Exception(j.optString("err", "update error")))
        } catch (e: Exception) {
            // Network, stream and JSON exceptions all become failures here, and lastError is not
            // updated.
            Result.failure(e)
        } finally {
            c?.disconnect()
        }
    }
}
