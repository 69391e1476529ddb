/*
 * Runs the whole app UI in one Compose tree: the activity sets up the splash, edge-to-edge
 * drawing, system-bar icons and colour scheme, then composes App. App shows a controller chooser
 * while host is null and a tabbed dashboard once it is set; clearing host returns to the chooser.
 * While picking, several LaunchedEffects run side by side: they probe saved addresses, listen for
 * announcements, HTTP-probe the gateway and hotspot address, and re-check stale entries, all
 * reporting into one shared found list through sawController. State holders such as hostState,
 * savedState and autoTriedState are handed to helper functions so those helpers can switch
 * screens. Once a host is chosen, an AppState keyed on it runs the polling loops, and TopBar draws
 * the header and the sliding tab pill.
 */
package com.mivovo.stairlights

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import com.mivovo.stairlights.net.Api
import com.mivovo.stairlights.net.Controller
import com.mivovo.stairlights.net.Discovery
import com.mivovo.stairlights.net.SavedStore
import com.mivovo.stairlights.net.UdpCmd
import com.mivovo.stairlights.net.WifiBinder
import com.mivovo.stairlights.ui.BrandFooter
import com.mivovo.stairlights.ui.ConnectingScreen
import com.mivovo.stairlights.ui.ControlTab
import com.mivovo.stairlights.ui.DiscoveryScreen
import com.mivovo.stairlights.ui.LightsTab
import com.mivovo.stairlights.ui.LiveViewScreen
import com.mivovo.stairlights.ui.Logo
import com.mivovo.stairlights.ui.NoWifiScreen
import com.mivovo.stairlights.ui.OfflineNotice
import com.mivovo.stairlights.ui.QrScreen
import com.mivovo.stairlights.ui.ReadingColumn
import com.mivovo.stairlights.ui.SplashScreen
import com.mivovo.stairlights.ui.StairBackground
import com.mivovo.stairlights.ui.SystemTab
import com.mivovo.stairlights.ui.T
import com.mivovo.stairlights.ui.WifiSetupScreen
import com.mivovo.stairlights.ui.WifiTab
import com.mivovo.stairlights.ui.clickableNoRipple
import com.mivovo.stairlights.ui.rememberStillness
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Single activity; everything after setContent is Compose.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, as the AndroidX splash screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()

        setContent {
            // Set first because the colour scheme and bar-icon choices below branch on it, and it
            // is re-read on each recomposition of this block.
            T.light = !isSystemInDarkTheme()
            // Status- and navigation-bar icons follow the same light/dark
            // as the app.
            val ctrl = WindowCompat.getInsetsController(window, window.decorView)
            ctrl.isAppearanceLightStatusBars = T.light
            ctrl.isAppearanceLightNavigationBars = T.light
            // Light mode uses white surfaces and dark mode 0xFF15161A; primary, background and
            // onSurface come from T in both.
            val colors = if (T.light) lightColorScheme(primary = T.acc, background = T.bg, surface = Color(0xFFFFFFFF), onSurface = T.fg, surfaceContainer = Color(0xFFFFFFFF))
                         else darkColorScheme(primary = T.acc, background = T.bg, surface = Color(0xFF15161A), onSurface = T.fg, surfaceContainer = Color(0xFF15161A))
            MaterialTheme(colorScheme = colors) { StairBackground { ReadingColumn { App() } } }
        }
    }
}

/**
 * Age after which a found controller is re-checked. Example: at now = 20_000 ms the cutoff is
 * 6_000, so an entry last seen at 5_000 gets probed again.
 */
private const val FOUND_TTL_MS = 14_000L

