package com.mivovo.stairlights.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.PatternMatcher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.net.Inet4Address
import kotlinx.coroutines.delay

/**
 * Binds the process to a Wi-Fi network and tracks its gateway and the
 * hotspot-join state.
 */
class WifiBinder(ctx: Context) {

    private val appCtx = ctx.applicationContext
    private val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wm = appCtx.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /** Whether Wi-Fi is switched on. */
    var wifiEnabled by mutableStateOf(true)
        private set

    // Low-latency lock on Android 10+, high-performance lock before that.
    // Not reference-counted; held between start() and stop().
    private val wifiLock = wm?.createWifiLock(
        if (Build.VERSION.SDK_INT >= 29) {
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY
        } else {
            @Suppress("DEPRECATION")
            WifiManager.WIFI_MODE_FULL_HIGH_PERF
        },
        "stairlights-latency",
    )?.apply { setReferenceCounted(false) }

    /** Gateway address of the bound network, or null when not bound. */
    var gateway by mutableStateOf<String?>(null)
        private set
    var bound by mutableStateOf(false)
        private set

    /** Hotspot-join state. */
    var hotspotJoining by mutableStateOf(false)
        private set
    var hotspotJoined by mutableStateOf(false)
        private set
    var hotspotName by mutableStateOf<String?>(null)
        private set
    var hotspotError by mutableStateOf("")
        private set

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var wifiStateReceiver: BroadcastReceiver? = null
    private var boundNet: Network? = null

