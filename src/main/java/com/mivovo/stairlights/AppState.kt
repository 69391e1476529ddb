package com.mivovo.stairlights

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mivovo.stairlights.net.Api
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.LiveTick
import com.mivovo.stairlights.net.LiveUdp
import com.mivovo.stairlights.net.Status
import com.mivovo.stairlights.net.UdpCmd
import com.mivovo.stairlights.ui.K
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Link timing thresholds.
private const val UDP_COVER_MS = 1_200L
private const val UDP_FRESH = 2_500L
private const val WIN_MS = 3_000L

/**
 * Single place that owns the controller connection. Everything else just reads
 * [live]/[form]/[online]. Loops:
 *  - [pollStatus]: full state into live and, when the user isn't editing, into form
 *  - [pollLive]/[streamLive]: live frames over HTTP or UDP while someone is watching
 *  - [pollPeers]: this controller and the controllers it knows about
 *  - [linkWatch]: link mode, frame rate and loss
 *
 * After the user touches anything the status poll leaves the form alone for 2s,
 * so a slider never snaps back.
 */
class AppState(private val ctx: Context, internal val scope: CoroutineScope, initialHost: String) {
    var host by mutableStateOf(initialHost); private set
    val api = Api(initialHost)

    var live by mutableStateOf(Status())
        internal set
    var form by mutableStateOf(Status())
        private set
    var online by mutableStateOf(false)
        private set

    /** This controller as it reports itself, and the other controllers it knows plus those heard directly. */
    var me: Controller? by mutableStateOf(null); private set
    var peers by mutableStateOf(listOf<Controller>()); private set

    /** Link health over a trailing window, updated by [linkWatch]. */
    var linkMode by mutableStateOf(LinkMode.NONE); private set
    var linkFps by mutableStateOf(0); private set
    var linkLoss by mutableStateOf(0); private set  // 0-100 %
    private var winStart = 0L
    private var winRecv = 0
    private var lastSeq = -1
    private var winLost = 0

    fun watchLive(on: Boolean) {
        // An unmatched watchLive(false) can never push the count below zero.
        liveWatchers = (liveWatchers + if (on) 1 else -1).coerceAtLeast(0)
    }

    private var lastEdit = 0L
    private var lastLiveSend = 0L
    private val pending = LinkedHashMap<Int, Int>()
    private val pendingLock = Any()
    private var senderBusy = false

    /** Codes that get no HTTP retries; after a failed UDP send on UDP-capable firmware they are dropped. */
    private val noRetry = setOf(K.C_CAL_MOVE, K.C_CAL_MARK)

    // Controllers heard directly over UDP, keyed by ip; dropped after PEER_TTL_MS.
    private val alsoSeen = LinkedHashMap<String, Controller>()
    private val PEER_TTL_MS = 45000L
    // Peer list from the last api.peers() answer.
    private var reported = emptyList<Controller>()

    // Number of screens currently watching live values.
    private var liveWatchers = 0

    @Volatile private var lastTickAt = 0L

    val liveFast: Boolean get() = liveWatchers > 0
    /** The host controller was heard over UDP within the last 40s. */
    val heardOnWifi: Boolean get() = lastHostUdpAt != 0L && System.currentTimeMillis() - lastHostUdpAt < 40000L

    private fun touch() { lastEdit = System.currentTimeMillis() }

    /** A discrete control edit: goes through the coalescing queue. */
    fun send(code: Int, value: Int) { touch(); enqueue(code, value) }

    /** A continuous edit (slider drag, color pick): straight UDP when the controller
     *  supports it, otherwise the coalescing queue. */
    fun sendLive(code: Int, value: Int) {
        touch()
        lastLiveSend = System.currentTimeMillis()
        if (UdpCmd.supported(api.host)) {
            // Each value goes out on its own, with no coalescing and no retry.
            scope.launch { UdpCmd.blast(api.host, code, value) }
        } else {
            enqueue(code, value)
        }
    }

