package com.mivovo.stairlights.net

/** A Wi-Fi network with its signal strength and whether it is secured. */
data class WifiNet(val ssid: String, val rssi: Int, val secured: Boolean)
