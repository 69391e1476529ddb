/*
 * Builds the control screen from two sources in AppState: the device's last reported Status
 * (`live`) and the editable settings (`form`). Device commands go out through `app.send`. The
 * sliders and the picker hand their values to AppState handlers. Each toggle button reads its
 * on/off state from `live` and sends the opposite value, so its label changes only after the
 * device reports the new state. The fill percentage is the only state kept here, and it is
 * remembered separately for each host.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.net.Status

@Composable
fun ControlTab(app: AppState, onOpenLive: () -> Unit = {}) {
    // Both snapshots are read once, so every widget in this pass shows labels from the same `live`
    // and `form`.
    val live = app.live
    val form = app.form

    SectionHeader("Status")
    GlassCard {
        ListRow { liveStatusRow(live) }
        CompactBand(app, onOpenLive)
    }

    SectionHeader("Controls")
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        // The Up and Down sublabels and hints follow the top and bottom sensor flags. Their
        // commands always send 0 as the argument.
        BigButton("up", "Up", T.ringUp.first, T.ringUp.second, modifier = Modifier.weight(1f),
            sublabelColor = if (live.top != 0) T.top else T.offDot,
            hint = if (live.top != 0) "top sensor triggered" else null,
            onPress = { app.send(K.C_UP, 0) })
        BigButton("stop", "Stop", T.ringStop.first, T.ringStop.second, modifier = Modifier.weight(1f),
            onPress = { app.send(K.C_STOP, 0) })
        BigButton("down", "Down", T.ringDown.first, T.ringDown.second, modifier = Modifier.weight(1f),
            sublabelColor = if (live.bot != 0) T.bot else T.offDot,
            hint = if (live.bot != 0) "bottom sensor triggered" else null,
            onPress = { app.send(K.C_DOWN, 0) })
    }
    Spacer(Modifier.height(9.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
        // Night can only be pressed while `live.net` is nonzero. For example, if `no` is 1 the tap
        // sends 0, and if `no` is 0 it sends 1.
        BigButton("night", "Night",
            T.ringNight.first, T.ringNight.second,
            sublabelColor = if (live.no != 0) T.dotOn else T.dotOff,
            disabled = live.net == 0,
            modifier = Modifier.weight(1f),
            hint = if (live.no != 0) "on" else "off",
            onPress = { app.send(K.C_NIGHT, if (live.no != 0) 0 else 1) })
        BigButton("effect", "Effect",
            T.ringEffect.first, T.ringEffect.second,
            sublabelColor = if (live.pty != 0) T.dotOn else T.dotOff,
            modifier = Modifier.weight(1f),
            hint = if (live.pty != 0) "on" else "off",
            onPress = { app.send(K.C_EFFECT, if (live.pty != 0) 0 else 1) })
        BigButton("greeting", "Greeting",
            T.ringGreet.first, T.ringGreet.second,
            sublabelColor = if (live.ge != 0) T.dotOn else T.dotOff,
            modifier = Modifier.weight(1f),
            hint = if (live.ge == 0) "off" else "on",
            onPress = { app.send(K.C_GREET, if (live.ge != 0) 0 else 1) })
    }

    // ---- Manual Control ----
    SectionHeader("Manual Control")
    var fill by remember(app.host) { mutableStateOf(0) }  // reset to 0 whenever the host changes
    // modes 12 and 15 take the unit from sc (at least 1), all others from pl
    val fillUnit = if (form.mode == 12 || form.mode == 15) {
        // For example, mode 12 with `sc` 0 gives unit 1. Mode 3 with `pl` 0 passes 0 on unchanged,
        // because `pl` gets no lower bound.
        form.sc.coerceAtLeast(1)
    } else {
        form.pl
    }
    GlassCard {
        // While dragging, each change stores `fill` first and then calls `manualFill` with the new
        // value. On release, `manualFill` is called once more with `applyImmediately` set, using
        // the last stored `fill`.
        SliderRow(
            label = "Fill Level",
            valueText = "$fill%",
            value = fill,
            range = 0..100,
            onChange = { v ->
                fill = v
                app.manualFill(fillUnit, fill)
            },
            onChangeFinished = {
                app.manualFill(fillUnit, fill, applyImmediately = true)
            },
        )
        CardDivider()
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(0.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Exit Manual",
                Modifier.clickableNoRipple {
                    // The slider is zeroed locally before leaving manual mode, so it shows 0
                    // without waiting for any device report.
                    fill = 0
                    app.exitManual()
                },
                color = T.org, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = T.font)
        }
    }

    Spacer(Modifier.height(16.dp))
    GlassCard {
        // The range starts at 5, so brightness cannot be set below 5%. On release the code reads
        // `app.form.br` at that moment rather than the value captured when the card was drawn.
        SliderRow(
            label = "Brightness",
            valueText = "${form.br}%",
            value = form.br,
            range = 5..100,
            onChange = { v -> app.handleBri(v) },
            onChangeFinished = { app.handleBriRelease(app.form.br) },
        )
    }

    // ---- Effect Mode ----
    SectionHeader("Effect Mode")
    GlassCard {
        ListRow { effectRow(live, app) }
        CardDivider()
        // Cycle time is limited to 2–60 seconds. It follows the same pattern as brightness:
        // `handleCycle` runs on each change, and `releaseCycle` gets the value held in `app.form`
        // when the drag ends.
        SliderRow(
            label = "Cycle Time",
            valueText = "${form.pcs}s",
            value = form.pcs, range = 2..60,
            onChange = { v -> app.handleCycle(v) },
            onChangeFinished = { app.releaseCycle(app.form.pcs) },
        )
        CardDivider()
        // The options come from `K.EFFECTS`, and `form.pan` marks the current one. A pick goes
        // straight to `handleAnim`.
        SelectRow("Animation", null, K.EFFECTS, form.pan,
            onChange = { v -> app.handleAnim(v) })
    }
}

/**
 * A sensor indicator made of a dot and a letter. When `on`, both take the given tint. When off,
 * the dot uses `T.idle` and the letter uses `T.dim`, so the two parts dim differently.
 */