    /**
     * Coalescing queue: one pending value per code, the newest wins (code 18 adds
     * up as offsets around 1000). A single drain coroutine sends them one at a time.
     */
    private fun enqueue(code: Int, value: Int) {
        val startDrain =
            synchronized(pendingLock) {
                val prev = pending[code]
                // Code 18 values are offsets around 1000, so a queued 18 absorbs the new one
                // instead of being replaced: pending 1005 plus new 1003 gives 1008, that is +5 and
                // +3 sent as one +8.
                pending[code] = if (code == K.C_CAL_MOVE && prev != null) value - 1000 + prev else value
                // Only the caller that flips senderBusy starts a drain. It is cleared under the
                // same lock once the queue is empty, so a value is never left queued with no drain
                // running.
                if (!senderBusy) { senderBusy = true; true } else false
            }
        if (startDrain) scope.launch { drainPending() }
    }

    private suspend fun drainPending() {
        while (true) {
            val (code, value) =
                synchronized(pendingLock) {
                    val entry = pending.entries.firstOrNull()
                    if (entry == null) {
                        senderBusy = false
                        null
                    } else {
                        pending.remove(entry.key)
                        entry.key to entry.value
                    }
                } ?: return
            // UDP first; on failure fall back to /cmd with up to three attempts,
            // stopping early once a newer value for the same code is queued.
            if (UdpCmd.send(api.host, code, value)) continue
            val noRetry = code in this.noRetry
            // Codes in noRetry get no HTTP fallback when the controller takes UDP commands.
            if (noRetry && UdpCmd.supported(api.host)) continue
            var attempt = 1
            while (true) {
                // Codes in noRetry get at most one HTTP attempt, whatever its result.
                if (api.cmd(code, value) || noRetry) break
                // A newer value for this code is already queued and will be sent next, so further
                // retries of this one would be wasted.
                if (synchronized(pendingLock) { pending.containsKey(code) } || attempt >= 3) break
                // Backoff between attempts is 90ms, then 180ms.
                delay(90L * attempt)
                attempt += 1
            }
        }
    }

    /** A local edit of the form. Touches first so the status poll doesn't overwrite it. */
    fun edit(block: (Status) -> Status) { touch(); form = block(form) }

    /** Edits one form field and sends it: live while the control moves, else through the queue. */
    internal fun put(code: Int, v: Int, moving: Boolean, set: (Status, Int) -> Status) {
        edit { set(it, v) }
        if (moving) sendLive(code, v) else send(code, v)
    }

    /** Manual fill: [fill] % of [unit], live while dragging; on release the offset means "apply now". */
    fun manualFill(unit: Int, fill: Int, applyImmediately: Boolean = false) {
        val n = (unit * fill / 100f).roundToInt()
        if (applyImmediately) send(K.C_MANUAL, n + K.MANUAL_OFFSET) else sendLive(K.C_MANUAL, n)
    }
    fun exitManual() = send(K.C_MANUAL_EXIT, 0)

    fun handleBri(v: Int) = put(K.C_BRIGHT, v.coerceIn(5, 100), true) { s, x -> s.copy(br = x) }
    fun handleBriRelease(v: Int) = put(K.C_BRIGHT, v, false) { s, x -> s.copy(br = x) }
    fun handleCycle(v: Int) = put(K.C_CYCLETIME, v.coerceIn(2, 60), true) { s, x -> s.copy(pcs = x) }
    fun releaseCycle(v: Int) = put(K.C_CYCLETIME, v, false) { s, x -> s.copy(pcs = x) }
    fun handleAnim(v: Int) = put(K.C_ANIM, v, false) { s, x -> s.copy(pan = x) }