/**
 * Effects are declared before every early return, so the discovery loops already run while the
 * splash, connecting or no-Wi-Fi screens show. Each effect keyed on picking restarts when host
 * changes; picking is captured as a constant inside each loop, so the loops end through that
 * restart.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    val cs = rememberCoroutineScope()
    val scroll = rememberScrollState()

    // saved is a snapshot of store.all() and is not refreshed by itself; each store change below
    // is followed by saved = store.all().
    val store = remember { SavedStore(ctx) }
    val savedState = remember { mutableStateOf(store.all()) }
    var saved by savedState

    val binder = remember { WifiBinder(ctx) }
    // The binder is started on first composition, and WifiBinderDisposable stops it when App
    // leaves composition.
    DisposableEffect(Unit) { binder.start(); WifiBinderDisposable(binder) }
    LaunchedEffect(Unit) { binder.reconcileLoop()}

    // found holds controllers seen while picking; httpFound holds the IPs that answered an HTTP
    // probe, which are re-checked instead of the gateway once anything is found.
    val found = remember { mutableStateListOf<Controller>() }
    val httpFound = remember { mutableStateListOf<String>() }
    val hostState = remember { mutableStateOf<String?>(null) }
    var host by hostState
    val picking = host == null
    // Set once the auto-connect step has decided (connected to a single hit or shown the list), so
    // it does not repeat; reset at 164 when the gateway changes while picking.
    val autoTriedState = remember { mutableStateOf(false) }
    var autoTried by autoTriedState
    // True keeps ConnectingScreen up. It is cleared 3 s after each gateway change, when more than
    // one controller is found, or by the user.
    var searching by remember { mutableStateOf(true) }
    // For a few seconds after the Wi-Fi state changes, keep the no-Wi-Fi screen away
    // while the phone binds to the network.
    var netGrace by remember { mutableStateOf(true) }
    val checkingState = remember { mutableStateOf<String?>(null) }   // ip being verified before connecting
    var checking by checkingState
    val pickErrorState = remember { mutableStateOf("") }             // why a tap didn't connect
    var pickError by pickErrorState
    var splashDone by remember { mutableStateOf(false) }
    // Any change to wifiEnabled or bound restarts this effect and cancels the pending delay, so
    // the grace lasts 4 s from the latest change. Example: bound flips at t=0 and again at t=2 s,
    // so netGrace stays true until t=6 s.
    LaunchedEffect(binder.wifiEnabled, binder.bound) {
        netGrace = true
        delay( 4_000)
        netGrace = false
    }
    // Fresh scan cycle whenever the Wi-Fi route changes.
    LaunchedEffect(binder.gateway) {
        // pickError is cleared as well, so a failure message from the old network does not carry
        // over.
        found.clear(); httpFound.clear(); UdpCmd.forgetAll(); pickError = ""
        // Only reset while choosing; on the dashboard these flags are not read.
        if (picking) { autoTried = false; searching = true }
    }
    // At most 10 rounds, 1.5 s apart, stopping as soon as found is non-empty. coroutineScope waits
    // for every launched probe before found is checked again.
    LaunchedEffect(binder.bound, binder.gateway, picking) {
        if (!binder.bound) return@LaunchedEffect
        var spins = 0
        while (isActive && picking && found.isEmpty() && spins < 10) {
            spins++
            // Probe the saved controllers' last known addresses.
            coroutineScope { probeSaved(store, found) }
            if (found.isEmpty()) delay( 1500)   }
    }

    // Keyed on found.size, so each new hit restarts the effect. If a second controller arrives
    // within the 300 ms wait, the pending single connect is cancelled and the rerun sees two and
    // shows the list instead.
    LaunchedEffect(found.size, autoTried, picking) {
        if (!picking || autoTried || found.isEmpty()) return@LaunchedEffect
        delay(300)
        // The conditions are checked again after the delay because they may have changed during
        // it.
        if (found.size == 1 && picking && !autoTried) {
            autoTried = true
            val t = found.first(); connect(binder, store, savedState, hostState, t.ip, t.name) }
        else if (found.size > 1) { autoTried = true; searching = false } // present the list
    }
    // Brief listening window, then show whatever we (didn't) find.
    LaunchedEffect(binder.gateway) { delay( 3_000); searching = false }

    // Listen for controller announcements while picking.
    LaunchedEffect(binder.bound, picking) {
        // Listens only while bound and picking; SawControllerAction hands each announced
        // controller to sawController with found.
        if (binder.bound && picking) Discovery.listen(ctx, SawControllerAction(found))
    }
    // Probe the gateway and the hotspot address over HTTP, then keep re-checking the ones that answered.
    LaunchedEffect(binder.gateway, binder.bound, picking) {
        while (isActive && picking) {
            val targets = if (found.isEmpty()) listOfNotNull(binder.gateway, System.getProperty("stairlights.hotspot", "192.168.4.1")).distinct() else httpFound.toList()
            for (ip in targets) {
                // A null result means nothing answered; an answering IP is added to httpFound only
                // once.
                Discovery.probeHttp(ip)?.let {
                    c -> sawController(found, c)
                    if (ip !in httpFound) httpFound.add(ip)
                }
            }
            delay(4_000)
        }
    }

    // Age out controllers nobody has seen within FOUND_TTL_MS: re-check each one and
    // drop it if it no longer answers.
    LaunchedEffect(picking) {
        if (!picking) return@LaunchedEffect
        // Aging starts 3 s after picking begins.
        delay(3_000)

        while (isActive) {
            val cutoff = System.currentTimeMillis() - FOUND_TTL_MS

            // filter makes a separate list, so removing entries from found inside this loop does
            // not disturb the iteration.
            for (c in found.filter { it.lastSeen < cutoff }) {
                val alive = Api(c.ip).reachable()
                // A reachable controller is re-reported with lastSeen set to now; an unreachable
                // one is dropped from both lists.
                if (alive) sawController(found, c.copy(lastSeen = System.currentTimeMillis()))
                else { found.remove(c); httpFound.remove(c.ip) }
            }
            delay(1_500)
        }
    }

    // Show the splash once; afterwards the chooser appears directly.
    if (!splashDone) {
        // Read once. Any failure or a null versionName gives an empty string.
        val version = remember {
            runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
                .getOrNull().orEmpty()
        }
        SplashScreen(version) { splashDone = true }
        // Until the splash finishes, neither the chooser nor the dashboard is composed, but the
        // effects above are already running.
        return
    }

    val h = host
    if (h == null) {
        // With Wi-Fi on and unbound, the no-Wi-Fi screen waits until the grace window ends.
        // Example: 2 s after binding drops, netGrace is still true, so the connecting or discovery
        // screen shows.
        if (!binder.wifiEnabled || (!binder.bound && !netGrace)) {
            NoWifiScreen(
                wifiOff = !binder.wifiEnabled,
                hotspotJoining = binder.hotspotJoining,
                hotspotError = binder.hotspotError,
                onTurnOnWifi = { openWifiSettings(binder, ctx) },
                onJoinHotspot = { binder.joinHotspot(null, store.all().firstOrNull()?.apPass ?: SavedStore.DEFAULT_AP_PASS) }
                )
            return
        }
        // With exactly one found, the auto-connect effect is about to fire, so the connecting
        // screen stays up. Dismissing it marks auto-connect as done and shows the list.
        if (searching && !autoTried && found.size <= 1) {
            ConnectingScreen(lookingFor = store.lastUsed()?.name) { autoTried = true; searching = false }
        } else {
            // found.toList() passes a plain copy rather than the live snapshot list.
            DiscoveryScreen(
                found = found.toList(),
                saved = saved,
                checking = checking,
                error = pickError,
                hotspotJoining = binder.hotspotJoining,
                hotspotJoined = binder.hotspotJoined,
                hotspotName = binder.hotspotName,
                hotspotError = binder.hotspotError,
                onLeaveHotspot = { binder.leaveHotspot() },
                onPickFound = { c -> verifyThenConnect(cs, checkingState, pickErrorState, autoTriedState, found, binder, store, savedState, hostState, c.name, c.ip,
                    c.name + " is on this Wi-Fi but not answering the app. Restart your router, then try again.") },
                onPickSaved = { s -> openSaved(cs, binder, checkingState, pickErrorState, autoTriedState, found, store, savedState, hostState, s) },
                onPickManual = { ip -> verifyThenConnect(cs, checkingState, pickErrorState, autoTriedState, found, binder, store, savedState, hostState, ip, ip,
                    "Nothing answered at $ip on this Wi-Fi.") },
                onJoinHotspot = {
                    val apPass = store.all().firstOrNull()?.apPass ?: SavedStore.DEFAULT_AP_PASS
                    binder.joinHotspot(null, apPass) },
                onForget = { name -> store.forget(name); saved = store.all() }
                )
        }
        return
    }

    // A new AppState is created whenever the host changes.
    val app = remember(h) { AppState(ctx, cs, h) }

    // Each loop gets its own effect keyed on h, so all of them run concurrently and are cancelled
    // together when the host changes or the dashboard leaves composition.
    LaunchedEffect(h) { app.pollStatus() }
    LaunchedEffect(h) { app.pollPeers() }

    LaunchedEffect(h) {
        // Runs a probe for peers every 15 s and reports each one to app.sawPeer through
        // SawPeerAction.
        while (isActive) { Discovery.probeOnce(ctx, SawPeerAction(app)); delay( 15_000) }
    }
    // Look for the other saved controllers on this network and hint them to the current one.
    LaunchedEffect(h) {
        while (isActive) {
            // Every 60 s, each saved entry with a non-blank IP other than the current host is
            // probed. A hit counts only if the name it reports matches the saved name, so a
            // different device now at that address is ignored.
            for (s in store.all()) s.ip.takeIf { it.isNotBlank() && it != h }?.let {
                ip -> Discovery.probeHttp(ip)?.takeIf { c -> c.name == s.name  }?.let {
                c -> app.sawPeer(c); app.api.peerHint(c.ip) }
            }
            delay( 60_000)
        }
    }
    LaunchedEffect(h) { app.streamLive() }
    LaunchedEffect(h) { app.pollLive() }
    LaunchedEffect(h) { app.linkWatch() }
    // Remember this controller with its hotspot password once its name is known.
    LaunchedEffect(h, app.me?.name) {
        // Waits until the controller's name is known, and reruns if the name changes. pass is null
        // when qrInfo returns null.
        val name = app.me?.name ?: return@LaunchedEffect
        val pass = app.api.qrInfo()?.pass
        store.remember(name, h, pass)
        saved = store.all()
    }

    // Back on the dashboard returns to the chooser.
    BackHandler { host = null }

    // Indexes 0–3 match tabLabels in TopBar; any other value falls to the Wi-Fi tab.
    var tab by remember { mutableIntStateOf(0) }
    var sheet by remember { mutableStateOf("") }   // "", "wifi", "qr", "live"

    // The live view replaces the whole screen, TopBar included. In Compose, a BackHandler composed
    // later takes precedence, so Back closes the sheet before it leaves the dashboard.
    if (sheet == "live") { BackHandler { sheet = "" }
        LiveViewScreen(app) { sheet = "" }
        return }

    if (sheet.isNotEmpty()) {
        BackHandler { sheet = "" }
        Column(Modifier.fillMaxSize()) {
            // Sheets use a TopBar without tabs; tab -1 and NoOpIntHandler fill the unused
            // parameters.
            TopBar(app.me?.name, app.online, tab = -1, onTab = NoOpIntHandler, onBack = { sheet = "" }, showTabs = false)
            Column(Modifier.weight(1f)) {
                if (sheet == "qr") {
                    QrScreen(app) { sheet = "" } }
                else WifiSetupScreen(app, onBack = { sheet = "" },
                    onDone = { newHome ->
                        sheet = ""
                        val name = app.me?.name
                        if (newHome.isNotBlank() && name != null) {
                            // A non-blank new home address is saved under the current name. host
                            // is then cleared either way, sending the user back to the chooser.
                            store.remember(name, newHome)
                            saved = store.all() }
                        host = null
                    })
            }
        }
        return
    }

    // Reset the viewport to the top so a fresh tab doesn't open mid-scroll.
    val noScroll = rememberStillness()
    // Also runs on first show. It jumps straight to the top when stillness is on and animates
    // otherwise.
    LaunchedEffect(tab) {
        if (noScroll) {
            scroll.scrollTo(0)
       } else {
           scroll.animateScrollTo(0) } }

    Column(Modifier.fillMaxSize()) {
        TopBar(title = app.me?.name, online = app.online, tab = tab, onTab = { tab = it }, onBack = { host = null })
        // weight(1f) gives the scroll area the height left under the TopBar.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 40.dp)
        ) {
            // Shown above the tab content with the host and the last API error; its action returns
            // to the chooser.
            if (!app.online) { OfflineNotice(name = app.me?.name, detail = "${app.host}  ·  ${app.api.lastError}", heardOnWifi = app.heardOnWifi) { host = null } }
            when (tab) {
                0 -> ControlTab(app) { sheet = "live" }
                1 -> LightsTab(app)
                // Marks auto-connect as done before connecting, so the chooser's auto-connect step
                // stays off for this gateway.
                2 -> SystemTab(app) { ip -> autoTried = true; connect(binder, store, savedState, hostState, ip, null) }
                else -> WifiTab(app, onWifiSetup = { sheet = "wifi" }, onQr = { sheet = "qr" })
            }
            BrandFooter()
        }
    }
}

/**
 * showTabs = false hides the segmented control for sheets; tab then has no effect.
 */
