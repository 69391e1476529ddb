/*
 * Connects the chooser screen to controllers by probing an ip over HTTP through Discovery, adding
 * any controller that answers to the shared found list, and finishing in connect, which saves it
 * to the store and sets the connected host. verifyThenConnect handles an ip picked from the list
 * directly. openSaved goes through tryReach, and when the saved ip stays silent it either asks the
 * WifiBinder to join the controller's hotspot or leaves the hotspot and retries. The screen sees
 * progress only through two states: checking holds the name being tried and is cleared on every
 * exit, and pickError holds the latest message.
 */
package com.mivovo.stairlights

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.Discovery
import com.mivovo.stairlights.net.SavedController
import com.mivovo.stairlights.net.SavedStore
import com.mivovo.stairlights.net.WifiBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Add the controller to the found list, replacing any entry with the same ip. */
internal fun sawController(found: SnapshotStateList<Controller>, controller: Controller) {
    // The UDP listener calls this from its own thread while the HTTP probes call it from the
    // screen's, so the look-up and the add are one step; apart they could add one ip twice.
    synchronized(found) {
        // A result of -1 means no entry has this ip, so the controller is appended.
        val i = found.indexOfFirst { it.ip == controller.ip }
        if (i >= 0) found[i] = controller else found.add(controller)
    }
}

/**
 * Turn Wi-Fi on through the binder if it can; otherwise open the system Wi-Fi panel on
 * Android 10+ or the full Wi-Fi settings on older versions. A failure to start the screen is
 * ignored.
 */
internal fun openWifiSettings(wifiBinder: WifiBinder, context: Context) {
    // When the binder turns Wi-Fi on itself, no settings screen is opened.
    if (wifiBinder.enableWifiDirectly()) return
    // Any exception from starting the activity, such as no screen handling the action, is
    // swallowed.
    runCatching {
        // Settings.Panel.ACTION_WIFI is only defined from API level 29, so the reference to it
        // sits behind the version check.
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Settings.Panel.ACTION_WIFI
        } else {
            Settings.ACTION_WIFI_SETTINGS
        }
        // runCatching absorbs the failure, so the caller gets no signal about whether any screen
        // opened.
        context.startActivity(Intent(action))
    }
}

/**
 * Probe the saved controller's ip over HTTP and connect if a controller with the same name
 * answers. Returns whether it connected.
 */
private suspend fun tryReach(
    saved: SavedController,
    autoTried: MutableState<Boolean>,
    found: SnapshotStateList<Controller>,
    wifiBinder: WifiBinder,
    store: SavedStore,
    savedState: MutableState<List<SavedController>>,
    connectedHost: MutableState<String?>,
): Boolean {
    // A null result counts as no answer. The name that is checked is the one the controller
    // reports now, not the stored one.
    val c = Discovery.probeHttp(saved.ip)
    // The name must match too, so a different controller now answering on the saved ip is not
    // opened as this one.
    return if (c != null && c.name == saved.name) {
        // autoTried is set only after a matching controller has answered; a failed probe leaves it
        // as it was.
        autoTried.value = true
        // Replacing by ip keeps one entry per ip in the found list, with the latest name and data.
        sawController(found, c)
        connect(wifiBinder, store, savedState, connectedHost, c.ip, c.name)
        true
    } else false
}

/**
 * Probe the controller at [ip] over HTTP and connect only if it answers; otherwise show
 * [notFound].
 */