    fun modeChanged(v: Int) = put(K.C_MODE, v, false) { s, x -> s.copy(mode = x) }
    fun colourPicked(v: Int) = put(K.C_COLOR, v, true) { s, x -> s.copy(col = x) }
    fun speedChanged(v: Int) = put(K.C_SPEED, v, true) { s, x -> s.copy(sp = x) }
    fun speedFinished(v: Int) = put(K.C_SPEED, v, false) { s, x -> s.copy(sp = x) }
    fun delayChanged(v: Int) = put(K.C_OFFDELAY, v, true) { s, x -> s.copy(wt = x) }
    fun delayFinished(v: Int) = put(K.C_OFFDELAY, v, false) { s, x -> s.copy(wt = x) }
    fun fadeChanged(v: Int) = put(K.C_PIXFADE, v, true) { s, x -> s.copy(fd = x) }
    fun fadeFinished(v: Int) = put(K.C_PIXFADE, v, false) { s, x -> s.copy(fd = x) }
    fun groupChanged(v: Int) = put(K.C_GROUP, v, true) { s, x -> s.copy(gp = x) }
    fun groupFinished(v: Int) = put(K.C_GROUP, v, false) { s, x -> s.copy(gp = x) }
    fun lengthChanged(v: Int) = put(K.C_PIXLEN, v, true) { s, x -> s.copy(pl = x) }
    fun lengthFinished(v: Int) = put(K.C_PIXLEN, v, false) { s, x -> s.copy(pl = x) }
    fun countChanged(v: Int) = put(K.C_STAIRCOUNT, v, true) { s, x -> s.copy(sc = x) }
    fun countFinished(v: Int) = put(K.C_STAIRCOUNT, v, false) { s, x -> s.copy(sc = x) }
    fun stairFadeChanged(v: Int) = put(K.C_STAIRFADE, v, true) { s, x -> s.copy(sf = x) }
    fun stairFadeFinished(v: Int) = put(K.C_STAIRFADE, v, false) { s, x -> s.copy(sf = x) }

    // Consecutive failed status polls; 3 or more marks the controller offline.
    private var failStreak = 0
    suspend fun pollStatus() {
        while (scope.isActive) {
            // Never contend with a recent live command.
            if (System.currentTimeMillis() - lastLiveSend < 400L) { delay(120); continue }
            val got =
                api.status()
            if (got == null) {
                failStreak += 1
                // One or two failed polls leave online as it is. The third in a row marks the
                // controller offline and slows polling to 2s.
                if (failStreak >= 3) online = false
                delay(if (failStreak >= 3) 2000L else 400L)
                continue
            }
            failStreak = 0
            online = true
            val now = System.currentTimeMillis()
            // While live ticks are arriving, keep their fresher fields.
            live =
                if (liveFast && now - lastTickAt < 1500) {
                    val a = this.live
                    got.copy(
                        top = a.top,
                        bot = a.bot,
                        act = a.act,
                        hf = a.hf,
                        sm = a.sm,
                        pm = a.pm,
                        smt = a.smt,
                        smb = a.smb,
                        pmt = a.pmt,
                        pmb = a.pmb
                    )
                } else {
                    got
                }
            // Never replace what the user is mid-edit with an old snapshot.
            if (now - lastEdit > 2000L) form = got
            // Fast while recently edited or running; slower while UDP is active or idle.
            val udp = now - lastUdpAt < UDP_FRESH
            val rate = when {
                now - lastEdit < 5000L -> 250L
                udp -> 1200L
                // Idle means lc at or below 0 and act at 0.
                got.lc <= 0 && got.act == 0 -> 1500L
                else -> 250L
            }
            delay(rate)
        }
    }

    suspend fun pollLive() {
        var slow = 0
        while (scope.isActive) {
            if (!liveFast) { delay(200); continue }
            if (System.currentTimeMillis() - lastLiveSend < 400L) { delay(120); continue }
            // The UDP stream is delivering ticks; no need for HTTP.
            if (System.currentTimeMillis() - lastUdpAt < UDP_COVER_MS) { delay(200); continue }
            val t = System.currentTimeMillis()
            val got =
                api.live()
            if (got == null) {
                slow += 1
                // After three misses in a row the retry slows to 1.5s.
                delay(if (slow > 2) 1500L else 600L)
            } else {
                slow = 0
                applyTick(got, seq = -1, udp = false)
                // Poll faster when the round trip was quick.
                val lat = System.currentTimeMillis() - t
                delay(if (lat <= 400) 300L else 600L)
            }
        }
    }

    /** UDP live stream while someone is watching; restarts after a short pause when it ends. */
    suspend fun streamLive() {
        while (scope.isActive) {
            if (!liveFast) { delay(200); continue }
            LiveUdp.stream(api.host, { liveFast && scope.isActive }) { t, seq -> applyTick(t, seq, udp = true) }
            delay(400L)
        }
    }

