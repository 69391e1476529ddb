/*
 * Builds the System settings screen as a column of sections driven by one AppState: its live
 * status supplies the readings and the visibility map, its form supplies the current select
 * values, and put and send carry the user's choices to the controller. The Hardware and Step
 * Calibration sections appear only when the visibility map derived from the live mode allows them,
 * and Weather appears only when the live net field is non-zero. Firmware and licence handling are
 * delegated to content builders that share state remembered here. At the end come two red rows: a
 * restart that needs two taps and a factory reset sent after a cancellable countdown.
 */
package com.mivovo.stairlights.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.AppState
import kotlinx.coroutines.delay

// ============================================================================
// SYSTEM — controllers, hardware, installation, usage, calibration, weather,
// firmware, licence, restart, factory reset.
// ============================================================================

@Composable
fun SystemTab(app: AppState, onSwitch: (String) -> Unit) {
    val live = app.live
    val form = app.form
    // A key that is missing from the map counts as hidden, because each check below compares
    // against true.
    val vis = K.visible(live.mode)
    val scope = rememberCoroutineScope()

    SectionHeader("Controllers")
    GlassCard {
        StackRow { controllersRow(app, onSwitch) }
    }

    if (vis["st"] == true) {
        SectionHeader("Hardware")
        GlassCard {
            SelectRow("Strip Type", "changing reboots", K.STRIP_TYPES, form.st, stripTypeSelected(app))
            CardDivider()
            SelectRow("Colour Order", "if red shows as green", K.COLOUR_ORDERS, form.co, colourOrderSelected(app))
        }
    }

    SectionHeader("Installation")
    GlassCard {
        SelectRow("Install Type", "changing may reboot", K.INSTALL_TYPES, form.it, installTypeSelected(app))
        CardDivider()
        SelectRow(
            "Controller Placement", "sets which end lights first",
            K.PLACEMENTS, form.cp, placementSelected(app),
        )
    }

    SectionHeader("Usage")
    GlassCard {
        UsageRow("Walks today", live.wtd.toString()); CardDivider()
        UsageRow("Lifetime", live.wtl.toString()); CardDivider()
        // Each figure is the product of two live fields divided by 1000 and shown with one
        // decimal, so 40 and 15 give 600 / 1000 and print as 0.6s.
        UsageRow("Up / Down run", "%.1fs / %.1fs".format(live.pu * live.pl / 1000f, live.pd * live.pl / 1000f)); CardDivider()
        UsageRow("Hold", "${live.hs}s"); CardDivider()
        UsageRow("Power", "~${live.w} W"); CardDivider()
        ListRow { SystemTabSensorsRow(live)(this) }
    }

    if (vis["cal"] == true) {
        SectionHeader("Step Calibration")
        GlassCard {
            StackRow { SystemTabCaption(live)(this) }
            CardDivider()
            // A cal value of 0 offers only the start/recover row, and any other value shows the
            // move and step rows in its place.
            if (live.cal == 0) ListRow { SystemTabStartRecoverRow(app)(this) }
            else {
                ListRow { SystemTabMoveRow(app)(this) }
                CardDivider()
                ListRow { SystemTabStepRow(app)(this) }
            }
        }
    }

    if (live.net != 0) {
        SectionHeader("Weather")
        GlassCard { StackRow { WeatherDetails(live) } }
        // The city text and its saved flag live at this level, not inside the folded editor, so
        // folding and unfolding it keeps what was typed.
        val city = remember { mutableStateOf("") }
        val citySaved = remember { mutableStateOf(false) }
        // The city editor stays folded until requested.
        var showCity by remember { mutableStateOf(false) }
        FoldLink("Set weather city", showCity) { showCity = !showCity }
        if (showCity) {
            Spacer(Modifier.height(10.dp))
            GlassCard { StackRow { CityEntryRow(live, city, citySaved, scope, app) } }
        }
    }

    SectionHeader("Firmware")
    FirmwareCard(app)

    SectionHeader("License")
    LicenseCard(app)

    Spacer(Modifier.height(24.dp))

    // Red armed-twice actions (4 s revert).
    var armed by remember { mutableStateOf(false) }
    RedRow(label = if (armed) "TAP AGAIN TO RESTART" else "Restart Controller") {
        // The first tap only arms the row. A second tap while it is armed sends the restart with
        // argument 0 and disarms it.
        if (armed) { app.send(K.C_RESTART, 0); armed = false } else armed = true
    }
    // The effect is keyed on armed, so every change relaunches it. Arming starts a 4000 ms timer
    // that disarms the row, and a second tap that disarms it earlier cancels the pending delay.
    LaunchedEffect(armed) {
        if (armed) { delay(4000); armed = false }
    }
    Spacer(Modifier.height(10.dp))
    // Factory reset counts down 10 s before it is sent; tapping again
    // during the countdown cancels it.
    var facLeft by remember { mutableIntStateOf(0) }
    RedRow(label = if (facLeft > 0) "TAP TO CANCEL · resetting in ${facLeft}s" else "Factory Reset") {
        // A tap starts the countdown at 10, or sets it back to 0 if it is already running.
        facLeft = if (facLeft > 0) 0 else 10
    }
    if (facLeft > 0) {
        Caption(
            "Erases every setting, the step calibration, the learned pace, the walk counts, the display pairing and the saved Wi-Fi. Your licence is NOT affected. The controller restarts into its own hotspot.",
            modifier = Modifier.padding(start = 4.dp, top = 9.dp, end = 4.dp),
        )
    }
    // The effect is keyed on facLeft, so each decrement relaunches it and gives one tick per
    // second, 10 down to 1. The tick that starts at 1 sends the reset with K.FACTORY_MAGIC instead
    // of decrementing, roughly 10 s after the tap. Cancelling sets the value to 0, which ends the
    // running delay before anything is sent.
    LaunchedEffect(facLeft) {
        if (facLeft > 0) {
            delay(1000)
            if (facLeft == 1) { app.send(K.C_FACTORY, K.FACTORY_MAGIC); facLeft = 0 } else facLeft--
        }
    }
}

