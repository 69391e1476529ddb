/*
 * Shows the join instructions and, when a saved network name is known, adds a dimmed line naming
 * it beneath them.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.CurrentNetworkCaption(current: MutableState<String>) {
    Caption("Pick the router the controller should join. It keeps the hotspot running while it connects, so you can watch it happen here.")
    // An empty value means nothing is saved, so the spacer and second line are skipped; reading
    // the state here makes the caption recompose when it changes.
    if (current.value.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Caption("Currently saved: " + current.value, T.dim)
    }
}