internal fun verifyThenConnect(
    scope: CoroutineScope,
    checking: MutableState<String?>,
    pickError: MutableState<String>,
    autoTried: MutableState<Boolean>,
    found: SnapshotStateList<Controller>,
    wifiBinder: WifiBinder,
    store: SavedStore,
    savedState: MutableState<List<SavedController>>,
    connectedHost: MutableState<String?>,
    name: String, ip: String, notFound: String,
) {
    // Probing suspends, so it runs in a coroutine on the caller's scope. This function returns at
    // once, and its result appears only through the states.
    scope.launch {
        // checking names the controller being tried until the probe returns.
        checking.value = name
        // An earlier error is cleared first, so an old message does not stay on screen during the
        // new attempt.
        pickError.value = ""
        val c = Discovery.probeHttp(ip)
        // This is cleared before the result is checked, so the busy state ends whether the probe
        // found a controller or not.
        checking.value = null
        // The connect uses the ip and name the controller reported. The name passed in is only
        // used for checking while the probe runs.
        if (c != null) {
            autoTried.value = true
            sawController(found, c)
            connect(wifiBinder, store, savedState, connectedHost, c.ip, c.name)
        } else {
            // The caller supplies the notFound text, so the wording belongs to the screen.
            pickError.value = notFound
        }
    }
}

/**
 * Open a saved controller: try its ip on the current network first. If that fails and no
 * hotspot is joined or being joined, ask to join the controller's own hotspot; otherwise leave
 * the hotspot and keep looking for it on the Wi-Fi.
 */
internal fun openSaved(
    scope: CoroutineScope,
    wifiBinder: WifiBinder,
    checking: MutableState<String?>,
    pickError: MutableState<String>,
    autoTried: MutableState<Boolean>,
    found: SnapshotStateList<Controller>,
    store: SavedStore,
    savedState: MutableState<List<SavedController>>,
    connectedHost: MutableState<String?>,
    saved: SavedController,
) {
    scope.launch {
        checking.value = saved.name
        pickError.value = ""
        // Every exit path below clears checking, so the busy marker never outlives this coroutine.
        if (tryReach(saved, autoTried, found, wifiBinder, store, savedState, connectedHost)) {
            checking.value = null
            return@launch
        }
        // A failed probe while no hotspot is joined or joining means the controller is off this
        // network, so its hotspot is tried. Otherwise the phone is on a hotspot and must leave it
        // first.
        if (!wifiBinder.hotspotJoined && !wifiBinder.hotspotJoining) {
            checking.value = null
            // The join request starts after the message is set. Its outcome is not awaited or
            // checked here, so the coroutine ends while the join may still be pending.
            pickError.value = "Not on this Wi-Fi \u2014 asking to join " + saved.name + "'s own hotspot\u2026"
            wifiBinder.joinHotspot(saved.name, saved.apPass)
            return@launch
        }
        // checking is left set from here on, so the entry stays marked busy through all the
        // retries below.
        wifiBinder.leaveHotspot()
        pickError.value = "Leaving the hotspot to look for " + saved.name + " on your Wi-Fi\u2026"
        // Retry up to 8 times, 1.2 s apart, after leaving the hotspot.
        repeat(8) {
            // The delay comes before each probe, so the first probe runs at 1.2 s and the last
            // after at least 9.6 s, plus probe time.
            delay(1200L)
            // A success in any round returns at once. The connect inside tryReach has already run
            // by then, so only the states are tidied.
            if (tryReach(saved, autoTried, found, wifiBinder, store, savedState, connectedHost)) {
                checking.value = null
                pickError.value = ""
                return@launch
            }
        }
        // This is reached only after all 8 probes have failed.
        checking.value = null
        pickError.value = saved.name +
            " is not on this Wi-Fi either. If its hotspot is on, use \"Join controller hotspot\" above."
    }
}

/**
 * Final connect step: stop any hotspot join in progress, remember the controller, and point
 * the app at its ip.
 */
internal fun connect(
    wifiBinder: WifiBinder,
    store: SavedStore,
    savedState: MutableState<List<SavedController>>,
    connectedHost: MutableState<String?>,
    ip: String, name: String?,
) {
    // Stop a hotspot join that is still in progress.
    if (wifiBinder.hotspotJoining) wifiBinder.leaveHotspot()
    // A null name is stored as an empty string.
    store.remember(name ?: "", ip)
    // The list is reread from the store so the screen shows what the store actually kept.
    savedState.value = store.all()
    // The host is set last, after the saved list is already up to date.
    connectedHost.value = ip
}
