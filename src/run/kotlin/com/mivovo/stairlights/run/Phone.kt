/*
 * Acts out the phone's side of Robolectric runs. settings writes the system properties that carry
 * the app's broadcast and hotspot addresses, and joinWifi installs the single Wi-Fi network and
 * keeps it as home. answerHotspot settles the app's pending hotspot request and records whether
 * the phone is now on the hotspot. followHotspot later uses that flag and home to return the phone
 * to its Wi-Fi once the request is gone. wifi and pick mimic system actions: toggling Wi-Fi and
 * returning a picked document.
 */
package com.mivovo.stairlights.run

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.Uri
import android.net.wifi.WifiManager
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * The phone's part of a run here, where Android is Robolectric: Wi-Fi on, one Wi-Fi network whose
 * gateway is a controller stand-in, and the app's hotspot and broadcast settings pointed at
 * loopback, so that nothing leaves 127.0.0.0/8.
 */
object Phone {
    /** Loopback's broadcast address; each stand-in listens on it. */
    const val BROADCAST = "127.255.255.255"

    /**
     * The context is looked up on every access, not cached.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val cm get() = ctx.getSystemService(ConnectivityManager::class.java)!!
    /**
     * followHotspot announces this network again. While it is null, followHotspot has nothing to
     * announce.
     */
    private var home: Network? = null
    /**
     * answerHotspot sets this flag, and followHotspot clears it once the phone is back on Wi-Fi.
     */
    private var onHotspot = false

    /** Points the app's fixed addresses at loopback: [hotspot] stands for the hotspot's address. */
    fun settings(hotspot: String = "127.0.0.1") {
        System.setProperty("stairlights.broadcast", BROADCAST)
        System.setProperty("stairlights.hotspot", hotspot)
    }

    /** Switches Wi-Fi as the user does in the system, which tells the apps by broadcast. */
    fun wifi(on: Boolean) {
        // Setting the flag changes only WifiManager's state. The broadcast is what the app's
        // receivers hear.
        ctx.getSystemService(WifiManager::class.java)!!.isWifiEnabled = on
        ctx.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
            if (on) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED))
    }

    /**
     * Answers [activity]'s pending document picker with [file], as the system's picker does: a
     * content Uri whose size (OpenableColumns) and bytes the content resolver gives.
     */
    fun pick(activity: Activity, file: File) {
        // The same Uri keys the cursor, the input stream and the returned result below.
        val uri = Uri.Builder().scheme("content").authority("com.android.externalstorage.documents")
            .appendPath("document").appendPath("primary:Download/${file.name}").build()
        shadowOf(activity.contentResolver).apply {
            setCursor(uri, object : BaseCursor() {
                // Only the SIZE column exists, at index 0, and every other name gives -1. getLong
                // returns the file length for any index.
                override fun getColumnIndex(n: String) = if (n == OpenableColumns.SIZE) 0 else -1
                override fun moveToFirst() = true
                override fun isNull(i: Int) = false
                override fun getLong(i: Int) = file.length()
                override fun close() {}
            })
            registerInputStreamSupplier(uri) { file.inputStream() }
        }
        val a = shadowOf(activity)
        // This answers the next pending startActivityForResult with RESULT_OK and the Uri, so the
        // picker must already have been launched.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A Wi-Fi network whose default route goes to [gateway]; the app binds it on its next pass. */
    fun joinWifi(gateway: String): Network {
        val network = ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val lp = LinkProperties()
        lp.addLinkAddress(LinkAddress("127.0.0.1/8"))
        // A route with only a gateway is a default route.
        lp.addRoute(RouteInfo(InetAddress.getByName(gateway)))
        val shadow = shadowOf(cm)
        // Clearing first keeps this the only network, so a repeated call replaces the network
        // rather than adding one.
        shadow.clearAllNetworks()
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadow.setNetworkCapabilities(network, caps)
        shadow.setLinkProperties(network, lp)
        home = network
        return network
    }

    /** Answers a pending hotspot join as the user would: allowed ([gateway] is the hotspot's) or not. */
    fun answerHotspot(allowed: Boolean, gateway: String) {
        val lp = LinkProperties()
        lp.addRoute(RouteInfo(InetAddress.getByName(gateway)))
        val network = ShadowNetwork.newInstance(200)
        shadowOf(cm).setLinkProperties(network, lp)
        // The app's request is found by its callback's class name. first throws if none is
        // registered, so answering without a pending join fails.
        val cb = shadowOf(cm).networkCallbacks.first { it.javaClass.name.contains("joinHotspot") }
        // When allowed, the app receives a network whose route leads to gateway. When refused,
        // onUnavailable is called, as for a declined request.
        if (allowed) cb.onAvailable(network) else cb.onUnavailable()
        onHotspot = allowed
    }

    /**
     * Once the app has let go of a joined hotspot, the phone is back on its Wi-Fi, and Android tells
     * the app's Wi-Fi callbacks so, as it does when a hotspot request is released.
     */
    fun followHotspot() {
        val callbacks = shadowOf(cm).networkCallbacks
        // Nothing happens while the phone is not on the hotspot, or while the join callback is
        // still registered.
        if (!onHotspot || callbacks.any { it.javaClass.name.contains("joinHotspot") }) return
        onHotspot = false
        // Every registered callback gets onAvailable with the home network, not only the Wi-Fi
        // ones.
        home?.let { n -> callbacks.forEach { it.onAvailable(n) } }
    }
}
