package com.mivovo.stairlights.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.net.WifiNet
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Wi-Fi setup screen — network picker with the password box below the list,
// and a "Not listed?" option for a hidden SSID.
//
// Flow:
//   1. A scan auto-runs on entry, listing what's around.
//   2. Rescan re-runs it.
//   3. Tapping a listed network selects it; the password box sits below.
//   4. Secured networks get a padlock.
//   5. Not listed? adds a typed-name box above the password field.
//   6. Save joins it, then the controller's Wi-Fi status is polled — success
//      shows the new IP ("switch this phone to your home Wi-Fi"), failure
//      offers a retry.
@Composable
fun WifiSetupScreen(app: AppState, onBack: () -> Unit, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()

    val netsState = remember { mutableStateOf<List<WifiNet>>(emptyList()) }
    var nets by netsState
    val currentState = remember { mutableStateOf("") }
    var current by currentState   // what the controller is on now
    // Starts true so the first frame shows the scanning state and Rescan stays disabled until the
    // entry scan finishes.
    val scanningState = remember { mutableStateOf(true) }
    var scanning by scanningState
    val chosenState = remember { mutableStateOf("") }
    var chosen by chosenState    // picker selection
    val manualState = remember { mutableStateOf("") }
    var manual by manualState
    val showManualState = remember { mutableStateOf(false) }
    var showManual by showManualState
    val passState = remember { mutableStateOf("") }
    var pass by passState
    val phaseState = remember { mutableStateOf(Phase.PICK) }
    var phase by phaseState
    val joinedIpState = remember { mutableStateOf("") }
    var joinedIp by joinedIpState
    val errorState = remember { mutableStateOf("") }
    var error by errorState

    // Keyed on the host, so the scan re-runs if the controller address changes while the screen is
    // shown.
    LaunchedEffect(app.host, block = ScanAction(app, scanningState, netsState, currentState))

    // While joining, poll the controller's Wi-Fi status every 1.5 s until it
    // reports a connection or has been trying for too long.
    LaunchedEffect(phase) {
        // Changing phase cancels this effect and starts a new one, so only the JOINING phase runs
        // the poll loop.
        if (phase != Phase.JOINING) return@LaunchedEffect
        // The phase check stops polling as soon as the join request itself fails and sets FAILED.
        while (isActive && phase == Phase.JOINING) {
            val s = app.api.wifiStat()
            // A null status doesn't count toward the give-up; the loop waits and polls again.
            if (s != null) {
                val (conn, ip, elapsed) = s
                if (conn) { joinedIp = ip; phase = Phase.DONE; return@LaunchedEffect }
                // Not yet — give up once the elapsed count passes 18.
                if (elapsed > 18) {
                    error = "Could not connect — the password may be wrong. The hotspot is still on, so you can try again."
                    phase = Phase.FAILED
                    return@LaunchedEffect
                }
            }
            delay(1500)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 16.dp)
    ) {
        when (phase) {
            Phase.PICK -> {
                SectionHeader("Home Wi-Fi")
                GlassCard { StackRow { CurrentNetworkCaption(currentState) } }

                SectionHeader("Networks")
                GlassCard {
                    when {
                        scanning -> StackRow { ScanningContent() }
                        nets.isEmpty() -> StackRow { NoNetworksContent() }
                        else -> {
                            nets.forEachIndexed { i, n ->
                                if (i > 0) CardDivider()
                                // Selection is matched by SSID, so entries sharing a name all show
                                // as selected.
                                val isSel = n.ssid == chosen
                                NetworkRow(n, isSel, NetworkChosenAction(n, chosenState, showManualState, currentState, passState))
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    TintButton(if (scanning) "Scanning…" else "Rescan", Modifier.weight(1f), enabled = !scanning,
                        onClick = {
                            scope.launch(block = ScanAction(app, scanningState, netsState, currentState))
                        })
                    Spacer(Modifier.width(9.dp))
                    TintButton("Not listed?", Modifier.weight(1f),
                        bg = T.s2, fg = T.mut,
                        onClick = { showManual = true; chosen = "" })
                }
                if (showManual) {
                    SectionHeader("Network name")
                    GlassCard { StackRow { ManualSsidField(manualState) } }
                }

                // The manual name is trimmed but a picked SSID is used as listed, and the password
                // is never trimmed. An empty target disables Save.
                val target = if (showManual) manual.trim() else chosen

                // The password box sits under the choice (picked network or the
                // typed manual name).
                SectionHeader("Password")
                GlassCard { StackRow { PasswordField(target, passState, currentState) } }

                Spacer(Modifier.height(14.dp))
                TintButton("Save & Connect", Modifier.fillMaxWidth(),
                    enabled = target.isNotEmpty(),
                    onClick = {
                        error = ""
                        phase = Phase.JOINING
                        // On success it stays JOINING; the poller above watches for the IP and moves
                        // to DONE.
                        scope.launch(block = JoinWifiAction(app, target, passState, errorState, phaseState))
                    })

                // Forget the home network; the controller stays on its hotspot.
                if (current.isNotEmpty()) {
                    Spacer(Modifier.height(22.dp))
                    RedRow("Forget Wi-Fi (hotspot only)") {
                        // onBack runs right away without waiting for the request's result, which
                        // runs in the app's scope, so leaving this screen does not cancel it.
                        app.scope.launch(block = ForgetWifiAction(app))   // fire-and-forget
                        onBack()
                    }
                }

                Spacer(Modifier.height(14.dp))
                TintButton("← Back", Modifier.fillMaxWidth(), bg = T.s2,
                    fg = T.mut, onClick = onBack)
            }

            Phase.JOINING -> Centered {
                CircularProgressIndicator(
                    Modifier.size(46.dp), color = T.acc, strokeWidth = 4.dp
                )
                Spacer(Modifier.height(18.dp))
                Text(
                    "Connecting to " + (if (showManual) manual.trim() else chosen),
                    color = T.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    fontFamily = T.font, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Caption("Joining your Wi-Fi…", T.dim)
            }

            Phase.DONE -> Centered {
                Box(
                    Modifier.size(54.dp).clip(CircleShape).background(T.grn.copy(alpha = 0.20f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "✓", color = T.grn,
                        fontSize = with(LocalDensity.current) { 30.dp.toSp() },
                        fontFamily = T.font
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text(
                    "Connected",
                    color = T.grn, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    fontFamily = T.font
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "IP $joinedIp",
                    color = T.fg, fontSize = 16.sp, fontFamily = T.font
                )
                Spacer(Modifier.height(18.dp))
                Caption(
                    "Now switch THIS phone to your home Wi-Fi. The app will find " +
                            "the controller again on its own.",
                    T.dim,
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(22.dp))
                TintButton("Done", Modifier.fillMaxWidth(), onClick = DoneAction(onDone, joinedIpState))
            }

            Phase.FAILED -> Centered {
                Text(
                    "Not connected",
                    color = T.org, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    fontFamily = T.font
                )
                Spacer(Modifier.height(10.dp))
                Caption(error, T.dim, Modifier.fillMaxWidth())
                Spacer(Modifier.height(22.dp))
                // Returns to the picker with the selection, manual name and password still filled
                // in. No rescan runs.
                TintButton("Try again", Modifier.fillMaxWidth(), onClick = ResetToPickAction(phaseState))
                Spacer(Modifier.height(10.dp))
                TintButton("← Back", Modifier.fillMaxWidth(), bg = T.s2,
                    fg = T.mut, onClick = BackAction(onBack))
            }
        }

        BrandFooter()
        Spacer(Modifier.height(40.dp))
    }
}

/** One Wi-Fi list row: signal bars, the network name (bold when it's the
 *  current selection), a padlock if it's password-protected, and a check on
 *  the selected row. Tapping it selects the network. */
@Composable
private fun NetworkRow(n: WifiNet, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickableNoRipple(onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            bars(n.rssi),
            color = if (selected) T.link else T.mut,
            fontSize = 15.sp, fontFamily = T.font
        )
        Spacer(Modifier.width(12.dp))
        Text(
            n.ssid,
            Modifier.weight(1f),
            color = T.fg, fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            fontFamily = T.font,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        if (n.secured) {
            Padlock()
            Spacer(Modifier.width(8.dp))
        }
        if (selected) Text(
            "✓", color = T.link, fontSize = 18.sp, fontFamily = T.font
        )
    }
}

/** A small padlock drawn with the canvas: a stroked half-circle shackle above
 *  a rounded-rectangle body. */
@Composable
private fun Padlock(tint: Color = T.mut) {
    Canvas(Modifier.size(11.dp, 14.dp)) {
        val w = size.width
        // At 11×14 dp the body is about 8.12 dp tall and starts at y ≈ 5.88.
        val body = size.height * 0.58f          // body takes the lower 58%
        // About 3.3 dp at 11 dp wide.
        val r = w * 0.30f                       // shackle radius
        // The shackle's bounding box is centred horizontally and starts 1.55r
        // above the body, so its lower ends overlap the body.
        val arcTop = size.height - body - 1.55f * r
        // Angles run clockwise from 3 o'clock, so starting at 180° and sweeping 180° draws the
        // upper half of the circle.
        drawArc(
            color = tint,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w / 2f - r, arcTop),
            size = Size(2f * r, 2f * r),
            style = Stroke(width = w * 0.145f, cap = StrokeCap.Round)
        )
        // Body sits at the base, full width.
        drawRoundRect(
            color = tint,
            topLeft = Offset(0f, size.height - body),
            size = Size(w, body),
            cornerRadius = CornerRadius(w * 0.18f)
        )
    }
}

/**
 * Thresholds in dBm, checked from strongest down. For example, −60 gives three bars, −78 gives
 * two, and −80 gives one.
 */
private fun bars(rssi: Int): String = when {
    rssi >= -55 -> "▂▄▆█"; rssi >= -67 -> "▂▄▆_"; rssi >= -78 -> "▂▄__"
    else -> "▂___"
}

/** What the Networks card shows while a scan runs. */
@Composable
private fun ScanningContent() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), color = T.acc, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Caption("Scanning for networks…", T.dim)
    }
}

/** What the Networks card shows when the scan found nothing. */
@Composable
private fun NoNetworksContent() {
    Caption("No networks found. Move the controller closer to the router, then Rescan, or use Not listed?", T.dim)
}

/** One scan returns both the visible networks and the controller's current network; a failed
 *  scan leaves the previous results in place. */
internal suspend fun doScan(app: AppState, scanning: MutableState<Boolean>, nets: MutableState<List<WifiNet>>, current: MutableState<String>) {
    scanning.value = true
    // scanning is cleared whether or not the scan returned results.
    app.api.scan()?.let { (list, cur) ->
        nets.value = list
        current.value = cur
    }
    scanning.value = false
}

/** A centred content block in its own glass card — used for the joining /
 *  done / failed phases. */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    Spacer(Modifier.height(90.dp))
    GlassCard {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) { content() }
    }
}