@Composable
private fun UsageRow(label: String, value: String) {
    ListRow {
        RowLabel(label)
        RowValue(value)
    }
}

// This controller, then a chip for each peer; a tap on a peer switches to it.
@Composable
private fun controllersRow(app: AppState, onSwitch: (String) -> Unit) {
    // A null me shows an ellipsis in place of the name.
    Caption("This controller: ${app.me?.name ?: "…"} · ${app.host}")
    if (app.peers.isEmpty()) Caption("No other controllers seen on this Wi-Fi.", T.faint, Modifier.padding(top = 6.dp))
    for (p in app.peers) {
        Spacer(Modifier.height(9.dp))
        // A peer with an empty name is labelled by its ip.
        SwitchChip("Switch to ${p.name.ifEmpty { p.ip }}", SwitchController(onSwitch, p))
    }
}

// The selects edit the form at once, so the status poll doesn't undo them, and send the choice.
private fun stripTypeSelected(app: AppState): (Int) -> Unit = { app.put(K.C_STRIPTYPE, it, false) { s, v -> s.copy(st = v) } }
private fun colourOrderSelected(app: AppState): (Int) -> Unit = { app.put(K.C_COLORDER, it, false) { s, v -> s.copy(co = v) } }
private fun installTypeSelected(app: AppState): (Int) -> Unit = { app.put(K.C_INSTALL, it, false) { s, v -> s.copy(it = v) } }
private fun placementSelected(app: AppState): (Int) -> Unit = { app.put(K.C_PLACEMENT, it, false) { s, v -> s.copy(cp = v) } }

// Small tinted, rounded chip showing a label.
@Composable
private fun SwitchChip(name: String, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(T.tintFace)
            .clickableNoRipple(onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(name, color = T.tintText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = T.font)
    }
}

@Composable
private fun FirmwareCard(app: AppState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The chosen URI, its display name, the status message and the busy flag are remembered here
    // and handed to FirmwareCardContent, which reads and updates them.
    val picked = remember { mutableStateOf<Uri?>(null) }
    val pickedName = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) {
            picked.value = u
            // The name is the text after the last slash of the URI's last path segment, falling
            // back to firmware.bin when the URI has no segment.
            pickedName.value = u.lastPathSegment?.substringAfterLast('/') ?: "firmware.bin"
            msg.value = ""
        }
    }
    GlassCard {
        StackRow {
            FirmwareCardContent(app, pickedName, picker, busy, scope, picked, msg, ctx)(this)
        }
    }
}

/**
 * Returns a size in bytes, or -1 when none is known. First it asks the content resolver for the
 * SIZE column. A missing column, no row, a null value or an exception all give null, and the code
 * then falls back to the file descriptor's statSize. A statSize of 0 or less becomes -1 and ends
 * the search. For example, a provider without a SIZE column whose descriptor reports 2048 returns
 * 2048.
 */
internal fun fileSize(ctx: Context, uri: Uri): Long =
    runCatching {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (idx >= 0 && c.moveToFirst() && !c.isNull(idx)) c.getLong(idx) else null
        }
    }.getOrNull()
        ?: runCatching { ctx.contentResolver.openFileDescriptor(uri, "r")?.use { p -> p.statSize.takeIf { it > 0 } ?: -1L } }.getOrNull()
        ?: -1L

@Composable
private fun LicenseCard(app: AppState) {
    val live = app.live
    val scope = rememberCoroutineScope()
    // The licence code, the dcode text, the message and its ok flag, and the display-licence
    // toggle are remembered here so that LicenseCardContent can read and set them across
    // recompositions.
    val code = remember { mutableStateOf("") }
    val dcode = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf("") }
    val msgOk = remember { mutableStateOf(true) }
    val showDisplayLic = remember { mutableStateOf(false) }
    GlassCard {
        ListRow { LicenseStatusRow(live)(this) }
        CardDivider()
        ListRow { LicenseMacRow(live)(this) }
        CardDivider()
        StackRow { LicenseCardContent(live, code, scope, app, msgOk, msg, showDisplayLic, dcode)(this) }
    }
}