    fun start() {
        // start() is idempotent, since a second call would register duplicate callbacks and
        // receivers.
        if (callback != null) return
        runCatching { wifiLock?.acquire() }
        // Without a WifiManager, Wi-Fi is reported as enabled rather than blocking the UI.
        wifiEnabled = wm?.isWifiEnabled ?: true
        val wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                wifiEnabled = wm?.isWifiEnabled ?: true
            }
        }
        runCatching {
            ContextCompat.registerReceiver(
                appCtx,
                wifiReceiver,
                IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // The receiver is stored only after registration succeeds, so stop() unregisters only
            // what was actually registered.
            wifiStateReceiver = wifiReceiver
        }
        // Any Wi-Fi network, including ones without internet access.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // While the hotspot is pinned, this callback must not rebind or touch boundNet and
                // gateway, or it would pull the process off the joined hotspot. It still reports
                // bound, since some Wi-Fi is up.
                if (!pinnedToHotspot) {
                    runCatching { cm.bindProcessToNetwork(network) }
                    boundNet = network
                    gateway = gatewayOf(cm.getLinkProperties(network))
                }
                bound = true
            }

            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                if (pinnedToHotspot) return
                gateway = gatewayOf(lp)
            }

            override fun onLost(network: Network) {
                // Only the network the process is bound to matters here, and only while the hotspot
                // is not pinned. Losing any other Wi-Fi network leaves the binding and gateway as
                // they are.
                if (network != boundNet || pinnedToHotspot) return
                runCatching { cm.bindProcessToNetwork(null) }
                boundNet = null
                bound = false
                gateway = null
            }
        }
        callback = cb
        runCatching { cm.registerNetworkCallback(req, cb) }
    }

    // --- Hotspot join (Android 10+) ---

    /** Requested SSID, used as the joined name and in error messages. */
    private var joinLabel: String? = null

    /**
     * Asks the OS to join the controller's hotspot (one system dialog).
     *
     * Without an SSID, any network whose name starts with "iotstair-" is
     * matched; a given SSID narrows it to that one.
     */
    fun joinHotspot(ssid: String?, pass: String) {
        joinLabel = ssid
        if (Build.VERSION.SDK_INT < 29) {
            hotspotError = "Needs Android 10 or newer. Join the hotspot from Wi-Fi settings."
            return
        }
        // Unregistering the previous hotspot callback drops its request, so at most one join is
        // pending at a time.
        leaveHotspot()
        hotspotError = ""; hotspotJoining = true

        val spec = runCatching {
            val b = WifiNetworkSpecifier.Builder()
            if (ssid != null) b.setSsid(ssid) else b.setSsidPattern(PatternMatcher(SavedStore.SSID_PREFIX, PatternMatcher.PATTERN_PREFIX))
            b.setWpa2Passphrase(pass); b.build()
        }.getOrNull()
        if (spec == null) {
            hotspotJoining = false
            hotspotError = "This phone cannot offer the join dialog. Use Wi-Fi settings."
            return
        }

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec).build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // This is set before binding so the general callback and the reconcile loop stop
                // competing for the binding from this point on.
                pinnedToHotspot = true
                runCatching { cm.bindProcessToNetwork(network) }
                gateway = gatewayOf(cm.getLinkProperties(network))
                // hotspotName is null when the network was matched by prefix only, because
                // joinLabel holds the requested SSID.
                bound = true; hotspotJoining = false; hotspotJoined = true; hotspotName = joinLabel
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                gateway = gatewayOf(lp)
            }
            // Called when the request times out or is declined.
            override fun onUnavailable() {
                hotspotJoining = false
                hotspotJoined = false
                hotspotError = joinLabel?.let {
                    "Could not join $it. Its hotspot is probably off — hold MINUS + OK on that " +
                        "controller to start it, then try again."
                } ?: "Not connected — the hotspot may be off, or the request was declined."
            }
            override fun onLost(network: Network) {
                runCatching { cm.bindProcessToNetwork(null) }
                // Clearing the pin hands binding back to the reconcile loop, which picks another
                // usable Wi-Fi network on its next pass.
                pinnedToHotspot = false
                hotspotJoined = false; boundNet = null; bound = false; gateway = null
            }
        }
        hotspotCb = cb
        // Timeout in milliseconds, so onUnavailable fires if the network never appears.
        val asked = runCatching { cm.requestNetwork(req, cb, 25000) }
        if (asked.isFailure) {
            hotspotJoining = false
            hotspotError = "Could not ask to join. Use Wi-Fi settings."
        }
    }

    private var hotspotCb: ConnectivityManager.NetworkCallback? = null

    /**
     * True while the process is bound to the joined hotspot. The general
     * Wi-Fi callback and the reconcile loop leave the binding alone then.
     */
    private var pinnedToHotspot = false

    fun leaveHotspot() {
        hotspotCb?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        hotspotCb = null
        // The binding is cleared only if it belongs to the hotspot. A binding made by the general
        // callback or the reconcile loop survives leaving.
        if (pinnedToHotspot) { runCatching { cm.bindProcessToNetwork(null) }; boundNet = null; gateway = null }
        pinnedToHotspot = false; hotspotJoining = false; hotspotJoined = false; hotspotName = null
    }

    /**
     * Every 1.5 s, unless pinned to the hotspot, rebinds the process to a
     * usable Wi-Fi network when the bound one is missing or no longer usable,
     * and clears the bound state when none is left.
     */
    suspend fun reconcileLoop() {
        while (true) {
            // The wait comes first, so the first check runs 1.5 s after the call. The loop only
            // ends when the calling coroutine is cancelled, at this delay.
            delay(1500)
            if (pinnedToHotspot) continue
            // If a known Wi-Fi route is still usable, keep the process there.
            val current = boundNet
            // A still-usable binding is kept even if another Wi-Fi network appeared, so the
            // gateway does not jump between networks.
            if (current != null && isUsable(current)) continue

            val next = currentWifiNetwork()
            if (next == null) {
                if (bound) {
                    bound = false; gateway = null; boundNet = null
                }
                continue
            }
            runCatching { cm.bindProcessToNetwork(next) }
            boundNet = next
            gateway = gatewayOf(cm.getLinkProperties(next))
            bound = true
        }
    }

    private fun isUsable(n: Network): Boolean {
        // No capabilities or link properties means the network is already gone.
        val caps = cm.getNetworkCapabilities(n) ?: return false
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        val lp = cm.getLinkProperties(n) ?: return false
        // A Wi-Fi network counts as usable only with an IPv4 address, because gatewayOf derives
        // the gateway from IPv4 alone.
        return lp.linkAddresses.any { it.address is Inet4Address }
    }

    private fun currentWifiNetwork(): Network? = runCatching {
        cm.allNetworks.firstOrNull { isUsable(it) }
    }.getOrNull()

    fun enableWifiDirectly(): Boolean =
        if (Build.VERSION.SDK_INT >= 29) false
        else @Suppress("DEPRECATION") runCatching { wm?.setWifiEnabled(true) == true }.getOrDefault(false)

    fun stop() {
        leaveHotspot()
        wifiStateReceiver?.let { runCatching { appCtx.unregisterReceiver(it) } }
        wifiStateReceiver = null
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        runCatching { cm.bindProcessToNetwork(null) }
        // Guarded so stop() can run even when start() never acquired the lock.
        runCatching { if (wifiLock?.isHeld == true) wifiLock.release() }
        bound = false
    }

    private fun gatewayOf(lp: LinkProperties?): String? {
        lp ?: return null
        // Prefer the IPv4 default route's gateway; otherwise assume .1 on the
        // local IPv4 subnet.
        lp.routes.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress?.let { return it }
        val local = lp.linkAddresses.firstOrNull { it.address is Inet4Address }
            ?.address?.hostAddress ?: return null
        return "${local.substringBeforeLast('.')}.1"
    }
}
