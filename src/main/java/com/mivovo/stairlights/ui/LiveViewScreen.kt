/*
 * Draws the controller's live state in two forms: LiveViewScreen animates a full stair picture,
 * and CompactBand draws a flat strip of steps. Both call watched, which switches on AppState's
 * live loops for as long as they stay composed, and both build the step count and pools from the
 * Status it returns. The full view runs its own frame loop. Each frame it eases a Glow and a Gait
 * toward the newest sample and writes a frame counter that the Canvas reads, so the picture
 * redraws every frame. tint keeps each step's last colour, so a step that is fading out keeps its
 * hue.
 */
package com.mivovo.stairlights.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.stairlights.AppState
import com.mivovo.stairlights.LinkMode
import com.mivovo.stairlights.net.Status
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

// Live view: the stairs as the controller lights them, a walker on the active pool,
// the sensors and the health of the live link.

@Composable
fun LiveViewScreen(app: AppState, onClose: () -> Unit) {
    // The live loops run only while someone watches.
    val live = watched(app)
    // n is clamped to 1..32, so the width division never divides by zero and indexes below n
    // always fit the 32-slot glow and tint arrays.
    val n = steps(live)
    val p = pools(live)
    val glow = remember { Glow(32) }
    val gait = remember { Gait() }
    val tint = remember { Array(32) { Color.Transparent } }  // last pool colour of each step, kept while it fades
    var frame by remember { mutableLongStateOf(0L) }

    // Frame clock: eases glow and walker toward the latest sample. The infinite-animation variant
    // lets test clocks go idle.
    LaunchedEffect(glow) {
        // This first call only records a start time, so the first dt measures one real frame.
        var last = withInfiniteAnimationFrameNanos { it }
        // dt is capped at 0.1 s, so a stalled frame does not make the glow and walker jump; a 250
        // ms gap is stepped as 100 ms.
        while (true) withInfiniteAnimationFrameNanos { now ->
            val dt = ((now - last) / 1e9f).coerceIn(0f, 0.1f)
            last = now
            // app.live is read afresh every frame rather than taken from the live captured at
            // composition, so the easing always aims at the newest sample.
            val s = app.live
            val q = pools(s)
            glow.step(q.any, steps(s), dt)
            gait.step(walkTarget(q, s.act), dt)
            frame = now
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Live View", Modifier.weight(1f), color = T.fg, fontSize = T.Title2.sp,
                fontWeight = FontWeight.Bold, fontFamily = T.font)
            Text("✕ Close", Modifier.clickableNoRipple(onClose).padding(8.dp), color = T.link,
                fontSize = T.Callout.sp, fontWeight = FontWeight.SemiBold, fontFamily = T.font)
        }
        Spacer(Modifier.height(12.dp))

        GlassCard {
            Canvas(Modifier.fillMaxWidth().height(300.dp).padding(16.dp)) {
                frame  // read, so every frame redraws
                // Each step gets one column, with step 0 at the left.
                val w = size.width / n
                val h = size.height / (n + 1)  // one spare row above the top tread for the walker
                for (i in 0 until n) {
                    // Step i's tread sits i+1 rows up from the bottom, which forms the staircase.
                    // For example, with n = 4 on a 300 px canvas, h is 60, step 0's tread is at y
                    // = 240 and step 3's is at y = 60.
                    val y = size.height - (i + 1) * h
                    // A step's colour is refreshed only while bit i of p.any is set.
                    if ((p.any shr i) and 1 == 1) tint[i] = stepTint(p, i)
                    // There are three layers: the riser fill from the tread down to the bottom,
                    // the unlit tread, and the tinted tread with the glow level as its alpha. The
                    // w − 1 width leaves a 1 px gap between treads.
                    drawRect(T.fill, Offset(i * w, y), Size(w, size.height - y))
                    drawRect(T.off, Offset(i * w, y), Size(w - 1f, h * 0.45f))
                    drawRect(tint[i].copy(alpha = glow.v[i]), Offset(i * w, y), Size(w - 1f, h * 0.45f))
                }
                // Once the walker has fully faded out, nothing is drawn for it.
                if (gait.vis > 0f) {
                    val r = h * 0.4f
                    // |sin| peaks twice per whole unit of phase. At phase 0.25 the bob reaches its
                    // full height of amp × r.
                    val bob = abs(sin(gait.phase * 2f * PI.toFloat())) * gait.amp * r
                    // The circle's lowest point sits on the top of step pos's tread, lifted by
                    // bob. A fractional pos places it partway between steps.
                    drawCircle(T.fg.copy(alpha = gait.vis), r,
                        Offset((gait.pos + 0.5f) * w, size.height - (gait.pos + 1f) * h - r - bob))
                }
            }
            Row(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 14.dp)) {
                // Any nonzero value lights the dot.
                SensorDot("Top sensor", live.top != 0, T.top)
                Spacer(Modifier.width(18.dp))
                SensorDot("Bottom sensor", live.bot != 0, T.bot)
            }
        }

        SectionHeader("Link")
        GlassCard {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                Row {
                    val mode = app.linkMode
                    Text(when (mode) { LinkMode.UDP -> "UDP"; LinkMode.WIFI -> "Wi-Fi (HTTP)"; LinkMode.NONE -> "No live link" },
                        color = if (mode == LinkMode.NONE) T.dim else T.fg, fontSize = T.Body.sp,
                        fontWeight = FontWeight.SemiBold, fontFamily = T.font)
                    // Frame rate and loss are left out for NONE, where there is no link to
                    // measure.
                    if (mode != LinkMode.NONE) Text(" · ${app.linkFps} fps · ${app.linkLoss}% loss",
                        color = T.dim, fontSize = T.Body.sp, fontFamily = T.font, style = T.Num)
                }
                Spacer(Modifier.height(6.dp))
                // bitCount counts the set bits of the combined mask; 0b1011 gives 3.
                Text("${Integer.bitCount(p.any)} of $n steps lit", color = T.dim,
                    fontSize = T.Subhead.sp, fontFamily = T.font, style = T.Num)
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}

