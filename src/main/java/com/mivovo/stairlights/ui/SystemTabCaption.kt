/*
 * Picks the calibration hint from a Status snapshot and renders it through Caption, checking cal
 * before stp.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.mivovo.stairlights.net.Status

internal class SystemTabCaption(private val live: Status) {
    @Composable operator fun invoke(scope: ColumnScope) {
        Caption(
            when {
                // A nonzero cal wins even when stp is also positive; with cs = 2 and cl = 40 this
                // reads "Step 3 · 40 LEDs marked so far · 2 steps done."
                live.cal != 0 -> "Step ${live.cs + 1} · ${live.cl} LEDs marked so far · ${live.cs} steps done. " +
                        "Move the marker to this step's top edge, MARK, repeat, then SAVE."
                // Reached only when cal is 0; a zero or negative stp falls through to the default
                // instructions.
                live.stp > 0 -> "${live.stp} steps saved. START to re-do, RECOVER to restore."
                else -> "Set each stair length: START, move marker to a step top, MARK, repeat, SAVE."
            }
        )
    }
}
