/*
 * Places the Start and Recover Last buttons side by side in the caller's RowScope. Each has a
 * weight of 1f, so they share the width equally around a 12 dp gap. They send K.C_CAL_START and
 * K.C_CAL_RECOVER with argument 0 through app.send, matching the START and RECOVER steps named in
 * the caption.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.stairlights.AppState

internal class SystemTabStartRecoverRow(private val app: AppState) {
    @Composable operator fun invoke(scope: RowScope) = with(scope) {
        // No bg or fg is passed, so both buttons keep TintButton's default colors.
        TintButton(
            "Start",
            Modifier.weight(1f),
            onClick = SystemTabStartAction(app)
        )
        Spacer(Modifier.width(12.dp))
        TintButton(
            "Recover Last",
            Modifier.weight(1f),
            onClick = SystemTabRecoverAction(app)
        )
    }
}