@Composable
private fun SensorPip(on: Boolean, tint: Color, letter: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("\u25cf", color = if (on) tint else T.idle,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = T.font)
        Text(letter, color = if (on) tint else T.dim,
            fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = T.font)
    }
}

/**
 * Click handling is passed entirely to `tapDim`; this adds nothing else.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.tapDim(onClick)

/** Both sensor pips, the live mode's name, and whether a run is in progress. */
@Composable
private fun RowScope.liveStatusRow(live: Status) {
    Row(Modifier.padding(end = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        SensorPip(live.top != 0, T.top, "T")
        SensorPip(live.bot != 0, T.bot, "B")
    }
    // A mode outside the name table shows no name.
    RowLabel(K.MODE_NAMES.getOrNull(live.mode) ?: "")
    // A nonzero `act` shows "Running" in `T.liveOn`; zero shows "Idle" in `T.dim`.
    RowValue(if (live.act != 0) "Running" else "Idle", if (live.act != 0) T.liveOn else T.dim)
}

/** Auto cycle; a tap sends the opposite of live.pa, so the value flips once the device reports it. */
@Composable
private fun RowScope.effectRow(live: Status, app: AppState) {
    // The weight lets this row take the free width of the list row, so the whole stretch responds
    // to a tap, not only the text.
    Row(Modifier.weight(1f).clickableNoRipple { app.send(K.C_AUTOCYCLE, if (live.pa != 0) 0 else 1) },
        verticalAlignment = Alignment.CenterVertically) {
        RowLabel("Auto cycle")
        RowValue(if (live.pa != 0) "On" else "Off", if (live.pa != 0) T.grn else T.dim)
    }
}
