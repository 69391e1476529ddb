/*
 * Lays out four hold buttons in the caller's RowScope that move the marker, ordered back five,
 * back one, forward one, forward five. Each button gets a new action object bound to the same
 * AppState, and each action sends K.C_CAL_MOVE with its own argument through app.send. The
 * with(scope) wrapper is needed so that Modifier.weight, which exists only inside RowScope,
 * resolves.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.stairlights.AppState

internal class SystemTabMoveRow(private val app: AppState) {
    @Composable operator fun invoke(scope: RowScope) = with(scope) {
        // All four buttons carry a weight of 1f, so they split the width left after the three
        // spacers evenly.
        HoldButton(
            label = "◀◀",
            modifier = Modifier.weight(1f),
            contentDescription = "Move marker back five",
            onStep = SystemTabMoveBackFive(app)
        )
        // The fixed 10 dp gaps are taken from the row first, and only the remaining width is
        // shared out by weight.
        Spacer(Modifier.width(10.dp))
        HoldButton(
            label = "◀",
            modifier = Modifier.weight(1f),
            contentDescription = "Move marker back one",
            onStep = SystemTabMoveBackOne(app)
        )
        Spacer(Modifier.width(10.dp))
        HoldButton(
            label = "▶",
            modifier = Modifier.weight(1f),
            contentDescription = "Move marker forward one",
            onStep = SystemTabMoveForwardOne(app)
        )
        Spacer(Modifier.width(10.dp))
        HoldButton(
            label = "▶▶",
            modifier = Modifier.weight(1f),
            contentDescription = "Move marker forward five",
            onStep = SystemTabMoveForwardFive(app)
        )
    }
}