    /**
     * One live sample, from either lane. UDP samples carry a 16-bit seq: a repeat
     * of the last seq is dropped and gaps are counted as lost frames.
     */
    internal fun applyTick(t: LiveTick, seq: Int, udp: Boolean) {
        val now = System.currentTimeMillis()
        lastTickAt = now
        if (udp) lastUdpAt = now

        // Counters and live are changed inside the scope coroutine, not on the caller of
        // applyTick. Only lastTickAt and lastUdpAt are written directly.
        scope.launch {
            if (udp && seq >= 0) {
                // A repeated seq counts neither as received nor as lost.
                if (seq == lastSeq) return@launch
                if (lastSeq >= 0) {
                    // Wrap-safe gap between seqs; larger jumps are not counted.
                    val gap = ((seq - lastSeq) and 0xFFFF) - 1
                    if (gap in 1..64) winLost += gap
                }
                lastSeq = seq
            }
            winRecv += 1

            live = live.copy(
                top = t.top, bot = t.bot, act = t.act,
                hf = t.hf,
                sm = t.sm,
                pm = t.pm,
                smt = t.smt,
                smb = t.smb,
                pmt = t.pmt,
                pmb = t.pmb,
            )
        }
    }

    // Every 500ms: frame rate and loss over a 3s window, and the current link mode.
    suspend fun linkWatch() {
        while (scope.isActive) {
            delay(500)
            val now = System.currentTimeMillis()
            // The first pass only opens the window.
            if (winStart == 0L) winStart = now
            val span = now - winStart
            if (span >= WIN_MS) {
                // Example: 45 frames over a 3.0s span gives 15 fps.
                linkFps = (winRecv / (span / 1000f)).roundToInt()
                val total = winRecv + winLost
                // Example: 45 received and 5 lost gives 5 * 100 / 50 = 10 %.
                linkLoss = if (total > 0) winLost * 100 / total else 0
                winStart = now
                winRecv = 0
                winLost = 0
            }
            val mode = when {
                !liveFast -> LinkMode.NONE
                now - lastUdpAt < UDP_FRESH -> LinkMode.UDP
                now - lastTickAt < 3000L -> LinkMode.WIFI
                else -> LinkMode.NONE
            }
            // A lane change resets the window and lastSeq, so seqs from the previous lane are not
            // counted as loss.
            if (mode != linkMode) {
                linkMode = mode
                winStart = now
                winRecv = 0
                winLost = 0
                lastSeq = -1
                linkFps = 0
                linkLoss = 0
            }
            // With no link, fps and loss read 0 even if the mode did not change.
            if (mode == LinkMode.NONE) {
                linkFps = 0
                linkLoss = 0
            }
        }
    }

    private var lastHostUdpAt = 0L
    @Volatile private var lastUdpAt = 0L

    /** A controller heard over UDP: the host only refreshes [heardOnWifi], others join [peers]. */
    fun sawPeer(c: Controller) {
        if (c.ip.isBlank()) return
        if (c.ip == host) {
            lastHostUdpAt = System.currentTimeMillis()
            return
        }
        alsoSeen[c.ip] = c
        val list = merged(reported)
        // The state is written only when the list changed.
        if (list != peers) peers = list
    }

    // Reported peers first, then directly heard ones not already listed; the host is left out.
    private fun merged(fromController: List<Controller>): List<Controller> {
        val cut = System.currentTimeMillis() - PEER_TTL_MS
        // Expired direct sightings are removed before every merge.
        alsoSeen.entries.removeAll { it.value.lastSeen < cut }
        val map = LinkedHashMap<String, Controller>()
        for (c in fromController) {
            // Reported entries take priority. Directly heard ones fill in only ips not already
            // present, and the host is left out.
            if (c.ip.isNotBlank() && c.ip != host) map[c.ip] = c
        }
        for ((ip, c) in alsoSeen) {
            if (ip != host) map.putIfAbsent(ip, c)
        }
        return map.values.toList()
    }

    // Peer poll: first answer after 4s, then every 20s.
    suspend fun pollPeers() {
        // Direct sightings from before this poll loop started are discarded.
        alsoSeen.clear()
        var first = true
        while (scope.isActive) {
            if (System.currentTimeMillis() - lastLiveSend < 400L) { delay(200); continue }
            val got = api.peers()
            if (got != null) {
                val (self, list) = got
                me = self
                reported = list
                val next = merged(list)
                if (next != peers) peers = next
            }
            delay(if (first) 4000L else 20000L)
            first = false
        }
    }
}
