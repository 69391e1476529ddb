/*
 * Column notice shown while on a controller's hotspot, with a full-width button that calls
 * onLeaveHotspot.
 */
package com.mivovo.stairlights.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.HotspotNotice(hotspotName: String?, onLeaveHotspot: () -> Unit) {
    // A null hotspotName falls back to the text "a controller".
    Caption("On ${hotspotName ?: "a controller"}'s hotspot. Only that one unit is reachable from here.", T.dim)
    Spacer(Modifier.height(10.dp))
    TintButton("Leave hotspot", Modifier.fillMaxWidth(), bg = T.s2, fg = T.mut, onClick = onLeaveHotspot)
}
