/*
 * Renders the lights settings screen from an AppState: a mode selector, an optional colour grid
 * and a tuning card of sliders. The map returned for the live mode decides which sections and
 * sliders appear, while the values shown come from the form. Every control reports back through
 * AppState method references, and each slider has separate changed and finished callbacks. Colours
 * are passed around as 1-based swatch numbers.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mivovo.stairlights.AppState

/** Lights tab — mode → colour → conditional sliders. */
@Composable
fun LightsTab(app: AppState) {
    val f = app.form
    // Visibility is keyed off the live mode, while the selector below shows the form's mode.
    val v = K.visible(app.live.mode)

    SectionHeader("Animation")
    GlassCard {
        SelectRow("Mode", null, options = K.modesFor(f.it), value = f.mode,
            onChange = app::modeChanged)
    }

    // Comparing with true treats a missing key or a null value as hidden.
    if (v["col"] == true) {
        SectionHeader("Colour")
        GlassCard { ColourGrid(app.live.col, app::colourPicked) }
    }

    // Rows are collected as composable lambdas first, so that dividers can be drawn only between
    // the rows that actually appear.
    val tuning = buildList<@Composable () -> Unit> {
        if (v["sp"] == true) add(
            @Composable {
                SliderRow("Speed", K.auto(f.sp, 25), f.sp, 1..25,
                    app::speedChanged, app::speedFinished)
            }
        )
        // Off Delay is added without a visibility check, so the list is never empty and the Tuning
        // card always holds at least this row.
        add(
            @Composable {
                SliderRow("Off Delay", K.delay(f.wt), f.wt, 1..26,
                    app::delayChanged, app::delayFinished)
            }
        )
        if (v["fd"] == true) add(
            @Composable {
                SliderRow("Pixel Fade", K.auto(f.fd, 25), f.fd, 1..25,
                    app::fadeChanged, app::fadeFinished)
            }
        )
        if (v["gp"] == true) add(
            @Composable {
                SliderRow("Group Size", f.gp.toString(), f.gp, 1..24,
                    app::groupChanged, app::groupFinished)
            }
        )
        if (v["pl"] == true) add(
            @Composable {
                SliderRow("Pixel Length", f.pl.toString(), f.pl, 10..600,
                    app::lengthChanged, app::lengthFinished)
            }
        )
        if (v["sc"] == true) add(
            @Composable {
                SliderRow("Stair Count", f.sc.toString(), f.sc, 1..24,
                    app::countChanged, app::countFinished)
            }
        )
        if (v["sf"] == true) add(
            @Composable {
                SliderRow("Stair Fade", K.auto(f.sf, 25), f.sf, 1..25,
                    app::stairFadeChanged, app::stairFadeFinished)
            }
        )
    }
    SectionHeader("Tuning")
    GlassCard {
        // A divider goes before every row except the first, so three visible rows give two
        // dividers.
        tuning.forEachIndexed { i, row -> if (i > 0) CardDivider(); row() }
    }
}

/** 24-swatch grid, 8 per row, white ring around the selected colour. */
@Composable
private fun ColourGrid(selected: Int, onPick: (Int) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        for (row in 0..2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0..7) {
                    // The swatch number is 1-based. For example, row 1 and col 0 give n = 9, which
                    // reads COLORS[8], and the full grid covers 1 to 24.
                    val n = row * 8 + col + 1
                    val base = Modifier.weight(1f).aspectRatio(1f).clip(CircleShape)
                        .background(K.COLORS[n - 1])
                    // A selected value outside 1 to 24 matches no swatch, so no ring is drawn.
                    val mod = if (n == selected) base.border(3.dp, Color.White, CircleShape) else base
                    Box(mod.clickableNoRipple { onPick(n) })
                }
            }
            // The spacer separates rows only, so none is added after the last row.
            if (row < 2) Spacer(Modifier.height(10.dp))
        }
    }
}
