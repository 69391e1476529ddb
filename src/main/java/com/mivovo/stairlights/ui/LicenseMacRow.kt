/*
 * Shows the device MAC beside its label. An empty MAC in the live status displays as "--".
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.mivovo.stairlights.net.Status

internal class LicenseMacRow(private val live: Status) {
    @Composable
    operator fun invoke(row: RowScope) {
        RowLabel("Device MAC")
        RowValue(live.mac.ifEmpty { "--" })
    }
}
