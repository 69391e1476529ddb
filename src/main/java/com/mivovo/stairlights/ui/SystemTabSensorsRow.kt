/*
 * Shows a Sensors label and a status text derived from live.hf, colored T.liveOn only when hf is
 * 0.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.mivovo.stairlights.net.Status

internal class SystemTabSensorsRow(private val live: Status) {
    @Composable operator fun invoke(scope: RowScope) {
        RowLabel("Sensors")
        RowValue(
            when (live.hf) {
                0 -> "OK"
                1 -> "TOP FAULT"
                2 -> "BOTTOM FAULT"
                else -> "BOTH FAULT"
            },
            if (live.hf == 0) T.liveOn else T.red
        )
    }
}