// The small live band of the Status card; a tap opens the live view.
@Composable
fun CompactBand(app: AppState, onOpenLive: () -> Unit) {
    // There is no frame loop here. The strip redraws on recomposition, and lit steps show at full
    // colour with no fade.
    val live = watched(app)
    val n = steps(live)
    val p = pools(live)
    Column(Modifier.fillMaxWidth().clickableNoRipple(onOpenLive).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Canvas(Modifier.fillMaxWidth().height(28.dp)) {
            val w = size.width / n
            for (i in 0 until n) {
                val c = if ((p.any shr i) and 1 == 1) stepTint(p, i) else T.off
                // A 1 px inset on each side leaves a 2 px gap between neighbouring blocks.
                drawRoundRect(c, Offset(i * w + 1f, 0f), Size(w - 2f, size.height), CornerRadius(3.dp.toPx()))
            }
        }
        Spacer(Modifier.height(6.dp))
        Caption("Live view ›", T.link)
    }
}

// Keeps the live loops running while the caller is shown; the live values to draw.
@Composable
private fun watched(app: AppState): Status {
    // The effect is keyed on app. A different AppState stops watching the old one before the new
    // one starts, and leaving composition stops it too.
    DisposableEffect(app) { app.watchLive(true); onDispose { app.watchLive(false) } }
    return app.live
}

// The steps drawn and their pools, as the controller reports them.
private fun steps(s: Status) = s.sc.coerceIn(1, 32)
/**
 * Both drawing paths build Pools with the same clamped step count.
 */
private fun pools(s: Status) = Pools(s.sm, s.smt, s.smb, steps(s), s.cp)

@Composable
private fun SensorDot(label: String, on: Boolean, tint: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("●", color = if (on) tint else T.idle, fontSize = T.Caption1.sp, fontFamily = T.font)
        Spacer(Modifier.width(5.dp))
        Text(label, color = if (on) T.fg else T.dim, fontSize = T.Footnote.sp, fontFamily = T.font)
    }
}

// Bottom pool first, then top; an unsplit mask takes the live colour.
private fun stepTint(p: Pools, i: Int): Color = when {
    (p.bot shr i) and 1 == 1 -> T.bot
    (p.top shr i) and 1 == 1 -> T.top
    else -> T.liveOn
}

// Highest lit step of the active pool (bottom, else top, else combined) while active; -1 fades the walker out.
private fun walkTarget(p: Pools, act: Int): Int {
    val m = if (p.bot != 0) p.bot else if (p.top != 0) p.top else p.any
    // 31 minus the number of leading zeros is the index of the highest set bit. For example, m =
    // 0b0110 has 29 leading zeros, which gives step 2.
    return if (act != 0 && m != 0) 31 - Integer.numberOfLeadingZeros(m) else -1
}