@Composable
private fun TopBar(
    title: String?, online: Boolean,
    tab: Int, onTab: (Int) -> Unit, onBack: () -> Unit, showTabs: Boolean = true,
) {
    // Equal 4-way segmented control: the active pill slides under Control, Settings, Device, and Wi-Fi.
    Column(
        Modifier.fillMaxWidth()
            .background(T.topBar)
            .statusBarsPadding()
            .padding(16.dp, 8.dp, 16.dp, 10.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Connected controller name, centred on its own row at the top
        if (!title.isNullOrEmpty()) Text(
            text = title,
            color = T.fg, fontFamily = T.font, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(0.dp, 2.dp, 0.dp, 6.dp)
        )
        Row(
            Modifier.fillMaxWidth().padding(0.dp, 2.dp, 0.dp, 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back arrow, logo, and product wordmark.
            Box(
                Modifier.clickableNoRipple(onBack).padding(0.dp, 0.dp, 6.dp, 0.dp), contentAlignment = Alignment.Center
            ) { Text("‹", color = T.acc, fontFamily = T.font, fontSize = 30.sp) }
            // Tapping the logo also goes back
            Box(
                Modifier.clickableNoRipple(onBack), contentAlignment = Alignment.TopStart
            ) { Logo() }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("Stair Lights", color = T.fg, fontFamily = T.font, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("by Northwind Devices", color = T.mut, fontFamily = T.font, fontSize = 11.sp,
                    modifier = Modifier.padding(0.dp, 1.dp, 0.dp, 0.dp))
            }
            // Connection status beside the title
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Green dot when online, red otherwise.
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (online) T.grn else T.red))
                Spacer(Modifier.width(6.dp))
                Text(
                    if (online) "Connected" else "Offline",
                    color = if (online) T.grn else T.redText,
                    fontFamily = T.font, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Returns from the Column lambda only, skipping the tab row.
        if (!showTabs) return@Column
        // The order must match the tab indices used in App's when.
        val tabLabels = listOf("Control", "Settings", "Device", "Wi-Fi")
        // Slide the pill smoothly (not cut between tabs)
        // With stillness on, the pill snaps straight to the active tab.
        val still = rememberStillness()
        // Animates the tab index as a float: 260 ms normally, 0 ms with stillness on.
        val slide by animateFloatAsState(
            targetValue = tab.toFloat(),
            animationSpec = tween(if (still) 0 else 260, easing = FastOutSlowInEasing),
            label = "pill"
        )
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(T.fill)
                .border(1.dp, T.hair, RoundedCornerShape(10.dp)).padding(2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                Modifier.fillMaxWidth()
                    .drawBehind {
                        // The pill's x offset is slide × cell width. Example: width 400 px gives a
                        // cell of 100, so slide 1.5 in mid-animation puts the pill at x = 150.
                        val cell = size.width / 4f
                        drawRoundRect(T.fillStrong, topLeft = Offset(slide * cell, 0f), size = Size(cell, size.height), cornerRadius = CornerRadius(7.dp.toPx()))
                    },
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                tabLabels.forEachIndexed { i, label ->
                    val s = 1f - abs(slide - i).coerceIn(0f, 1f)
                    Box(
                        Modifier.weight(1f)
                            .clickableNoRipple { onTab(i) }
                            .padding(vertical = 14.dp)
                            .semantics {
                                role = Role.Tab
                                // Selection follows the target tab, not the animated pill
                                // position.
                                selected = (i == tab)
                            },
                        contentAlignment = Alignment.Center)
                    { Text(label, color = lerp(T.dim, T.fg, s), fontFamily = T.font, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}
