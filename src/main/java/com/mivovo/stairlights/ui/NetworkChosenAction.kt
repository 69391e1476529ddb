/*
 * When a scanned network is tapped, this selects its SSID, hides manual entry, and clears the
 * password if the network matches the saved one.
 */
package com.mivovo.stairlights.ui

import androidx.compose.runtime.MutableState
import com.mivovo.stairlights.net.WifiNet

internal class NetworkChosenAction(private val net: WifiNet, private val chosen: MutableState<String>, private val showManual: MutableState<Boolean>, private val current: MutableState<String>, private val pass: MutableState<String>) : () -> Unit {
    override fun invoke() {
        chosen.value = net.ssid
        showManual.value = false
        // An empty password keeps the one already saved for this network.
        if (net.ssid == current.value) {
            pass.value = ""
        }
    }
}
