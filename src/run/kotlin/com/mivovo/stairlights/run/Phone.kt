package com.mivovo.stairlights.run

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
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

    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val cm get() = ctx.getSystemService(ConnectivityManager::class.java)!!

    /** Points the app's fixed addresses at loopback: [hotspot] stands for the hotspot's address. */
    fun settings(hotspot: String = "127.0.0.1") {
        System.setProperty("stairlights.broadcast", BROADCAST)
        System.setProperty("stairlights.hotspot", hotspot)
    }

    fun wifi(on: Boolean) {
        ctx.getSystemService(WifiManager::class.java)!!.isWifiEnabled = on
    }

    /** A Wi-Fi network whose default route goes to [gateway]; the app binds it on its next pass. */
    fun joinWifi(gateway: String): Network {
        val network = ShadowNetwork.newInstance(100)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val lp = LinkProperties()
        lp.addLinkAddress(LinkAddress("127.0.0.1/8"))
        lp.addRoute(RouteInfo(InetAddress.getByName(gateway)))
        val shadow = shadowOf(cm)
        shadow.clearAllNetworks()
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadow.setNetworkCapabilities(network, caps)
        shadow.setLinkProperties(network, lp)
        return network
    }

    /** Answers a pending hotspot join as the user would: allowed ([gateway] is the hotspot's) or not. */
    fun answerHotspot(allowed: Boolean, gateway: String) {
        val lp = LinkProperties()
        lp.addRoute(RouteInfo(InetAddress.getByName(gateway)))
        val network = ShadowNetwork.newInstance(200)
        shadowOf(cm).setLinkProperties(network, lp)
        val cb = shadowOf(cm).networkCallbacks.first { it.javaClass.name.contains("joinHotspot") }
        if (allowed) cb.onAvailable(network) else cb.onUnavailable()
    }
}
