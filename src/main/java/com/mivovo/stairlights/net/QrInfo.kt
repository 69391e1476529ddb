package com.mivovo.stairlights.net

/** SSID and password of the controller's setup hotspot, and whether that hotspot is on. */
data class QrInfo(val ssid: String, val pass: String, val hotspotOn: Boolean)
