/*
 * Any nonzero lic counts as licensed. Otherwise the row shows the minutes left from licd, in a
 * different colour.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.mivovo.stairlights.net.Status

internal class LicenseStatusRow(private val live: Status) {
    @Composable
    operator fun invoke(row: RowScope) {
        RowLabel("Status")
        RowValue(if (live.lic != 0) "LICENSED ✓" else "UNLICENSED · ${live.licd} min left", if (live.lic != 0) T.grn else T.org)
    }
}
