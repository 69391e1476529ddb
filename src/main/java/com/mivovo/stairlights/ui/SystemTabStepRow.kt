/*
 * Lays out the Mark Step, Save and Cancel buttons as three equal weights separated by 10 dp
 * spacers. Clicks go through app.send as K.C_CAL_MARK, K.C_CAL_SAVE and K.C_CAL_CANCEL, each with
 * argument 0.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.stairlights.AppState

internal class SystemTabStepRow(private val app: AppState) {
    @Composable operator fun invoke(scope: RowScope) = with(scope) {
        TintButton(
            "Mark Step",
            Modifier.weight(1f),
            onClick = SystemTabMarkStepAction(app)
        )
        Spacer(Modifier.width(10.dp))
        // Save and Cancel override bg with a translucent version of their fg color (alpha .18 for
        // T.grn, .15 for T.red), while Mark Step keeps the defaults.
        TintButton(
            "Save",
            Modifier.weight(1f),
            bg = T.grn.copy(alpha = .18f),
            fg = T.grn,
            onClick = SystemTabSaveAction(app)
        )
        Spacer(Modifier.width(10.dp))
        TintButton(
            "Cancel",
            Modifier.weight(1f),
            bg = T.red.copy(alpha = .15f),
            fg = T.red,
            onClick = SystemTabCancelAction(app)
        )
    }
}
